package com.seltavio.common.mx;

import java.io.IOException;

/**
 * Class representing a Field instance that contains a port number.
 */
public class PortField extends AbstractField
{
	private static final String INVALID_PORT_VALUE_ERROR = "Port value is negative or > 65535";

	private int fieldValue;

	/**
	 * Constructs a port field instance with the specified field id.
	 *
	 * @param fieldId Identifier for field.
	 */
	PortField(long fieldId)
	{
		// PortField reports the same UINT type as UnsignedIntegerField, and TypeIdentifier.UINT
		// maps back to UnsignedIntegerField, not to this class. The value starts at 0.
		super(new FieldId(fieldId), TypeIdentifier.UINT);
	}

	/**
	 * Constructs a port field instance with the specified identifier and value.
	 *
	 * @param fieldId Identifier to assign to field.
	 * @param value Value to write to field.
	 */
	public PortField(FieldId fieldId, int value)
	{
		super(fieldId, TypeIdentifier.UINT);

		value(value);
	}

	/**
	 * Returns the port value.
	 *
	 * @return Value stored in the Field.
	 */
	public int value()
	{
		return (fieldValue);
	}

	/**
	 * Sets the value of the Field.
	 *
	 * @param value Value to be stored in the Field.
	 */
	public final void value(int value)
	{
		if (value < 0 || value > MxConstants.MAX_PORT_VALUE)
		{
			throw (new IllegalArgumentException(INVALID_PORT_VALUE_ERROR));
		}
		fieldValue = value;
	}

	/**
	 * Returns the length component of the field (this is constant for PortField objects).
	 *
	 * @return Length (4).
	 */
	protected int getLength()
	{
		return (MxConstants.LENGTH_OF_INTEGER_IN_BYTES);
	}

	/**
	 * Writes the port value of this Field object to the specified output stream as a four-byte integer,
	 * with the two bytes of the port swapped.
	 *
	 * @param o Reference to the output stream to which state for this Field will be writen.
	 * @throws java.io.IOException Thrown if there is a problem writing to the specified output stream.
	 */
	protected void writeState(MxOutputStream o) throws IOException
	{
		int tmp = fieldValue;
		// This swaps the two port bytes. Because the result is then written least significant
		// first, the port goes out in network byte order. Port 8080 (0x1F90) becomes 0x901F and is
		// written as 1F 90 00 00.
		tmp = (tmp << MxConstants.BYTE_SIZED_SHIFT_BIT_COUNT & MxConstants.WORD_SIZED_VALUE_UPPER_BYTE_BIT_MASK) | (tmp >> MxConstants.BYTE_SIZED_SHIFT_BIT_COUNT & MxConstants.LOW_ORDER_BYTE_MASK);
		o.writeUnsignedInteger(tmp);
	}

	/**
	 * Reads state for the field from the specified input stream.
	 *
	 * @param i Input stream from which the field's data are read.
	 * @throws java.io.IOException Thrown if there is a problem reading from the input stream.
	 */
	protected void readState(MxInputStream i) throws IOException
	{
		long tmp = i.readUnsignedInt();
		// This undoes the swap from writeState. Only the low 16 bits of the value read survive, so
		// the result always lies between 0 and 65535.
		fieldValue = (int) ((tmp << MxConstants.BYTE_SIZED_SHIFT_BIT_COUNT & MxConstants.WORD_SIZED_VALUE_UPPER_BYTE_BIT_MASK) | (tmp >> MxConstants.BYTE_SIZED_SHIFT_BIT_COUNT & MxConstants.LOW_ORDER_BYTE_MASK));
	}

	/**
	 * Returns a string representation of the Field.
	 *
	 * @return String representation of this Field.
	 */
	protected String valueAsString()
	{
		return ("(port value) " + Integer.toString(fieldValue));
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

		// A PortField never equals an UnsignedIntegerField, even when both have the same
		// identifier and value.
		return ((rhs instanceof PortField) && ((PortField) rhs).fieldId().equals(fieldId()) &&
			((PortField) rhs).fieldValue == this.fieldValue);
	}

	/**
	 * Returns a hash code for the Field.
	 *
	 * @return A hash code generated for the field based on its identifier and value.
	 */
	public int hashCode()
	{
		return (fieldId().hashCode() & this.fieldValue);
	}
}
