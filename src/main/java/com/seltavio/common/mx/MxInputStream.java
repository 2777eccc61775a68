package com.seltavio.common.mx;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads messages in MX format from an underlying input stream. This is a helper class, not a general purpose library.
 *
 */
public class MxInputStream extends FilterInputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(MxInputStream.class);

    /**
     * readBlock never allocates more than this up front. A large length prefix only uses memory as
     * bytes actually arrive.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private static final String BAD_BLOCK_LENGTH_ERROR = "Block length in MX message is out of range: ";

    /**
     * Creates a new instance using the specified input stream for reading data.
     * @param mxStream The input stream to read data from.
     */
    public MxInputStream(final InputStream mxStream) {
        super(mxStream);
    }

    /**
     * Reads an unsigned int stored in little endian byte order.
     *
     * @return The unsigned integer read from the stream.
     * @throws IOException Thrown on any underlying read failure.
     */
    public long readUnsignedInt() throws IOException {
        byte[] tmp = new byte[MxConstants.LENGTH_OF_INTEGER_IN_BYTES];
        readFully(tmp);

        ByteBuffer buff = ByteBuffer.wrap(tmp);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // Masking keeps the value unsigned. Bytes 01 00 00 00 give 1, and FF FF FF FF give
        // 4294967295 rather than -1.
        return buff.getInt() & 0xffffffffL;
    }

    /**
     * Reads an unsigned short stored in little endian byte order.
     *
     * @return The unsigned short read from the stream.
     * @throws IOException Thrown on any underlying read failure.
     */
    public int readUnsignedShort() throws IOException {
        byte[] tmp = new byte[MxConstants.LENGTH_OF_SHORT_IN_BYTES];
        readFully(tmp);

        ByteBuffer buff = ByteBuffer.wrap(tmp);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes FF FF give 65535 rather than -1.
        return buff.getShort() & 0xffff;
    }

    /**
     * Reads a signed short stored in little endian byte order.
     *
     * @return The short read from the stream.
     * @throws IOException Thrown on any underlying read failure.
     */
    public short readShort() throws IOException {
        byte[] tmp = new byte[MxConstants.LENGTH_OF_SHORT_IN_BYTES];
        readFully(tmp);

        ByteBuffer buff = ByteBuffer.wrap(tmp);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // Unlike readUnsignedShort, FF FF here gives -1.
        return buff.getShort();
    }

    /**
     * Reads a simple string. Each byte of the string is converted directly to a character.
     *
     * @return The decoded string.
     * @throws IOException Thrown on any underlying read failure.
     */
    public String readString() throws IOException {
        byte[] buffer = readBlock(readUnsignedInt());
        int strLen = buffer.length;

        StringBuilder result = new StringBuilder(strLen);
        for (int i = 0; i < strLen; ++i) {
            result.append((char) (buffer[i] & MxConstants.LOW_ORDER_BYTE_MASK));
        }
        return result.toString();
    }

    public String readWideString() throws IOException {
        // The prefix counts UTF-16 code units, not bytes, e.g. a prefix of 3 reads 6 bytes. Counts
        // above 1073741823 exceed Integer.MAX_VALUE bytes and are rejected by readBlock.
        byte[] buffer = readBlock(readUnsignedInt() * 2);
        int strLen = buffer.length / 2;

        ByteBuffer buff = ByteBuffer.wrap(buffer);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder result = new StringBuilder(strLen);
        for (int i = 0; i < strLen; ++i) {
            // Each character is two bytes in little-endian order.
            result.append(buff.getChar());
        }
        return result.toString();
    }

    /**
     * Reads big integer value encoded into 8 bytes.
     *
     * @return Big Integer representation of the value contained in the 8 bytes. A leading zero byte is added so the
     * value is never treated as negative.
     * @throws IOException Thrown on any underlying read failure.
     */
    public BigInteger readBigInteger() throws IOException {
        byte[] bytearray = new byte[MxConstants.LENGTH_OF_LONG_IN_BYTES];
        readFully(bytearray);

        // Index 0 stays zero so that BigInteger never sees the value as negative.
        byte[] swapped = new byte[MxConstants.BIG_INTEGER_SIZE_IN_BYTES];

        int swIdx = 1;
        // The wire bytes are little-endian and are copied in reverse into indexes 1 to 8, giving
        // big-endian order. Eight FF bytes read as 2^64-1.
        for (int bytearrayIdx = bytearray.length - 1; bytearrayIdx >= 0; bytearrayIdx--,swIdx++) {
            swapped[swIdx] = bytearray[bytearrayIdx];
        }
        return new BigInteger(swapped);
    }

    /**
     * Reads an IPV4 address from the stream. This is 4 bytes long.
     *
     * @return An IPV4 address represented by the 4 bytes.
     * @throws IOException Thrown on any underlying read failure.
     */
    public InetAddress readIP4Address() throws IOException {
        byte[] bytes = new byte[MxConstants.LENGTH_OF_IP4_ADDRESS_IN_BYTES];
        readFully(bytes);
        return InetAddress.getByAddress(bytes);
    }

    /**
     * Reads an IPV6 address from the stream. This is 20 bytes long.
     *
     * @return An IPV6 address represented by the 20 bytes.
     * @throws IOException Thrown on any underlying read failure.
     */
    public InetAddress readIP6Address() throws IOException {
        byte[] bytes = new byte[MxConstants.LENGTH_OF_IP6_ADDRESS_IN_BYTES];
        readFully(bytes);

        // The scope id must still be read to keep the stream aligned, but it is discarded. The
        // returned address never carries a scope id.
        @SuppressWarnings("unused")
        long scopeId;

        //IPv6 requires an additional 4 bytes for scope ID
        scopeId = readUnsignedInt();

        return InetAddress.getByAddress(bytes);
    }

    /**
     * Reads an IP address from the stream. This is either IP4 or IP6.
     *
     * @return Either an IPV4 or IPV6 address.
     * @throws IOException Thrown on any underlying read failure.
     */
    public InetAddress readInetAddress() throws IOException {
        // Only family values 2 and 23 are accepted. Any other value throws after the 2 family
        // bytes have already been consumed.
        int addressFamily = readUnsignedShort();
        if (addressFamily == MxConstants.AF_INET) {
            return readIP4Address();
        } else if (addressFamily == MxConstants.AF_INET6) {
            return readIP6Address();
        } else {
            throw new IOException("Failed to decode IP address in MX message: bad address family.");
        }
    }

    /**
     * Reads a byte array comprised of a four byte length field followed by the block.
     *
     * @return The binary data read from the stream
     * @throws IOException Thrown on any underlying read failure.
     */
    public byte[] readBinaryBlock() throws IOException {
        return readBlock(readUnsignedInt());
    }

    /**
     * Reads a block of the given length, growing the buffer only as data actually arrives.
     *
     * @param length The number of bytes to read.
     * @return The bytes read from the stream.
     * @throws IOException Thrown if the length is out of range or any read error occurs.
     */
    private byte[] readBlock(final long length) throws IOException {
        // A byte array cannot hold more than Integer.MAX_VALUE bytes, so a length prefix above
        // that is rejected before any read.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new InvalidMessageFormatException(BAD_BLOCK_LENGTH_ERROR + length);
        }
        // A length of 0 gives an empty chunk, skips the loop and returns an empty array.
        int chunkSize = (int) Math.min(length, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        long remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop continues until the full
            // length has arrived.
            int readCount = in.read(chunk, 0, (int) Math.min(remaining, chunk.length));
            // If the stream ends mid-block, the bytes read so far are discarded.
            if (readCount < 0) {
                // The end of the stream has been reached.
                throw new EOFException();
            }
            out.write(chunk, 0, readCount);
            remaining -= readCount;
        }
        return out.toByteArray();
    }

    /**
     * Reads exactly as many bytes as the provided byte array can hold.
     *
     * @param buffer The byte array to read data into.
     * @throws IOException Thrown if any read error occurs.
     */
    public final void readFully(final byte[] buffer) throws IOException {
        LOGGER.trace("readFully called with buffer: " + buffer.length);
        int readCount;

        int totalLength = buffer.length;
        // read may return fewer bytes than requested, so the loop continues until the buffer is
        // full. An empty buffer returns at once.
        for (int totalRead = 0; totalRead < totalLength; totalRead += readCount) {
            LOGGER.trace("read called with total: " + totalRead + " to read: " + totalLength);
            readCount = in.read(buffer, totalRead, totalLength - totalRead);
            LOGGER.trace("Successfully read: " + readCount + " bytes. Available: " + in.available());
            // If the stream ends early, bytes already read stay in the buffer but the call fails
            // with EOFException.
            if (readCount < 0) {
                // The end of the stream has been reached.
                throw new EOFException();
            }
        }
    }
}
