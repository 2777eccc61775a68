/*
 * Lets a handler override only the callbacks it needs, because every completion callback here does
 * nothing.
 */
package com.seltavio.common.io.async;

public abstract class AsynchronousHandlerAdapter implements AsynchronousIOHandler {

	@Override
	public void connectCompleted(IOCompletionStatus status) {
	}

	@Override
	public void readCompleted(ReadCompletionStatus status) {
	}

	@Override
	public void writeCompleted(BufferedIOCompletionStatus status) {
	}

}
