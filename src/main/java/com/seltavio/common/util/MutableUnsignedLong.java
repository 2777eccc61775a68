/*
 * Holds an unsigned 64-bit integer as two 32-bit halves in separate long fields, so a carry out of
 * the low half lands in bits above 32 and can be shifted into the high half. Values are set
 * through the constructors or setValue and changed in place by the add and subtract methods. They
 * are read back through longValue, whose bit pattern bigIntValue, floatValue and doubleValue treat
 * as unsigned. The arithmetic methods never mask upperBits, so longValue drops any of its bits
 * above 32.
 */
package com.seltavio.common.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class MutableUnsignedLong extends Number {

    private static final String INVALID_INITIAL_VALUE_ERROR =
            "Value is outside the minimum or maximum range for an unsigned long.";

    private static final long serialVersionUID = 7062799153189030621L;

    public static final BigInteger MAX_VALUE = new BigInteger("18446744073709551615");

    public static final BigInteger MIN_VALUE = BigInteger.ZERO;

    /**
     * The upper 32 bits of the unsigned long.
     */
    private long upperBits;

    /**
     * The lower 32 bits of the unsigned long.
     */
    private long lowerBits;

    /**
     * Mask for retrieving the lower 32 bits of the 64-bit value.
     */
    private static final long LOWER_WORD_MASK = 0xFFFFFFFFL;

    /**
     * Mask for retrieving the upper 32 bits of the 64-bit value.
     */
    private static final long UPPER_WORD_MASK = 0xFFFFFFFF00000000L;

    /**
     * Mask for retrieving the entire 64-bit value.
     */
    private static final long DOUBLE_WORD_MASK = 0xFFFFFFFFFFFFFFFFL;

    /**
     * Number of bits to shift the contents of the upper 32 bits to fit into
     * a 64-bit value.
     */
    private static final int DOUBLE_WORD_SHIFT_COUNT = 32;

    /**
     * Size of a long value in bytes.
     */
    private static final int SIZE_OF_LONG_IN_BYTES = Long.SIZE / 8;


    public MutableUnsignedLong() {
    }

    public MutableUnsignedLong(final long pInitialValue) {
        this.setValue(pInitialValue);
    }

    public MutableUnsignedLong(final MutableUnsignedLong pInitialValue) {
        this.setValue(pInitialValue);
    }

    public MutableUnsignedLong(final BigInteger pInitialValue) {
        this.setValue(pInitialValue);
    }

    public void increment() {
        this.addTo(1);
    }

    /**
     * Adds into the low half, then moves bits 32-63 of that sum into the high half as a carry; for
     * example lowerBits 0xFFFFFFFF plus 1 gives 0x100000000, so 1 is added to upperBits and
     * lowerBits becomes 0.
     */
    public void addTo(final long pValueToAdd) {
        this.lowerBits = this.lowerBits + pValueToAdd;
        this.upperBits = this.upperBits + ((this.lowerBits >> DOUBLE_WORD_SHIFT_COUNT) & LOWER_WORD_MASK);
        this.lowerBits = this.lowerBits & LOWER_WORD_MASK;
    }

    public void addTo(final MutableUnsignedLong pValueToAdd) {
        this.upperBits = this.upperBits + pValueToAdd.upperBits;
        this.lowerBits = this.lowerBits + pValueToAdd.lowerBits;
        this.upperBits = this.upperBits + ((this.lowerBits >> DOUBLE_WORD_SHIFT_COUNT) & LOWER_WORD_MASK);
        this.lowerBits = this.lowerBits & LOWER_WORD_MASK;
    }

    public void decrement() {
        this.subtractFrom(1);
    }

    public void subtractFrom(final long pValueToSubtract) {
        // Subtraction is done by adding the two's complement of the value.
        this.lowerBits = this.lowerBits + ((~pValueToSubtract)+1);
        // A negative low sum shifts in ones, so the masked carry is 0xFFFFFFFF, which acts as -1
        // on the high half once longValue drops bits above 32: from 2^32 (upperBits 1, lowerBits
        // 0) minus 1 gives lowerBits 0xFFFFFFFF and upperBits 0x100000000, read back as
        // 0xFFFFFFFF.
        this.upperBits = this.upperBits + ((this.lowerBits >> DOUBLE_WORD_SHIFT_COUNT) & LOWER_WORD_MASK);
        this.lowerBits = this.lowerBits & LOWER_WORD_MASK;
    }

    public void subtractFrom(final MutableUnsignedLong pValueToSubtract) {
        final long negativeUpperBits = (~pValueToSubtract.upperBits)+1;
        final long negativeLowerBits = (~pValueToSubtract.lowerBits)+1;
        this.upperBits = this.upperBits + negativeUpperBits;
        this.lowerBits = this.lowerBits + negativeLowerBits;
        this.upperBits = this.upperBits + ((this.lowerBits >> DOUBLE_WORD_SHIFT_COUNT) & LOWER_WORD_MASK);
        this.lowerBits = this.lowerBits & LOWER_WORD_MASK;
    }

    /**
     * Works on a copy made by the copy constructor, so this instance is unchanged.
     */
    public MutableUnsignedLong subtract(final long pValueToSubtract) {
        final MutableUnsignedLong result = new MutableUnsignedLong(this);
        result.subtractFrom(pValueToSubtract);
        return result;
    }

    public MutableUnsignedLong subtract(final MutableUnsignedLong pValueToSubtract) {
        final MutableUnsignedLong result = new MutableUnsignedLong(this);
        result.subtractFrom(pValueToSubtract);
        return result;
    }

    /**
     * Final because the constructors call it; negative longs are rejected, so values at or above
     * 2^63 can only be set through the BigInteger overload.
     */
    public final void setValue(final long pNewValue) {
        if (pNewValue < 0) {
            throw new IllegalArgumentException(INVALID_INITIAL_VALUE_ERROR);
        }
        this.upperBits = (pNewValue >> DOUBLE_WORD_SHIFT_COUNT) & LOWER_WORD_MASK;
        this.lowerBits = pNewValue & LOWER_WORD_MASK;
    }

    public final void setValue(final MutableUnsignedLong pNewValue) {
        this.upperBits = pNewValue.upperBits;
        this.lowerBits = pNewValue.lowerBits;
    }

    public final void setValue(final BigInteger pNewValue) {
        if (pNewValue.compareTo(MIN_VALUE) < 0 || pNewValue.compareTo(MAX_VALUE) > 0) {
            throw new IllegalArgumentException(INVALID_INITIAL_VALUE_ERROR);
        }
        // longValue keeps the low 64 bits in two's complement, so MAX_VALUE arrives as -1 and the
        // shift and mask below split it into two unsigned halves.
        this.lowerBits = pNewValue.longValue();
        this.upperBits = (this.lowerBits >> DOUBLE_WORD_SHIFT_COUNT) & LOWER_WORD_MASK;
        this.lowerBits = this.lowerBits & LOWER_WORD_MASK;
    }

    public BigInteger bigIntValue() {
        // A leading zero byte keeps the BigInteger positive.
        final byte[] bigIntBytes = new byte[SIZE_OF_LONG_IN_BYTES + 1];
        final ByteBuffer bbuf = ByteBuffer.wrap(bigIntBytes);
        // ByteBuffer writes big-endian by default, the order BigInteger's constructor reads; for
        // longValue -1 the array is 00 followed by eight FF bytes, which reads as 2^64 - 1.
        bbuf.putLong(1, this.longValue());
        return new BigInteger(bigIntBytes);
    }

    @Override
    public int intValue() {
        // Returns only the low 32 bits; a low half of 0x80000000 or more comes out negative.
        return (int) this.lowerBits;
    }

    @Override
    public long longValue() {
        return (this.lowerBits & LOWER_WORD_MASK)
               | ((this.upperBits << DOUBLE_WORD_SHIFT_COUNT) & UPPER_WORD_MASK);
    }

    @Override
    public float floatValue() {
        // Goes through bigIntValue so values at or above 2^63 convert as large positive numbers
        // rather than negative ones.
        return this.bigIntValue().floatValue();
    }

    @Override
    public double doubleValue() {
        return this.bigIntValue().doubleValue();
    }

}
