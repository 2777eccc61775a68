/*
 * Carries one outgoing connect through the NIO dispatcher. The constructor optionally binds, then
 * starts the connect at once. If the connect completes immediately, the request reports itself
 * ready for immediate dispatch with a SUCCESS status already set; otherwise the dispatcher waits
 * for OP_CONNECT and performIO finishes the connect. run passes the recorded status to
 * postConnect.
 */
package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.io.async.impl.AbstractAsyncIOChannel;
import com.seltavio.common.io.async.impl.AbstractConnectRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NioConnectRequest extends AbstractConnectRequest
 implements NioRequest {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(NioConnectRequest.class);

    private IOCompletionStatus completionStatus;
    private final NioEventDispatcher dispatcher;
	/**
	 * True only when connect completed inside the constructor. It decides
	 * isReadyForImmediateNotificationDispatch.
	 */
	private final boolean connectSucceeded;

    public NioConnectRequest(NioEventDispatcher dispatcher,
                             AbstractAsyncIOChannel channel,
                             SocketAddress localAddress,
                             InetSocketAddress remoteAddress,
                             AsynchronousIOHandler handler) throws IOException
    {
        super(channel, remoteAddress, handler);

        this.dispatcher = dispatcher;

        final NioChannel nioChannel = (NioChannel)channel;

        if (localAddress != null)
        {
        	LOGGER.trace("NioConnectRequest(): Binding to address: " + localAddress);
        	nioChannel.bind(localAddress);
        }

        // On a non-blocking channel, connect usually returns false and the connection completes
        // later through finishConnect in performIO. An IOException here propagates out of the
        // constructor.
        connectSucceeded = nioChannel.socketChannel().connect(remoteAddress);
        if (connectSucceeded) {
        	completionStatus = new IOCompletionStatus(channel(), IOCompletionStatus.Result.SUCCESS);
        }
    }


    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractIORequest#submit()
     */
    public void submit()
    {
        dispatcher.submitRequest(this);
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#operationBitmask()
     */
    public int operationBitmask()
    {
        return SelectionKey.OP_CONNECT;
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#selectableChannel()
     */
    public SocketChannel selectableChannel()
    {
        return ((NioChannel)channel()).socketChannel();
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#isReadyForImmediateNotificationDispatch()
     */
    public boolean isReadyForImmediateNotificationDispatch()
    {
    	// NOTE: If connect not supposedly already successful, do as if connect not launched
    	//       so the normal process is executed
    	return connectSucceeded;
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#performIO()
     */
    public boolean performIO()
    {
        try {
        	// If finishConnect returns false, meaning the connect is still pending, it is recorded
        	// as FAILURE rather than waited on again.
        	boolean connectFinished = ((NioChannel)channel()).socketChannel().finishConnect();

            IOCompletionStatus.Result result = connectFinished ? IOCompletionStatus.Result.SUCCESS :
                                                                 IOCompletionStatus.Result.FAILURE;
            completionStatus = new IOCompletionStatus(channel(), result);

        } catch (Exception e) {
            // Any exception, such as a refused connection, is stored in the status instead of
            // thrown, and performIO still returns true.
            completionStatus = new IOCompletionStatus(channel(), e);
        }

        return true;
    }

    public void run()
    {
        // completionStatus is null if neither the immediate connect nor performIO has set it.
        postConnect(completionStatus);
    }

}
