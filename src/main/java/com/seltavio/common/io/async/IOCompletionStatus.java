/*
 * Immutable outcome of an asynchronous operation: its Result, any error, and the channel it ran
 * on.
 */
package com.seltavio.common.io.async;

public class IOCompletionStatus {

	public enum Result { SUCCESS, FAILURE, TIMEOUT, CHANNEL_CLOSED }

	private final Throwable exception;
	private final Result requestResult;
	private final AsynchronousIOChannel asyncChannel;

	/**
	 * The error is left null even when the result is not SUCCESS.
	 */
	public IOCompletionStatus(AsynchronousIOChannel channel, Result result) {
		asyncChannel = channel;
		requestResult = result;
		exception = null;
	}

	/**
	 * Used where no channel exists, such as a failed accept, so channel() returns null.
	 */
	public IOCompletionStatus(Exception error) {
		requestResult = Result.FAILURE;
		exception = error;
		asyncChannel = null;
	}

	public IOCompletionStatus(AsynchronousIOChannel channel, Throwable error) {
		requestResult = Result.FAILURE;
		this.exception = error;
		this.asyncChannel = channel;
	}

	public Result result() {
		return requestResult;
	}

	public Throwable getError() {
		return exception;
	}

	public AsynchronousIOChannel channel() {
		return asyncChannel;
	}
}
