package com.seltavio.common.io.async.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An <code>InputStream</code> implementation that gets its
 * data from a <code>ByteBuffer</code>.
 * <br/><br/>
 * This class is <i>not</i> thread-safe.
 */
public class ByteBufferInputStream extends InputStream {

    private static final int LOW_ORDER_BYTE_MASK = 0x000000FF;

    private ByteBuffer backingBuffer;
    private int markPosition = -1;

	/**
	 * Constructor.
	 */
	public ByteBufferInputStream(ByteBuffer backingBuffer) {
		super();

		attach(backingBuffer);
	}

	/**
	 * Allows a new ByteBuffer to be "attached" to the input stream.
	 */
	public final void attach(ByteBuffer backingBuffer) {
		this.backingBuffer = backingBuffer;
		// Rewinds to 0 but keeps the limit, so reads cover bytes 0 to limit.
		this.backingBuffer.position(0);
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() {
		return backingBuffer.remaining();
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readAheadLimit) {
		// readAheadLimit is ignored; the mark stays usable until mark() is called again.
		markPosition = backingBuffer.position();
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
        // The mask returns byte 0xFF as 255, not -1, which callers would take as end of stream.
        return available() > 0 ? backingBuffer.get() & LOW_ORDER_BYTE_MASK : -1;
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// count is the smaller of len and what remains. Example: len 10 with 4 remaining reads 4.
		int count = len <= available() ? len : available();
		if (count > 0) {
			backingBuffer.get(b, off, count);
		}
		return count > 0 ? count : -1;
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		// reset() before any mark() fails instead of jumping to position -1.
		if (markPosition < 0) {
			throw new IOException("Resetting to invalid mark.");
		}
		backingBuffer.position(markPosition);
	}

	/* (non-JavaDoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException {
		// For non-negative n, skipped is at most remaining(), so the int cast cannot overflow.
		long skipped = backingBuffer.remaining() >= n ? n : backingBuffer.remaining();
		backingBuffer.position((int)(backingBuffer.position() + skipped));
		return skipped;
	}
}
