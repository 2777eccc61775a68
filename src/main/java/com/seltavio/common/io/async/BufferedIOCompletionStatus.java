/*
 * Adds a byte count and a request id to a completion status. Only the success constructor sets the
 * count, so a status built from a Result or an error reports zero bytes.
 */
package com.seltavio.common.io.async;

/**
 * Operation Completion Status for buffered I/O operations.
 */
public class BufferedIOCompletionStatus extends IOCompletionStatus {

	private int totalBytesTransferred = 0;
	private final long requestId;

	public BufferedIOCompletionStatus(AsynchronousIOChannel channel, int totalBytesTransferred, long id) {
		super(channel, Result.SUCCESS);
		this.totalBytesTransferred = totalBytesTransferred;
		this.requestId = id;
	}

	/**
	 * The given result is stored unchanged, so it may be TIMEOUT or CHANNEL_CLOSED as well as
	 * FAILURE.
	 */
	public BufferedIOCompletionStatus(AsynchronousIOChannel channel, Result result, long id) {
		super(channel, result);
		this.requestId = id;
	}

	public BufferedIOCompletionStatus(AsynchronousIOChannel channel, Throwable error, long id) {
		super(channel, error);
		this.requestId = id;
	}

	public int bytesTransferred() {
		return totalBytesTransferred;
	}

	public long requestId() {
		return requestId;
	}
}
