package com.seltavio.common.io.async.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An <code>OuputStream</code> implementation that puts
 * its data into a <code>ByteBuffer</code>.
 * <br/><br/>
 * This class is <i>not</i> thread-safe.
 */
public class ByteBufferOutputStream extends OutputStream
{
	private ByteBuffer backingBuffer;

	/**
	 * ctor
	 *
	 * @param backingBuffer the buffer receiving the written data
	 */
	public ByteBufferOutputStream(ByteBuffer backingBuffer)
	{
		super();
		attach(backingBuffer);
	}

	/**
	 * Allows a new ByteBuffer to be "attached" to the output stream.
	 */
	public final void attach(ByteBuffer backingBuffer)
	{
		// The position is left as is, so writes continue where the buffer's position stands.
		this.backingBuffer = backingBuffer;
	}

	/* (non-JavaDoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/* (non-JavaDoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// The buffer does not grow; writing past its limit throws BufferOverflowException.
		backingBuffer.put(b, off, len);
	}

	/* (non-JavaDoc)
	* @see java.io.OutputStream#write(int)
	*/
	@Override
	public void write(int b) throws IOException
	{
		// Only the low 8 bits of b are stored.
		backingBuffer.put((byte)b);
	}

	/**
	 * Returns the buffer.
	 */
	public ByteBuffer buffer()
	{
		return backingBuffer;
	}
}
