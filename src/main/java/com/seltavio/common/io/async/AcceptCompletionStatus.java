/*
 * Holds the result of an accept together with the server channel it came from. On success it also
 * holds the accepted client channel; on failure it holds the error and no channel.
 */
package com.seltavio.common.io.async;

public class AcceptCompletionStatus extends IOCompletionStatus {

	private final AsynchronousServerChannel serverChan;

	public AcceptCompletionStatus(AsynchronousServerChannel svrChan,
			AsynchronousIOChannel clientChannel) {
		super(clientChannel, Result.SUCCESS);
		serverChan = svrChan;
	}

	public AcceptCompletionStatus(AsynchronousServerChannel svrChan, Exception error) {
		super(error);
		serverChan = svrChan;
	}

	public AsynchronousServerChannel serverChannel() {
		return serverChan;
	}

}
