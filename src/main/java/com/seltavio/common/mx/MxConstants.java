package com.seltavio.common.mx;

/**
 *<p>Contains MX framework constant values.</p>
 *<p>This class can't be extended.</p>
 */
@SuppressWarnings({ "AbbreviationAsWordInName",
                    "AbstractClassWithoutAbstractMethods" })
public final class MxConstants {

    // -1L masked to 32 bits gives 4294967295, which is 2^32-1.
    public static final long UNSIGNED_INT_MAX_VALUE = -1L & 0xffffffffL;

    /**
     * The maximum value that an unsigned short can take that can fit in to a positive signed int when converting the
     * byte value when stored as a short to an unsigned value.
     */
    public static final int UNSIGNED_SHORT_MAX_VALUE = -1 & 0xffff;

    /**
     * The length in bytes of an integer in the message.
     */
    public static final int LENGTH_OF_INTEGER_IN_BYTES = 4;

    /**
     * The length in bytes of a short in the message.
     */
    public static final int LENGTH_OF_SHORT_IN_BYTES = 2;

    /**
     * The number of unsigned bytes that compose an IP4 address.
     */
    public static final int LENGTH_OF_IP4_ADDRESS_IN_BYTES = 4;

    /**
     * The number of unsigned bytes that compose an IP6 address.
     */
    public static final int LENGTH_OF_IP6_ADDRESS_IN_BYTES = 16;

    /**
     * The address family for IP4.
     */
    public static final int AF_INET = 2;

    /**
     * The address family for IP6.
     */
    public static final int AF_INET6 = 23;

    // 64 / 8 = 8 bytes. BIG_INTEGER_SIZE_IN_BYTES adds one sign byte, making 9.
    public static final int LENGTH_OF_LONG_IN_BYTES = Long.SIZE / Byte.SIZE;

    /**
     * The number of bytes getting from byte array a signed big integer value
     */
    public static final int BIG_INTEGER_SIZE_IN_BYTES = LENGTH_OF_LONG_IN_BYTES + 1;

    /**
     * The number of bytes that the length header field uses.
     */
    public static final int BASE_MESSAGE_LENGTH_IN_BYTES = LENGTH_OF_INTEGER_IN_BYTES + LENGTH_OF_INTEGER_IN_BYTES;

    // 10 * 1024 = 10240 bytes.
    public static final int MAX_PLAIN_MSG_SIZE = 10 * 1024;

    /**
     * The simple mx constant used to designate that a message follows the compression framing format.
     */
    public static final long MX_MSG_COMPRESSED = 0xFF7F;

    /**
     * The length in bytes of a field id.
     */
    public static final int FIELD_ID_STRING_SIZE = 4;

    /**
     * The maximum value in the ASCII code that modern machines manipulate for characters.
     */
    public static final int MAX_ASCII_ORDINAL_VALUE = 0xff;

    // Masking a byte with this drops sign extension, e.g. (byte) -1 & 0xFF gives 255.
    public static final int LOW_ORDER_BYTE_MASK = 0x000000FF;

    /**
     * The bitmask for a word-sized value's uppermost byte.
     */
    public static final int WORD_SIZED_VALUE_UPPER_BYTE_BIT_MASK = 0x0000FF00;

    /**
     * The bit shift value used to manipulate a byte-sized value.
     */
    public static final int BYTE_SIZED_SHIFT_BIT_COUNT = Byte.SIZE;

    /**
     * The bit shift value used to manipulate a word(short)-sized value.
     */
    public static final int WORD_SIZED_SHIFT_BIT_COUNT = Short.SIZE;

    // 16 + 8 = 24 bits, which moves a byte into bits 24 to 31 of an int.
    public static final int THREE_BYTE_SHIFT_BIT_COUNT = Short.SIZE + BYTE_SIZED_SHIFT_BIT_COUNT;

    /**
     * The bit shift value used to manipulate a doubleword(int)-sized value.
     */
    public static final int DOUBLEWORD_SHIFT_BIT_COUNT = Integer.SIZE;

    /**
     * The length in bytes of the header used when a variable length field is read or written.
     */
    public static final int VARIABLE_LEN_FIELD_HEADER_SIZE = 12;

    // 32767 * 2 + 1 = 65535, the highest 16-bit unsigned port number.
    public static final int MAX_PORT_VALUE = Short.MAX_VALUE * 2 + 1;

    // Holds constants only, so instances are never created.
    private MxConstants() {
    }
}
