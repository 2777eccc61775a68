/*
 * Holds a single int as a USHORT-typed field whose FieldId is built from a name or a number. Every
 * public constructor routes the value through value(int), which range-checks it, while readState
 * overwrites it directly from the stream. writeState and getLength then serialize it as a
 * fixed-size short.
 */
package com.seltavio.common.mx;

import java.io.IOException;

public class UnsignedShortField extends AbstractField
{
    private static final String FIELD_VALUE_GREATER_THAN_MAX_ERROR =
        "Field value must not be greater than the maximum value that can be " +
        "held in a 16-bit unsigned short (65,535).";

    private static final String FIELD_VALUE_LESS_THAN_MIN_ERROR =
        "Field value must not be less than the minimum value than can be held in " +
        "a 16-bit signed short (32767)";

    private int fieldValue;

    /**
     * Leaves fieldValue at 0 until value(int) or readState sets it.
     */
    UnsignedShortField(long fieldNumber)
    {
        super(new FieldId(fieldNumber), TypeIdentifier.USHORT);
    }

    public UnsignedShortField(String fieldName, int value)
    {
        super(new FieldId(fieldName), TypeIdentifier.USHORT);

        value(value);
    }

    public UnsignedShortField(long fieldNumber, int value)
    {
        this(fieldNumber);

        value(value);
    }

    public UnsignedShortField(FieldId fieldId, int value)
    {
        super(fieldId, TypeIdentifier.USHORT);

        value(value);
    }

    /**
     * Maps true to 1 and false to 0, so the stored value always passes the range checks.
     */
    public UnsignedShortField(FieldId fieldId, boolean value)
    {
        super(fieldId, TypeIdentifier.USHORT);

        value(value ? 1 : 0);
    }

    public int value()
    {
        return fieldValue;
    }

    /**
     * Declared final because constructors call it; otherwise a subclass override could run before
     * the subclass is initialized.
     */
    public final void value(int value)
    {
        // The upper bound comes from MxConstants.UNSIGNED_SHORT_MAX_VALUE; a value above it throws
        // and leaves fieldValue unchanged.
        if (value > MxConstants.UNSIGNED_SHORT_MAX_VALUE)
            throw new IllegalArgumentException(FIELD_VALUE_GREATER_THAN_MAX_ERROR);

        if (value < -32768)
            throw new IllegalArgumentException(FIELD_VALUE_LESS_THAN_MIN_ERROR);

        fieldValue = value;
    }

    public boolean equals(Object obj)
    {
        return this == obj ||
               (obj instanceof UnsignedShortField &&
               ((UnsignedShortField)obj).fieldId().equals(fieldId()) &&
               ((UnsignedShortField)obj).fieldValue == fieldValue);
    }

    public int hashCode()
    {
        return fieldId().hashCode() & fieldValue;
    }

    protected void writeState(MxOutputStream os)
        throws IOException
    {
        os.writeUnsignedShort(fieldValue);
    }

    protected void readState(MxInputStream is)
        throws IOException
    {
        fieldValue = is.readUnsignedShort();
    }

    /**
     * The size is fixed and does not depend on the stored value.
     */
    protected int getLength()
    {
        return MxConstants.LENGTH_OF_SHORT_IN_BYTES;
    }

    protected String valueAsString()
    {
        return Integer.toString(fieldValue);
    }
}
