/*
 * Status of a finished read. The handler can use it to ask for another read and to take the read
 * buffer. requestMoreData sets a flag and an optional minimum byte count, which are read back
 * through isAdditionalReadRequested and minimumDataSizeRequired.
 */
package com.seltavio.common.io.async;

import com.seltavio.common.io.async.impl.ByteBufferInputStream;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ReadCompletionStatus extends BufferedIOCompletionStatus {

	private int bytesRequired;
	private boolean additionalReadRequested;
	private InputStream inStream;
	private ByteBuffer readBuffer;
	private boolean bufferIsDetached;

	public ReadCompletionStatus(AsynchronousIOChannel channel, int totalBytesRead, ByteBuffer readBuffer, long id) {
		super(channel, totalBytesRead, id);
		this.readBuffer = readBuffer;
	}

	public ReadCompletionStatus(AsynchronousIOChannel channel, Result result, long id) {
		super(channel, result, id);
	}

	public ReadCompletionStatus(AsynchronousIOChannel channel, Throwable error, long id) {
		super(channel, error, id);
	}

	public void requestMoreData() {
		additionalReadRequested = true;
		// This clears any minimum set by an earlier call, so the last call wins.
		bytesRequired = 0;
	}

	public void requestMoreData(int minimumDataSizeRequired) {
		bytesRequired = minimumDataSizeRequired;
		additionalReadRequested = true;
	}

	public boolean isAdditionalReadRequested() {
		return additionalReadRequested;
	}

	public int minimumDataSizeRequired() {
		return bytesRequired;
	}

	/**
	 * The stream is created on first use and then reused, so repeated calls share one read
	 * position.
	 */
	public InputStream inputStream() {
		if (inStream == null) {
			inStream = new ByteBufferInputStream(buffer());
		}
		return inStream;
	}

	public ByteBuffer buffer() {
		return readBuffer;
	}

	public ByteBuffer detachBuffer() {
		// Only the first call rewinds the buffer to zero; later calls return it as it is. A status
		// built without a buffer returns null.
		if (!bufferIsDetached && readBuffer != null) {
			bufferIsDetached = true;
			readBuffer.position(0);
		}
		return readBuffer;
	}

	public boolean isBufferDetached() {
		return bufferIsDetached;
	}
}
