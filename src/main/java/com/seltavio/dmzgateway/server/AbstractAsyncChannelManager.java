package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousAcceptHandler;
import com.seltavio.common.io.async.AsynchronousHandlerAdapter;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousOutputSink;
import com.seltavio.common.io.async.BufferedIOCompletionStatus;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.io.async.ReadCompletionStatus;
import com.seltavio.common.mx.DefaultMessageHandler;
import com.seltavio.common.mx.Message;
import com.seltavio.common.util.DiagnosticUtilities;
import com.seltavio.dmzgateway.server.mx.MxProtocolHandlerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Base class for handling channels.
 * <p>
 * Protocol routing support has been added in support of protocol multiplexing.
 * Forwarding of messages is supported as well. If message forwarding is set
 * the data will not be sent to the local readhandler.
 */
public abstract class AbstractAsyncChannelManager extends AsynchronousHandlerAdapter implements
        AsynchronousAcceptHandler,
        ForwardingManagerTracker<ReadCompletionStatus> {
    /**
     * Initial per-read limit on MX messages, used only when the MX factory is first created;
     * setMaxMessagesToProcess() can raise it afterwards.
     */
    private static final int MAX_MX_MESSAGES_TO_PROCESS_DEFAULT = 1;

    private ProtocolRouter<ReadCompletionStatus> protocolRouter;

    private MxProtocolHandlerFactory<ReadCompletionStatus> mxProtocolHandlerFactory;

    // Map client read completion status instances to AbstractClientChannelManager instances to support protocol forwarding
    private final Map<Long, AbstractAsyncChannelManager> forwardingManagerMap = new HashMap<Long, AbstractAsyncChannelManager>();

    // Explicitly set to this but subclasses can override by calling
    // disableProtocolRouting()
    private AsynchronousHandlerAdapter readHandler = this;

    private AsynchronousHandlerAdapter mxMessageParsingReadHandler;
    private AsynchronousHandlerAdapter commandOrMessageWriteHandler;

    /**
     * no-arg constructor
     */
    protected AbstractAsyncChannelManager() {
        // NOP
    }

    public void acceptCompleted(final AcceptCompletionStatus status) {
        // This is a no op method. No one must override it withour knowing why...
    }

    /**
     * Sends a message over the given channel.
     * 
     */
    protected void sendMessage(final AsynchronousIOChannel channel, final Message message) {
        try {
            // The sink is sized from message.size() before serialization, so size() must match
            // what writeTo() produces. Any failure in this method is only logged and is never
            // passed to the caller.
            final AsynchronousOutputSink sink = channel.reserveOutputSink(message.size());

            message.writeTo(sink);

            // Routing the completion through the command handler marks the write as
            // COMMANDORMESSAGEDATA, so broker statistics do not count it as relayed data.
            initiateCommandOrMessageWrite(channel, sink);

            logDebug("Sent message " + message);
        } catch (Exception e) {
            logError("Error occurred attempting to send message " + message, e);
        }
    }

    /**
     * Disables protocol routing. Protocol routing is provides functionality to
     * demultiplex input streams containing data from multiple protocols. Disabling protocol routing results in all
     * incoming data being processed through the default "read success" handler. Before protocol routing can be
     * disabled, message processing must (obviously) be disabled.
     */
    protected void disableProtocolRouting() {
        // Puts reads back on this instance's readCompleted(), which bypasses the router and hands
        // successful reads straight to readSucceeded().
        readHandler = this;
    }

    protected void initiateRead(final AsynchronousIOChannel channel) {
        // Uses whichever handler is current when the read is posted, so a switch made by
        // registerMessage() affects only reads posted after it.
        channel.initiateRead(readHandler);
    }

    protected void initiateRead(final AsynchronousIOChannel channel, final int length) {
        channel.initiateRead(readHandler, length);
    }

    protected void initiateCommandOrMessageWrite(final AsynchronousIOChannel channel, final AsynchronousOutputSink sink) {
        channel.initiateWrite(getCommandOrMessageWriteHandler(), sink);
    }

    protected void initiateCommandOrMessageWrite(final AsynchronousIOChannel channel, final ByteBuffer buffer) {
        channel.initiateWrite(getCommandOrMessageWriteHandler(), buffer);
    }

    /**
     * Returns this instance's Logger instance. This method must be implemented by subclasses in order to provide for
     * category-specific logging.
     */
    protected abstract Logger getLogger();

    /**
     * Logs a WARNING-level message using the Logger instance returned by {@link #getLogger()}.
     */
    protected void logWarn(final String message) {
        getLogger().warn(message);
    }

    /**
     * Logs an INFO-level message using the Logger instance returned by {@link #getLogger()}.
     */
    protected void logInfo(final String message) {
        getLogger().info(message);
    }

    /**
     * Logs an ERROR-level message using the Logger instance returned by {@link #getLogger()}.
     */
    protected void logError(final String message, final Throwable cause) {
        getLogger().error(message, cause);
    }

    /**
     * Logs an ERROR-level message using the Logger instance returned by {@link #getLogger()}.
     */
    protected void logError(final String message) {
        getLogger().error(message);
    }

    /**
     * Logs a DEBUG-level message using the Logger instance returned by {@link #getLogger()}.
     */
    protected void logDebug(final String message) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(message);
        }
    }

    /**
     * Logs a TRACE-level message using the Logger instance returned by {@link #getLogger()}.
     */
    protected void logTrace(final String message) {
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(message);
        }
    }

    /**
     * Registers the given message type for demarshalling support.
     */
    protected void registerMessage(final Class<? extends Message> messageClass) {
        // Calling the getter also creates the MX factory and registers it with the router, so this
        // call is what sets up the router for MX parsing.
        getMxProtocolHandlerFactory().registerMessage(messageClass);
        // Once we've registered the first message, note that we now
        // assume any subsequent incoming data is MX based.
        readHandler = getMxMessageParsingReadHandler();
    }

    /**
     * Adds the given instance to the list of protocol handlers managed by this instance. Protocol handler
     * factories are responsible for managing the routing logic used by this instance in order to demultiplex incoming
     * traffic across multiple protocol consumers.
     */
    protected void registerProtocolHandlerFactory(final ProtocolHandlerFactory<ReadCompletionStatus> factory) {
        getProtocolRouter().registerHandlerFactory(factory);
    }

    /**
     * Sets the maximum number of MX messages processed by the MX protocol handler factory.
     */
    protected void setMaxMessagesToProcess(final int maxMessages) {
        getMxProtocolHandlerFactory().setMaxMessagesToProcess(maxMessages);
    }

    /**
     * Entries are keyed by requestId; a second call for the same id replaces the earlier manager.
     * Every access holds the map's lock.
     */
    public void setForwardingManager(final ReadCompletionStatus status, final AbstractAsyncChannelManager manager) {
        synchronized (forwardingManagerMap) {
            forwardingManagerMap.put(status.requestId(), manager);
        }
    }

    public AbstractAsyncChannelManager getForwardingManager(final ReadCompletionStatus status) {
        synchronized (forwardingManagerMap) {
            return forwardingManagerMap.get(status.requestId());
        }
    }

    public void clearForwardingManager(final ReadCompletionStatus status) {
        synchronized (forwardingManagerMap) {
            forwardingManagerMap.remove(status.requestId());
        }
    }

    /**
     * Default write completion handling; the data written is treated as plain data.
     */
    public void writeCompleted(final BufferedIOCompletionStatus status) {
        invokeWriteHandler(status, TypeOfDataWritten.PLAINDATA);
    }

    public void readCompleted(final ReadCompletionStatus status) {
        // The forwarding entry is removed after readSucceeded() returns, so a forwarding manager
        // lasts for one read completion only.
        if (status.result() == IOCompletionStatus.Result.SUCCESS) {
            readSucceeded(status);
            clearForwardingManager(status);
        } else if (status.result() == IOCompletionStatus.Result.CHANNEL_CLOSED) {
            channelClosed(status.channel());
        } else if (!((status.getError() instanceof AsynchronousCloseException) || (status.getError() instanceof ClosedChannelException))) {
            // we are ignoring generic ClosedChannelExceptions and AsynchronousCloseExceptions;
            // because they are generally caused due to the fact that channel was
            // already closed (in channelClosed(...)) and that the normal thread is
            // now resuming in handling error. It would be good to review it at some
            // point of time but for time being lets keep it ugly.
            readErrorOccurred(status.channel(), status.getError());
        }
    }

    private void invokeWriteHandler(final BufferedIOCompletionStatus status, final TypeOfDataWritten dataWritten) {
        // Every result other than SUCCESS is treated as a write error, and the channel is closed.
        if (status.result() == IOCompletionStatus.Result.SUCCESS) {
            writeSucceeded(dataWritten, status.channel(), status.bytesTransferred());
        } else {
            writeErrorOccurred(status.channel(), status.getError());
        }
    }

    /**
     * Default message handler.
     */
    @DefaultMessageHandler
    public void defaultMessageHandler(final AsynchronousIOChannel channel, final Message message) {
        logError("Unknown message received : " + message);
    }

    /**
     * Returns this instance's MX protocol handler factory, creating it and registering it with the protocol router if
     * necessary.
     */
    protected MxProtocolHandlerFactory<ReadCompletionStatus> getMxProtocolHandlerFactory() {
        // Created lazily with the default limit. The converter lets read completions act as MX
        // message sources, and this instance is registered to receive the decoded messages.
        if (mxProtocolHandlerFactory == null) {
            mxProtocolHandlerFactory = new MxProtocolHandlerFactory<ReadCompletionStatus>(ReadCompletionStatus.class,
                    MAX_MX_MESSAGES_TO_PROCESS_DEFAULT);
            mxProtocolHandlerFactory.registerSourceConverter(new ReadCompletionStatusMessageSourceConverter());
            mxProtocolHandlerFactory.registerRecipient(this);
            // Registers with whatever getProtocolRouter() returns, so an override that shares a
            // router also shares this factory.
            getProtocolRouter().registerHandlerFactory(mxProtocolHandlerFactory);
        }
        return mxProtocolHandlerFactory;
    }

    /**
     * Returns this instance's ProtocolRouter instance, creating it if necessary. This method may be overridden by
     * subclasses in order to return an instance used by other protocol consumers.
     * <p>
     * This method is useful if you want to implement any type of protocol multiplexing.
     * 
     */
    protected ProtocolRouter<ReadCompletionStatus> getProtocolRouter() {
        // Lazily created without locking.
        if (protocolRouter == null) {
            protocolRouter = new ProtocolRouter<ReadCompletionStatus>();
        }
        return protocolRouter;
    }

    /**
     * This base version treats data as unexpected: it logs a buffer dump with a stack trace and
     * closes the channel. Subclasses that relay data override it.
     */
    protected void readSucceeded(final ReadCompletionStatus status) {
        // We probably should not get here.
        final ByteBuffer buffer = status.buffer();
        final InetSocketAddress address = status.channel().remoteAddress();
        final String remoteAddress = address.getAddress().getHostAddress() + ":" + address.getPort();
        logError("readSucceeded invoked on AbstractAsyncChannelManager"
                + " for remote address " + remoteAddress
                + " : bytes read = " + status.bytesTransferred()
                + "; bytes remaining = " + buffer.remaining()
                + "; buffer = " + System.getProperty("line.separator") + DiagnosticUtilities.dumpBuffer(buffer), new Exception("Logging State"));
        // There are times when we might post a read but given we have stopped listening on the port,
        // we might mistakenly receive some data. In this case we will close the channel.
        closeChannel(status.channel());
    }

    /**
     * Only logs. Nothing here posts a new read after a write.
     */
    protected void writeSucceeded(final TypeOfDataWritten dataWritten, final AsynchronousIOChannel channel, final int bytesWritten) {
        if (getLogger().isTraceEnabled()) {
            logTrace("writeSucceeded invoked for address " + channel.localAddress() + " : bytes written = " + bytesWritten);
        }
    }

    protected abstract void channelClosed(AsynchronousIOChannel channel);

    protected void readErrorOccurred(final AsynchronousIOChannel channel, final Throwable throwable) {
        logWarn("Read failure occurred on connection at address " + channel.localAddress() + " : " + throwable);
        closeChannel(channel);
    }

    protected void writeErrorOccurred(final AsynchronousIOChannel channel, final Throwable throwable) {
        logWarn("Write failure occurred on connection at address " + channel.localAddress() + " : " + throwable);
        closeChannel(channel);
    }

    /**
     * Returns the AsynchronousHandlerAdapter subclass instance used to process messages incoming to traffic. By default
     * this instance returns a MX message fragment processing instance.
     */
    protected AsynchronousHandlerAdapter getMxMessageParsingReadHandler() {
        // One handler instance is shared by every channel this manager reads from.
        if (mxMessageParsingReadHandler == null) {
            mxMessageParsingReadHandler = new MxProcessingEnabledReadCompletionHandler();
        }
        return mxMessageParsingReadHandler;
    }

    protected AsynchronousHandlerAdapter getCommandOrMessageWriteHandler() {
        if (commandOrMessageWriteHandler == null) {
            commandOrMessageWriteHandler = new CommandOrMessageWriteCompletionHandler();
        }
        return commandOrMessageWriteHandler;
    }

    protected void closeChannel(final AsynchronousIOChannel channel) {
        try {
            // A null channel is ignored, so callers may close channels that were never set.
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ioe) {
            final InetSocketAddress address = channel.localAddress();
            logError("Error occurred while closing channel (" + address.getAddress().getHostAddress() + ":"
                    + address.getPort() + ")", ioe);
        }
    }

    /**
     * Used to indicate the kind of data that has been written: plain data, or command or message data written through
     * the command or message write handler.
     */
    protected static enum TypeOfDataWritten {
        PLAINDATA, COMMANDORMESSAGEDATA
    }

    /**
     * Tags completions as command or message data so writeSucceeded() can tell them apart from
     * relayed plain data.
     */
    private class CommandOrMessageWriteCompletionHandler extends AsynchronousHandlerAdapter {
        public void writeCompleted(final BufferedIOCompletionStatus status) {
            invokeWriteHandler(status, TypeOfDataWritten.COMMANDORMESSAGEDATA);
        }
    }

    /**
     * Unlike the outer readCompleted(), this sends every non-success, non-closed result to
     * readErrorOccurred(), including closed-channel exceptions.
     */
    private class MxProcessingEnabledReadCompletionHandler extends AsynchronousHandlerAdapter {
        @Override
        public void readCompleted(final ReadCompletionStatus status) {
            if (getLogger().isTraceEnabled()) {
                logTrace("readCompleted : result = " + status.result() + "; bytesTransferred = "
                        + status.bytesTransferred() + "; buffer = " + System.getProperty("line.separator")
                        + DiagnosticUtilities.dumpBuffer(status.buffer()));
            }

            if (status.result() == IOCompletionStatus.Result.SUCCESS) {
                processReadBuffer(status);
                clearForwardingManager(status);
            } else if (status.result() == IOCompletionStatus.Result.CHANNEL_CLOSED) {
                channelClosed(status.channel());
            } else {
                readErrorOccurred(status.channel(), status.getError());
            }
        }

        protected void processReadBuffer(final ReadCompletionStatus status) {
            try {
                final ProtocolRoutingResult result = getProtocolRouter().process(status, status.inputStream(),
                        AbstractAsyncChannelManager.this);
                if (getLogger().isTraceEnabled()) {
                    logTrace("Channel Manager: " + AbstractAsyncChannelManager.this
                            + " Returned from protocol router, result = " + result.result());
                }
                switch (result.result()) {
                    case NO_MATCH:
                        // The data matched no registered protocol, so the raw buffer goes to the
                        // default readSucceeded() path.
                        readSucceeded(status);
                        break;
                    case PROCESSED:
                        try {
                            // When a forwarding manager is set for this request, no read is posted
                            // here. A read is also skipped when the channel has already closed.
                            if ((getForwardingManager(status) == null) && (status.channel().isOpen())) {
                                initiateRead(status.channel());
                            }
                        } catch (IllegalStateException ise) {
                            // This is the case when we have forwarded the message. The forwarding
                            // connection might get closed while this connection is still open. So you ignore the
                            // IllegalStateException here. Since the error is protocol specific. ignore it.
                        }
                        break;
                    case PROCESSED_WITH_EXCESS:
                        // compact() moves the unconsumed bytes to the front, and flip() makes
                        // exactly those bytes readable. Example: position 10 and limit 14 become
                        // position 0 and limit 4, leaving 4 excess bytes.
                        status.buffer().compact();
                        status.buffer().flip();
                        final AbstractAsyncChannelManager forwardingManager = getForwardingManager(status);
                        if (forwardingManager == null) {
                            readSucceeded(status);
                        } else {
                            // Excess bytes go to the forwarding manager's readSucceeded() instead
                            // of this one.
                            forwardingManager.readSucceeded(status);
                        }
                        break;
                    case PROCESSED_NEED_ADDITIONAL_DATA:
                    case NEED_ADDITIONAL_DATA:
                        // The router reports how many bytes it needs at minimum before it can
                        // continue parsing.
                        status.requestMoreData(result.minimumDataLengthRequired());
                        break;
                }
            } catch (Exception e) {
                // Routing failures are only logged. The channel is not closed, and no read is
                // re-posted.
                logError("Error occurred while routing protocol", e);
            }
        }
    }
}
