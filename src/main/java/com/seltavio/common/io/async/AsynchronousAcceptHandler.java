/*
 * Callback that receives the completion status of an accept.
 */
package com.seltavio.common.io.async;

public interface AsynchronousAcceptHandler {

	void acceptCompleted(AcceptCompletionStatus status);
}
