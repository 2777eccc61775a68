/*
 * Callbacks for completed reads, writes and connects on a channel.
 */
package com.seltavio.common.io.async;

public interface AsynchronousIOHandler {

	void readCompleted(ReadCompletionStatus status);

	void writeCompleted(BufferedIOCompletionStatus status);

	void connectCompleted(IOCompletionStatus status);
}
