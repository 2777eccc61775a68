/*
 * Wraps a SocketChannel as an asynchronous I/O channel whose reads, writes and connects become NIO
 * request objects handed to the event dispatcher. Socket send and receive buffer sizes come from
 * system properties read once in a static block, and initialize applies them to each socket; both
 * constructors call it. The send size defaults to one more than the pool buffer size, so the
 * delayed-ACK warning stays quiet unless a lower value is configured. Local and remote addresses
 * are only available after cacheLocalAndRemoteAddresses has been called.
 */
package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.impl.AbstractAsyncIOChannel;
import com.seltavio.common.io.async.impl.AbstractIORequest;
import com.seltavio.common.io.async.impl.AbstractReadRequest;
import com.seltavio.common.io.async.impl.BufferPool;
import com.seltavio.common.util.DiagnosticUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NioChannel extends AbstractAsyncIOChannel  {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(NioChannel.class);

    /** Key used to retrieve the default send buffer size from system properties */
    private static final String SEND_BUFFER_SIZE_KEY = "DMZSendBufferSize";
    /** Key used to retrieve the default recv buffer size from system properties */
    private static final String RECV_BUFFER_SIZE_KEY = "DMZRecvBufferSize";

    /** The default outgoing buffer size retrieved from system properties */
    private static int defaultSendBufferSize = 1 + BufferPool.getDefaultBufferSize();
    /** The default incoming buffer size retrieved from system properties */
    private static int defaultRecvBufferSize = BufferPool.getDefaultBufferSize();

    // Used to ensure warning about low socket buffer size is only logged once
    private static boolean tcpAckWarningIssued = false;

    /**
     * Each property is parsed independently. A missing value keeps the default, and an unparsable
     * one is logged and also keeps the default. Calling BufferPool.getDefaultBufferSize in the
     * field initializers runs BufferPool's own static setup first, so the pool size property is
     * already applied here.
     */
    static
    {
        String key = SEND_BUFFER_SIZE_KEY;
        String val = System.getProperty(key);
        if (val != null) {
            try {
                defaultSendBufferSize = Integer.valueOf(val);
            } catch (NumberFormatException e) {
                LOGGER.error("Failed to parse value \"" + val + "\" for system property \"" +
                             key + "\"");
            }
        }

        key = RECV_BUFFER_SIZE_KEY;
        val = System.getProperty(key);
        if (val != null) {
            try {
                defaultRecvBufferSize = Integer.valueOf(val);
            } catch (NumberFormatException e) {
                LOGGER.error("Failed to parse value \"" + val + "\" for system property \"" +
                             key + "\"");
            }
        }

        LOGGER.info("Default send buffer size: " + defaultSendBufferSize);
        LOGGER.info("Default receive buffer size: " + defaultRecvBufferSize);

        // With no properties set, the send default is 65536 against a pool size of 65535, so this
        // class-level warning is skipped. Setting DMZSendBufferSize to 65535 or less triggers it.
        if (defaultSendBufferSize <= BufferPool.getDefaultBufferSize()) {
            LOGGER.warn("Warning: Default socket send buffer size may be susceptible to delayed " +
                        "TCP ACK performance issues. (Default Send Buffer Size: " + defaultSendBufferSize +
                        ", Default internal Buffer Size: " + BufferPool.getDefaultBufferSize());
        }
    }

    /** The socket channel */
    private final SocketChannel channel;

    /** Event deispatcher for this channel */
    private final NioEventDispatcher dispatcher;

    // Cached local and remote addresses of the socket
    private InetSocketAddress localAddr;
    private InetSocketAddress remoteAddr;

    /**
     * ctor
     *
     * @param channel
     */
    NioChannel(NioEventDispatcher dispatcher, SocketChannel channel) throws IOException {
        super();

        this.dispatcher = dispatcher;

        // The channel is used as given. Unlike the other constructor, this one does not switch it
        // to non-blocking mode.
        this.channel = channel ;
        initialize();
    }

    /**
     * ctor, opens a socket channel.
     *
     */
    NioChannel(NioEventDispatcher dispatcher) throws IOException {
        super();

        this.dispatcher = dispatcher;

        this.channel = SocketChannel.open();
        try
        {
            channel.configureBlocking(false);
            initialize();
        }
        catch (IOException ioe)
        {
            // Closes the socket just opened before rethrowing, because the object is never
            // returned and nothing else holds the channel. This also covers a SocketException
            // thrown by initialize.
            channel.close();
            throw ioe;
        }
    }

    /**
     * Returns the underlying socket channel
     */
    SocketChannel socketChannel()
    {
        return channel;
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#closeChannel()
     */
	protected void closeChannel() throws IOException {
        // The close itself is left to the dispatcher's scheduleClose. This method only hands over
        // the channel while holding its monitor.
        synchronized (channel)
        {
            dispatcher.scheduleClose(channel);
        }
    }

    /* (non-JavaDoc)
     * @see com.seltavio.common.io.async.AsynchronousChannel#isOpen()
     */
	public boolean isOpen()
	{
	    return channel.isOpen();
	}

    /**
     * Returns the cached local address.
     */
	public InetSocketAddress localAddress() {
		// Null until cacheLocalAndRemoteAddresses has run. The same holds for remoteAddress, which
		// the request tracking logs below also print.
		return localAddr;
	}

	/**
     * Returns the cached remote address.
     */
	public InetSocketAddress remoteAddress() {
		return remoteAddr;
	}

	/**
	 * Binds the socket to the given local address.
	 */
	public void bind(SocketAddress address) throws IOException {
		LOGGER.trace("NioChannel.bind(): Binding to: " + address);
		// Address reuse has to be enabled before bind to take effect for this socket.
		channel.socket().setReuseAddress(true);
		channel.socket().bind(address);
	}

	/* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#performRead(com.seltavio.common.io.async.AsynchronousIOHandler)
     */
    protected void performRead(AsynchronousIOHandler handler) {
        submitReadRequest(new NioReadRequest(dispatcher, this, handler));
    }

	/* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#performRead(com.seltavio.common.io.async.AsynchronousIOHandler, int)
     */
    protected void performRead(AsynchronousIOHandler handler, int minimumDataSizeRequired) {
        submitReadRequest(new NioReadRequest(dispatcher, this, handler, minimumDataSizeRequired));
    }

	/* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#performRead(com.seltavio.common.io.async.AsynchronousIOHandler, java.nio.ByteBuffer)
     */
    protected void performRead(AsynchronousIOHandler handler, ByteBuffer buffer) {
        submitReadRequest(new NioReadRequest(dispatcher, this, handler, buffer));
    }

	/* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#performRead(com.seltavio.common.io.async.AsynchronousIOHandler, java.nio.ByteBuffer, int)
     */
    protected void performRead(AsynchronousIOHandler handler, ByteBuffer buffer, int minimumDataSizeRequired) {
        // The request constructor takes the minimum size before the buffer, the reverse of this
        // method's parameter order.
        submitReadRequest(new NioReadRequest(dispatcher, this, handler, minimumDataSizeRequired, buffer));
    }

	/* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#performWrite(com.seltavio.common.io.async.AsynchronousIOHandler, java.nio.ByteBuffer)
     */
    protected void performWrite(AsynchronousIOHandler handler, ByteBuffer buffer) {
        AbstractIORequest request = new NioWriteRequest(dispatcher, this, handler, buffer);
        if (isRequestTrackingEnabled())
        {
            // Logged before submit, so the dump shows the bytes queued for writing. The limit is
            // reported as the size, and the dump is only built when tracking is on.
            LOGGER.info("Write request #" + request.requestId() + " submitted on behalf of requestor " +
                        request.requestor() + "; address = " + remoteAddress() + ", buffer size = " +
                        buffer.limit() + " contents = " + DiagnosticUtilities.dumpBuffer(buffer));
        }
        request.submit();
    }

    /* (non-JavaDoc)
     * @see com.seltavio.common.io.async.impl.AbstractAsyncIOChannel#performConnect(java.net.SocketAddress, java.net.InetSocketAddress, com.seltavio.common.io.async.AsynchronousIOHandler)
     */
    protected void performConnect(SocketAddress localAddress,
                                  InetSocketAddress remoteAddress,
                                  AsynchronousIOHandler handler) throws IOException
    {
        // The request constructor starts the connect, binding first when localAddress is non-null.
        // An IOException from either step surfaces here before anything is submitted.
        new NioConnectRequest(dispatcher, this, localAddress, remoteAddress, handler).submit();
    }

	/**
	 * Caches the local and remote addresses of the underlying socket.
	 */
	public void cacheLocalAndRemoteAddresses() {
		// Both values are read from the socket at the moment of the call. Before the socket is
		// connected, the remote address comes back null.
		localAddr = (InetSocketAddress)channel.socket().getLocalSocketAddress();
		remoteAddr = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("NioChannel.cacheLocalAndRemoteAddresses(): localAddr: " + localAddr);
			LOGGER.trace("NioChannel.cacheLocalAndRemoteAddresses(): remoteAddr: " + remoteAddr);
		}
	}

	/**
     * Sets the appropriate info on the request and submits it.
     */
    protected void submitReadRequest(AbstractReadRequest request)
    {
        if (isRequestTrackingEnabled())
        {
            // getBuffer and its capacity are only touched when tracking is enabled.
            LOGGER.info("Read request #" + request.requestId() + " submitted on behalf of requestor " +
                        request.requestor() + "; address = " + remoteAddress() +
                        ", minimumDataSizeRequired = " + request.minimumDataSizeRequired() +
                        ", buffer size = " + request.getBuffer().capacity());
        }
        request.submit();
    }

    /**
     * Applies the configured buffer sizes to this socket and reads them back. Any SocketException
     * is logged with the requested sizes and rethrown to the constructor.
     */
    private void initialize() throws SocketException
    {
        try {
			// Records the operating system's sizes before they are overwritten, only when debug
			// logging is on.
			if (LOGGER.isDebugEnabled()) {
				int sendBufferSize = channel.socket().getSendBufferSize();
				int receiveBufferSize = channel.socket().getReceiveBufferSize();
				LOGGER.debug("Initial socket send buffer size: " + sendBufferSize);
				LOGGER.debug("Initial socket recv buffer size: " + receiveBufferSize);
			}

        channel.socket().setSendBufferSize(defaultSendBufferSize);
        channel.socket().setReceiveBufferSize(defaultRecvBufferSize);

        // The requested sizes are only a hint, so the actual values are read back and used for the
        // warning below.
        int sendBufferSize = channel.socket().getSendBufferSize();
        int receiveBufferSize = channel.socket().getReceiveBufferSize();

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Socket send buffer size: " + sendBufferSize);
            LOGGER.debug("Socket recv buffer size: " + receiveBufferSize);
        }

        // Unlike the class-level check, this one compares the size the socket really got. Because
        // the flag is static, only the first such socket across all channels is reported.
        if (!tcpAckWarningIssued && sendBufferSize <= BufferPool.getDefaultBufferSize())
        {
            tcpAckWarningIssued = true;

            LOGGER.warn("Warning: Socket send buffer size may be susceptible to delayed " +
                        "TCP ACK performance issues. (Send Buffer Size: " + sendBufferSize +
                        ", Default internal Buffer Size: " + BufferPool.getDefaultBufferSize());
        }

        } catch (SocketException e) {
            LOGGER.error("Received socket error attempting to set send/recv buffer sizes : sendBufferSize = " +
                defaultSendBufferSize + "; recvBufferSize = " + defaultRecvBufferSize, e);
            throw e;
        }

    }

}
