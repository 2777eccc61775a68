package com.seltavio.common.mx;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Output stream used for MX-related I/O operations.
 */
public class MxOutputStream extends FilterOutputStream
{
	/**
	 * The stream writes every multi-byte number least significant byte first.
	 */
	private static final String NOT_IPV4ADDRESS_ERROR = "IP address specified is not IPv4.";

	/**
	 * Constructs an output stream wrapping the specified output stream.
	 *
	 * @param out Output stream to wrap.
	 */
	public MxOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Writes a 32-bit unsigned integer to the output stream (least-significant byte written first).
	 * <p>
	 * Java doesn't support unsigned numeric types but this method will accept a long value of up to 4,294,967,295. All
	 * numeric values written to the output stream in the MX message wire protocol are written
	 * using "least-significant-byte-written-first" ordering. Therefore this method can also be used to write signed
	 * 32-bit integers, signed 16-bit shorts, and signed 8-bit bytes by widening (upcasting) the native value to a
	 * Java long value.
	 * In any case, either the signed or unsigned version of the widened numeric value result in the same bit sequence.
	 *
	 * @param value 32-bit unsigned integer value to be written to the stream.
	 * @throws IOException Thrown if a problem occurs while writing to the output stream.
	 */
	public void writeUnsignedInteger(long value) throws IOException
	{
		//
		// Let's go from a long to a 32-bit value using ByteBuffer.
		//
		ByteBuffer buffer = ByteBuffer.allocate(8);

		// Little-endian order puts the lowest-order byte at index 0, so the first four array bytes
		// are the 32-bit value. Higher bits are lost without error: -1 and 4294967295 both write
		// FF FF FF FF, and 4294967296 writes 00 00 00 00.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		//
		// First, add a long value to the buffer.
		//
		buffer.putLong(value);

		//
		// Now, add just the first (lowest-order) four bytes of the buffer (4 bytes) to the output stream. The four
		// highest-order bytes are dropped.
		//
		out.write(buffer.array(), 0, MxConstants.LENGTH_OF_INTEGER_IN_BYTES);
	}

	/**
	 * Writes a Java <code>short</code> unsigned value to the output stream.
	 *
	 * @param value Value to be written.
	 * @throws IOException Thrown in the event of an error writing to the output stream.
	 */
	public void writeUnsignedShort(int value) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.allocate(4);

		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putInt(value);

		// Only the low two bytes are written and nothing is range-checked. For example, 65535
		// writes FF FF and 0x12345 writes 45 23.
		out.write(buffer.array(), 0, MxConstants.LENGTH_OF_SHORT_IN_BYTES);
	}

	/**
	 * Writes an ANSI string to the output stream. A string is written by first writing the unsigned four-byte
	 * length of the string followed by each of the characters which comprise the string.  Byte values are
	 * written <i>least</i> significant byte first.
	 *
	 * If a Unicode character is encountered, only its low-order byte is written. The caller is therefore
	 * responsible for handling any Unicode string values.
	 *
	 * @param s String to write to the output stream.
	 * @throws IOException Thrown if there is a problem writing to the output stream.
	 */
	public void writeString(String s) throws IOException
	{
		// There is one byte per char, so the length prefix counts both characters and bytes. "ab"
		// writes 02 00 00 00 61 62.
		byte[] asciiBytes = new byte[s.length()];

		int stringLength = asciiBytes.length;

		for (int i = 0; i < stringLength; i++)
		{
			asciiBytes[i] = (byte) s.charAt(i);
		}

		// Write the string length.
		writeUnsignedInteger((long) stringLength);

		// Write the string data.
		out.write(asciiBytes);
	}

	/**
	 * Writes a wide (Java UTF-16) string to the MX data stream.  A wide string is written by first writing the
	 * unsigned four-byte length of the string (number of characters in the string) followed by the bytes which
	 * represent the string contents.  Each character within the string is comprised of two bytes and bytes are
	 * written least-significant byte first.
	 *
	 * @param s String to write to the output stream.
	 * @throws IOException Thrown if there is a problem writing to the output stream.
	 */
	public void writeWideString(String s) throws IOException
	{
		int stringLength = s.length();

		// The prefix is the char count, not the byte count. "ab" writes 02 00 00 00 61 00 62 00. A
		// character outside the basic plane counts as two chars.
		writeUnsignedInteger((long) stringLength);

		ByteBuffer buffer = ByteBuffer.allocate(2 * stringLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < stringLength; i++)
		{
			buffer.putChar(s.charAt(i));
		}

		out.write(buffer.array());
	}

	/**
	 * Writes a large integer value to the output stream, assuming that the most significant bit of the big
	 * integer type can accommodate the size of the value (i.e., the bit array does not need to be truncated).
	 *
	 * @param value A native big integer type to be written to the output stream (ostensibly the wrapped stream).
	 * @throws IOException Thrown if an error occurs writing to the stream.
	 */
	public void writeBigInteger(BigInteger value) throws IOException
	{
		// toByteArray is big-endian two's complement with a leading sign byte, so 2^64-1 needs
		// nine bytes. Index 0 of the widened array is that sign byte and is dropped. The other
		// eight bytes are written in reverse, least significant first. For 258, [01 02] widens to
		// seven zeros followed by 01 02, and the output is 02 01 00 00 00 00 00 00.
		byte[] bigByteArray = widenBitArray(value.toByteArray(), MxConstants.BIG_INTEGER_SIZE_IN_BYTES);
		byte[] unsignedBitArray = new byte[MxConstants.LENGTH_OF_LONG_IN_BYTES];

		int destinationIndex = 7;
		for (int i = 1; i < MxConstants.BIG_INTEGER_SIZE_IN_BYTES; i++)
		{
			unsignedBitArray[destinationIndex--] = bigByteArray[i];
		}

		out.write(unsignedBitArray);
	}

	/**
	 * Writes an IPv4 <code>InetAddress</code> to the output stream.  If the address is not IPv4 (32-bit) then an
	 * <code>IllegalArgumentException</code> is thrown.
	 *
	 * @param address IPv4 address to write to the output stream.
	 * @throws IOException Thrown in the event of an error writing to the output stream.
	 * @throws IllegalArgumentException Thrown if the address to be written is not an IPv4 address.
	 */
	public void writeIP4Address(InetAddress address) throws IOException
	{
		byte[] bytes = address.getAddress();

		// getAddress yields 4 bytes for an IPv4 address and 16 for an IPv6 address.
		if (bytes.length != MxConstants.LENGTH_OF_IP4_ADDRESS_IN_BYTES)
		{
			throw (new IllegalArgumentException(NOT_IPV4ADDRESS_ERROR));
		}

		out.write(bytes);
	}

	/**
	 * This method is used to write either an IPv4 or IPv6 address to the data stream.
	 * Unlike the <code>writeIP4Address</code> method, no arg check is done for address length.
	 *
	 * @param address Address to be written to the output stream.
	 * @throws IOException Thrown if an error occurs writing to the output stream.
	 */
	public void writeInetAddress(InetAddress address) throws IOException
	{
		byte[] bytes = address.getAddress();

		// IPv4 output is 6 bytes: the 2-byte tag and the address. IPv6 output is 22 bytes: the
		// tag, 16 address bytes, and a zone that is always zero whatever the address's scope.
		if (bytes.length == MxConstants.LENGTH_OF_IP4_ADDRESS_IN_BYTES)
		{
			writeUnsignedShort(MxConstants.AF_INET);   // Define as an IPv4 address.
			out.write(bytes);
		}
		else
		{
			writeUnsignedShort(MxConstants.AF_INET6);   // Define as an IPv6 address.
			out.write(bytes);
			// For the IPv6 address, a four-byte IP zone must follow producing a 20-byte total.
			writeUnsignedInteger((long) 0);
		}
	}

	/**
	 * Writes an array of bytes to the output stream, including a four-byte preceding length (delivered low
	 * order byte first).
	 *
	 * @param bytes Array of bytes to write to the stream.
	 * @throws IOException Thrown if an error occurs writing to the output stream.
	 */
	public void writeBinaryBlock(byte[] bytes) throws IOException
	{
		// First, write the unsigned four-byte length of the block.
		writeUnsignedInteger((long) bytes.length);

		// Next, write the bytes themselves.
		out.write(bytes);
	}

	/**
	 * Helper method used to widen a bit array if needed (e.g., for two's complement byte arrays
	 * obtained using <code>toByteArray()</code> from one of the Java <code>BigXxxx</code> types).
	 *
	 * @param sourceBitArray  The array to be returned if it is at least X wide.
	 * @param x               The desired minimum array width.
	 * @return The new, widened bit array, or the source array if no widening was needed.
	 */
	static byte[] widenBitArray(byte[] sourceBitArray, int x)
	{
		int sourceBitArrayLength = sourceBitArray.length;

		// The source is right-aligned and the leading bytes stay zero, so [01] widened to 3 gives
		// [00 00 01]. Padding is always 0x00, never a sign byte. An array already at least x long
		// is returned as is, neither copied nor trimmed.
		if (sourceBitArrayLength < x)
		{
			// Need to widen the source bit array.
			byte[] newBitArray = new byte[x];
			int sourceIndex = 0;

			for (int i = (x - sourceBitArrayLength); i < x; i++)
			{
				newBitArray[i] = sourceBitArray[sourceIndex++];
			}

			return (newBitArray);
		}
		else
		{
			return (sourceBitArray);
		}
	}
}
