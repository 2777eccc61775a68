package com.seltavio.common.mx;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 *<p>
 *Encodes a large 64-bit unsigned integer field type.
 *</p>
 */
public class LargeUnsignedIntegerField extends AbstractField {

    private static final String MIN_FIELD_VALUE_ERROR = 
            "Field value cannot be less than the minimum value of a signed 64-bit integer (-9,223,372,036,854,775,808)";

    private static final String MAX_FIELD_VALUE_ERROR = 
            "Field value must not be greater than the maximum value of a 64-bit unsigned integer " 
                    + "(18,446,744,073,709,551,615).";

    private static final String NULL_VALUE_ERROR = "Value parameter cannot be null.";

    private BigInteger fieldValue;

    /**
     * Creates a new, empty field type with the specified id.
     * @param fieldId The id to apply to the new field.
     */
    LargeUnsignedIntegerField(final long fieldId) {
        // Constructor used for decoding. fieldValue stays null until readState or value() sets it.
        super(new FieldId(fieldId), TypeIdentifier.UINT64);
    }

    /**
     * Creates a new field with the specified id and value.
     * @param fieldId The id to apply to the new field.
     * @param fieldValue The value to apply to the new field
     */
    public LargeUnsignedIntegerField(final long fieldId, final BigInteger fieldValue) {
        this(fieldId);
        value(fieldValue);
    }

    /**
     * Creates a new field from the specified field id and value.
     * @param fieldId The id to apply to the new field.
     * @param fieldValue The value to apply to the new field
     */
    public LargeUnsignedIntegerField(final FieldId fieldId, final BigInteger fieldValue) {
        super(fieldId, TypeIdentifier.UINT64);
        value(fieldValue);
    }

    /**
     * Creates a new field from the specified field id and value.
     * @param fieldId The id to apply to the new field.
     * @param fieldValue The value to apply to the new field
     */
    public LargeUnsignedIntegerField(final String fieldId, final BigInteger fieldValue) {
        super(new FieldId(fieldId), TypeIdentifier.UINT64);
        value(fieldValue);
    }
    
    /**
     * Creates a new field with the specified id and value.
     * @param fieldId The id to apply to the new field.
     * @param fieldValue The value to apply to the new field
     */
    public LargeUnsignedIntegerField(final long fieldId, final long fieldValue) {
        // Routes through value(BigInteger), so the long goes through the same range checks.
        this(fieldId, BigInteger.valueOf(fieldValue));
    }

    /**
     * Creates a new field from the specified field id and value.
     * @param fieldId The id to apply to the new field.
     * @param fieldValue The value to apply to the new field
     */
    public LargeUnsignedIntegerField(final String fieldId, final long fieldValue) {
        this(fieldId, BigInteger.valueOf(fieldValue));
    }
    
    @Override
    protected int getLength() {
        // Eight bytes go on the wire. The ninth sign byte in the BigInteger form exists only in
        // memory.
        return MxConstants.LENGTH_OF_LONG_IN_BYTES;
    }

    /**
     * Returns the value of the field.
     * @return The value of the field.
     */
    public BigInteger value() {
        return fieldValue;
    }

    /**
     * Translate the underlying value to a signed 64 bit long to support interfaces.
     * @return The value of the field, interpreted as a 64 bit signed integer.
     */
    public BigInteger valueAsSignedInt() {
        // Drops the leading zero placeholder of the 9-byte form and reads the remaining 8 bytes as
        // two's complement. Values of 2^63 and above therefore come out negative, e.g. 2^64-1
        // gives -1 and 2^63 gives Long.MIN_VALUE.
        return new BigInteger(
                Arrays.copyOfRange(
                        MxOutputStream.widenBitArray(fieldValue.toByteArray(), MxConstants.BIG_INTEGER_SIZE_IN_BYTES),
                        1, 
                        MxConstants.BIG_INTEGER_SIZE_IN_BYTES));
    }

    /**
     * Sets the value of the field.
     * @param newValue The value of the field.
     */
    public final void value(final long newValue) {
        value(BigInteger.valueOf(newValue));
    }

    /**
     * Sets the value of the field.
     * @param newValue The value of the field.
     */
    public final void value(final BigInteger newValue) {
        if (newValue == null) {
            throw new IllegalArgumentException(NULL_VALUE_ERROR);
        }
        // toByteArray gives minimal big-endian two's complement. A positive value whose top bit is
        // set gains a leading 0x00, so 2^64-1 becomes 9 bytes: 00 followed by eight FF.
        byte[] bytearray = newValue.toByteArray();
        int inputLength = bytearray.length;

        // 64 bit values in Java do not fit into positive signed long values so we put a placeholder byte at the
        // beginning of the byte array to avoid a 64 bit value being treated as a negative number
        if (inputLength < MxConstants.BIG_INTEGER_SIZE_IN_BYTES) {

            // The array is smaller than we require (does not include the positive number placeholder byte)
            bytearray = MxOutputStream.widenBitArray(bytearray, MxConstants.BIG_INTEGER_SIZE_IN_BYTES);

        } else if (inputLength > MxConstants.BIG_INTEGER_SIZE_IN_BYTES) {

            //	The array is bigger than we require (has too many signed bytes)
            int numberOfZeroBytes = inputLength - MxConstants.BIG_INTEGER_SIZE_IN_BYTES;

            // Check to see whether the extra bytes we have are zero
            for (int i = 0; i < numberOfZeroBytes; i++) {
                if (bytearray[i] != 0) {
                    // There is a non-zero value in the extra byte (i.e. data is lost)
                    throw new IllegalArgumentException(MAX_FIELD_VALUE_ERROR);
                }
            }

            // The extra bytes are all zero and the composition of this value is not compromised if we trim them
            bytearray = Arrays.copyOfRange(
                    bytearray, 
                    numberOfZeroBytes, 
                    inputLength - 1);
        }

        // Get the most significant byte that we would be storing as this value
        byte msb = bytearray[0];
        
         // Make sure that the value is *not* negative if we are treating
         // this as an unsigned int
        if ((msb & 0x7f) != 0) {

            // Together with the next branch, only a leading byte of exactly zero is accepted. For
            // example, 2^64 is 01 followed by eight 00 bytes and is rejected here.
            throw new IllegalArgumentException(MAX_FIELD_VALUE_ERROR);
        } else if ((msb & 0x80) != 0) {
        
            throw new IllegalArgumentException(MIN_FIELD_VALUE_ERROR);
        }

        // The value can fit into the number of bits required and is not negative
        fieldValue = new BigInteger(bytearray);
    }

    @Override
    protected void readState(final MxInputStream in) throws IOException {
        // Decoding bypasses value() and its checks. readBigInteger always yields a value from 0 to
        // 2^64-1.
        fieldValue = in.readBigInteger();
    }

    @Override
    protected void writeState(final MxOutputStream out) throws IOException {
        out.writeBigInteger(value());
    }

    @Override
    protected String valueAsString() {
        return fieldValue.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = (this == obj) || ((obj instanceof LargeUnsignedIntegerField)
                && ((LargeUnsignedIntegerField) obj).fieldId().equals(fieldId()) 
                && ((LargeUnsignedIntegerField) obj).fieldValue.equals(fieldValue));

        return result;
    }

    @Override
    public int hashCode() {
        return fieldId().hashCode() & fieldValue.hashCode();
    }
}
