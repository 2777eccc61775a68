/*
 * Stores a string as a STR2-typed field, leaving value storage to AbstractStringField and reading
 * and writing the string through the stream's wide-string calls.
 */
package com.seltavio.common.mx;

import java.io.IOException;

public class WideStringField extends AbstractStringField
{
    /**
     * Fixes only the id and the type; the value stays unset until value(String) or readState
     * supplies it.
     */
    WideStringField(long fieldNumber)
    {
        super(fieldNumber, TypeIdentifier.STR2);
    }

    public WideStringField(long fieldNumber, String value)
    {
        this(fieldNumber);

        value(value);
    }

    public WideStringField(String fieldName, String value)
    {
        super(fieldName, TypeIdentifier.STR2, value);
    }

    public WideStringField(FieldId fieldId, String value)
    {
        super(fieldId, TypeIdentifier.STR2, value);
    }

    /**
     * Counts two bytes per UTF-16 char plus an int-sized block; for "abc" that is 6 plus
     * LENGTH_OF_INTEGER_IN_BYTES.
     */
    protected int getLength()
    {
        return (value().length() * 2) + MxConstants.LENGTH_OF_INTEGER_IN_BYTES;
    }

    protected void readState(MxInputStream is)
        throws IOException
    {
        value(is.readWideString());
    }

    protected void writeState(MxOutputStream os)
        throws IOException
    {
        os.writeWideString(value());
    }

    /**
     * This override is empty, so no restriction on the content of the value is applied here.
     */
    protected void checkString(String value)
    {
    }

    public boolean equals(Object obj)
    {
        return this == obj ||
               (obj instanceof WideStringField &&
                ((WideStringField)obj).fieldId().equals(fieldId()) &&
                ((WideStringField)obj).value().equals(value()));
    }

    public int hashCode()
    {
        return fieldId().hashCode() & value().hashCode();
    }
}
