package com.seltavio.common.mx;

import java.io.IOException;

/**
 * Class representing a Field instance that contains a 32-bit integer.
 */
public class UnsignedIntegerField extends AbstractField
{
	private static final String FIELD_VALUE_GREATER_THAN_MAX_ERROR =
			"Field value must not be greater than the maximum value that can be held in a 32-bit unsigned integer (4,294,967,295).";
	private static final String FIELD_VALUE_LESS_THAN_MIN_ERROR =
			"Field value must not be less than the minimum value than can be held in a 32-bit signed integer (2147483647)";

	/**
	 * The field accepts both the signed and the unsigned 32-bit ranges, from -2147483648 to
	 * 4294967295.
	 */
	private long fieldValue;   // Holds a value that fits in 4 bytes

	/**
	 * Constructs an integer field instance with the specified field identifier.
	 *
	 * @param fieldId Identifier for field.
	 */
	UnsignedIntegerField(long fieldId)
	{
		// TypeIdentifier.createFieldInstance calls this constructor; the value starts at 0.
		super(new FieldId(fieldId), TypeIdentifier.UINT);
	}


	/**
	 * Constructs an integer field instance having the specified field and value identifiers.
	 *
	 * @param fieldId     Field identifier.
	 * @param value       Field four-byte integer value.
	 */
	public UnsignedIntegerField(String fieldId, long value)
	{
		super(new FieldId(fieldId), TypeIdentifier.UINT);

		value(value);
	}

	/**
	 * Constructs an integer field instance having the specified numerical identifier and value.
	 *
	 * @param fieldId     Field identifier.
	 * @param value       Field four-byte integer value.
	 */
	public UnsignedIntegerField(long fieldId, long value)
	{
		this(fieldId);

		value(value);
	}

	/**
	 * Constructs an integer field instance having the specified field identifier and value.
	 *
	 * @param fieldId Field identifier.
	 * @param value Field integer value.
	 */
	public UnsignedIntegerField(FieldId fieldId, long value)
	{
		super(fieldId, TypeIdentifier.UINT);

		value(value);
	}

	/**
	 * Constructs an integer field instance having the specified field identifier and value.
	 *
	 * @param fieldId Field identifier.
	 * @param value Field Boolean value.
	 */
	public UnsignedIntegerField(FieldId fieldId, boolean value)
	{
		super(fieldId, TypeIdentifier.UINT);

		// true is stored as 1 and false as 0.
		value(value ? 1 : 0);
	}

	/**
	 * Writes the integer field to the specified output stream.  The field is written as a 32-bit integer with bytes
	 * delivered least-significant byte first.
	 *
	 * @param o Reference to the output stream to which state for this Field will be writen.
	 * @throws IOException Thrown if there's a problem writing to the output stream.
	 */
	protected void writeState(MxOutputStream o) throws IOException
	{
		// Only the low 32 bits are written, so -1 and 4294967295 produce the same bytes, FF FF FF
		// FF.
		o.writeUnsignedInteger(fieldValue);
	}

	/**
	 * Reads the integer value from the specified stream.
	 *
	 * @param i Input stream from which the field's data are read.
	 * @throws java.io.IOException Thrown if there is a problem reading from the input stream.
	 */
	protected void readState(MxInputStream i) throws IOException
	{
		fieldValue = i.readUnsignedInt();
	}

	/**
	 * Returns the length component of the field (this is constant for UnsignedIntegerField objects).
	 *
	 * @return Length (4).
	 */
	protected int getLength()
	{
		return (MxConstants.LENGTH_OF_INTEGER_IN_BYTES);
	}

	/**
	 * Returns the integer value assigned to this field.
	 *
	 * @return Long value for the field.
	 */
	public long value()
	{
		return (fieldValue);
	}

	/**
	 * Returns the value as an integer.
	 */
	public int valueAsInt()
	{
		// Values above 2147483647 wrap, so 4294967295 returns -1.
		return ((int) fieldValue);
	}

	/**
	 * Returns the value of this Field as a Boolean.
	 *
	 * @return True if the value of the field is greater than zero, false otherwise.
	 */
	public boolean valueAsBoolean()
	{
		// Negative values count as false.
		return (this.fieldValue > 0);
	}

	/**
	 * Sets the value of the Field. If the value is greater than 4,294,967,295 or less than -2,147,483,648,
	 * an IllegalArgumentException is thrown.
	 *
	 * @param value Value to be stored in the Field.
	 */
	public final void value(long value)
	{
		if (value > MxConstants.UNSIGNED_INT_MAX_VALUE)
		{
			throw (new IllegalArgumentException(FIELD_VALUE_GREATER_THAN_MAX_ERROR));
		}
		else if (value < -2147483648L)
		{
			throw (new IllegalArgumentException(FIELD_VALUE_LESS_THAN_MIN_ERROR));
		}
		this.fieldValue = value;
	}

	/**
	 * The value of a numerical integer field as a string.
	 *
	 * @return String representation of this Field.
	 */
	protected String valueAsString()
	{
		return (Long.toString(fieldValue));
	}

	/**
	 * Determines if the specified Field instance is equal to this one (i.e., whether the specified Field
	 * instance has the same type, identifier, and value as the specified Field object.
	 *
	 * @param rhs Field to compare to this one.
	 * @return <code>true</code> if the specified Field is equal to this one, <code>false</code> if not.
	 */
	public boolean equals(Object rhs)
	{
		if (rhs == this)
		{
			return (true);
		}
		// This compares the stored long, so a field holding -1 is not equal to one holding
		// 4294967295, even though both write the same bytes.
		return ((rhs instanceof UnsignedIntegerField) &&
				((UnsignedIntegerField) rhs).fieldId().equals(fieldId()) &&
				((UnsignedIntegerField) rhs).fieldValue == this.fieldValue);
	}

	/**
	 * Returns a hash code for the Field.
	 *
	 * @return A hash code generated for the field based on its identifier and value.
	 */
	public int hashCode()
	{
		return (fieldId().hashCode() & (int) this.fieldValue);
	}
}
