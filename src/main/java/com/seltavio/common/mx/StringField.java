package com.seltavio.common.mx;

import java.io.IOException;

/**
 * Class used to represent a string value stored within a container of fields.
 */
public class StringField extends AbstractStringField
{
	private static final String UNICODE_STRING_ERROR =
		"String contains at least one unicode character; Use UnicodeStringField for unicode strings.";

	/**
	 * Constructs a string field with the specified identifier and no value.
	 *
	 * @param fieldId Field identifier.
	 */
	StringField(long fieldId)
	{
		// The value is left unset. TypeIdentifier.createFieldInstance calls this constructor
		// through reflection and needs exactly this long signature.
		super(fieldId, TypeIdentifier.STR);
	}

	/**
	 * Constructs a string field instance having the specified field identifier and value.
	 *
	 * @param fieldId Field identifier.
	 * @param value Field string value.
	 */
	public StringField(long fieldId, String value)
	{
		this(fieldId);

		value(value);
	}

	/**
	 * Constructs a string field instance having the specified field identifier and value.
	 *
	 * @param fieldId Field identifier.
	 * @param value Field string value.
	 */
	public StringField(String fieldId, String value)
	{
		super(fieldId, TypeIdentifier.STR, value);
	}

	/**
	 * Constructs a string field instance having the specified field identifier and value.
	 *
	 * @param fieldId Field identifier.
	 * @param value Field string value.
	 */
	public StringField(FieldId fieldId, String value)
	{
		super(fieldId, TypeIdentifier.STR, value);
	}

	/**
	 * Writes the string value of this Field object to the specified output stream.
	 *
	 * @param oStream A reference to the output stream to which state for this Field will be writen.
	 */
	protected void writeState(MxOutputStream oStream) throws IOException
	{
		oStream.writeString(value());
	}

	/**
	 * Reads the state information for the field from the specified input stream.
	 *
	 * @param iStream A reference to the input stream used to read this Field.
	 */
	protected void readState(MxInputStream iStream) throws IOException
	{
		value(iStream.readString());
	}

	/**
	 * Returns the length of the string field (the number of characters in its value plus the four-byte
	 * length prefix).
	 *
	 * @return The length of the string field.
	 */
	protected int getLength()
	{
		// This matches the bytes writeString emits: one byte per character plus the 4-byte length
		// prefix. For example, "abc" gives 7.
		return (value().length() + MxConstants.LENGTH_OF_INTEGER_IN_BYTES);
	}

	/**
	 * Checks the specified string to ensure that low-order byte values only are contained within it.
	 *
	 * @param s String to be checked.
	 * @throws IllegalArgumentException Thrown if the passed in string contains at least one Unicode
	 * character.
	 */
	protected void checkString(String s)
	{
		char out;

		for (int i = 0; i < s.length(); i++)
		{
			out = s.charAt(i);

			// Only chars up to 0xFF pass. This keeps the one-byte-per-char output of writeString
			// lossless, since any char above 0xFF would be cut to its low byte.
			if (out < 0x00 || out > MxConstants.MAX_ASCII_ORDINAL_VALUE)
			{
				throw (new IllegalArgumentException(UNICODE_STRING_ERROR));
			}
		}
	}

	/**
	 * Determines if the specified Field instance is equal to this one (i.e., whether the specified Field
	 * instance has the same type, identifier, and value as the specified Field object.
	 *
	 * @param rhs Field to compare to this one.
	 * @return true if the specified Field is equal to this one, false if not.
	 */
	public boolean equals(Object rhs)
	{
		if (rhs == this)
		{
			return (true);
		}

		return ((rhs instanceof StringField) && ((StringField) rhs).fieldId().equals(fieldId()) &&
			((StringField) rhs).value().equals(value()));
	}

	public int hashCode()
	{
		return ((fieldId().hashCode() & value().hashCode()));
	}
}
