package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.ReadCompletionStatus;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;

import java.net.InetSocketAddress;

/**
 * Base class for brokers relaying data between a client channel and a server channel.
 */
public abstract class AbstractConnectionBroker extends AbstractAsyncChannelManager implements ConnectionBroker {

	private static final String BROKER_MESSAGE_FORMAT_STRING = "Broker %d (%s): %s";
	private static final String TOSTRING_FORMAT_STRING = "Broker %d (%s)";
	/**
	 * Shared by every broker. It must be set before any broker is constructed, or the constructor
	 * throws.
	 */
	private static ConnectionBrokerManager connectionBrokerManager;

	private final long identifier;
	private AsynchronousIOChannel clientChannel;
	private AsynchronousIOChannel serverChannel;
	private final StatisticsSink statisticsSink;

	private int clientBytesRead;
	private int serverBytesRead;
	private int serverBytesWritten;
	private int clientBytesWritten;

	// When disabled, a completed write only schedules a read on the peer channel if that peer is the server.
	private boolean peerReadSchedulingEnabled;

	/**
	 * registerBroker() runs inside this constructor, so the manager receives the broker before
	 * subclass fields are initialized.
	 */
	protected AbstractConnectionBroker(final StatisticsSink statisticsSink) {
		if (connectionBrokerManager == null) {
			throw new IllegalStateException("ConnectionBrokerManager has not been set by invoking " + "setConnectionBrokerManager().");
		}

		if (statisticsSink == null) {
			throw new IllegalArgumentException("StatisticsSink is null.");
		}

		this.statisticsSink = statisticsSink;
		this.identifier = connectionBrokerManager.registerBroker(this);
		this.peerReadSchedulingEnabled = true;
	}

	public static void setConnectionBrokerManager(final ConnectionBrokerManager connectionBrokerManager) {
		AbstractConnectionBroker.connectionBrokerManager = connectionBrokerManager;
	}

	protected static ConnectionBrokerManager getConnectionBrokerManager() {
		return connectionBrokerManager;
	}

	protected StatisticsSink getStatisticsSink() {
		return statisticsSink;
	}

	public long brokerId() {
		return identifier;
	}

	/**
	 * Closes both channels first, then deregisters the id from the manager.
	 */
	public void close() {
		if (getLogger().isDebugEnabled()) {
			logDebug("Close initiated.");
		}
		stop();
		getConnectionBrokerManager().deregisterBroker(brokerId());
	}

	public void stop() {
		// closeChannel() skips null, so stop() works before either channel is set.
		closeChannel(clientChannel);
		closeChannel(serverChannel);
	}

	public String toString() {
		return String.format(TOSTRING_FORMAT_STRING, brokerId(), brokerType());
	}

	protected abstract String brokerType();

	protected boolean isPeerReadSchedulingEnabled() {
		return peerReadSchedulingEnabled;
	}

	protected void enablePeerReadScheduling(final boolean enabled) {
		this.peerReadSchedulingEnabled = enabled;
	}

	@Override
	protected void writeSucceeded(final TypeOfDataWritten dataWritten, final AsynchronousIOChannel channel, final int bytesWritten) {
		if (getLogger().isTraceEnabled()) {
			logTrace("writeSucceeded invoked on " + getPeerName(channel) + "; bytes transferred = " + bytesWritten + "; type of data written = "
					+ dataWritten);
		}
		// Only plain relayed data is counted. Command and MX message writes are left out of the
		// byte totals.
		if (dataWritten.equals(TypeOfDataWritten.PLAINDATA)) {
			if (channel == server()) {
				statisticsSink.recordServerWrite(bytesWritten);
				serverBytesWritten += bytesWritten;
			} else {
				clientBytesWritten += bytesWritten;
				statisticsSink.recordClientWrite(bytesWritten);
			}
		}
		// A finished write to one side posts the next read on the other side, so each direction
		// keeps at most one relay read in flight.
		final AsynchronousIOChannel peerChannel = getPeerChannel(channel);
		if (isPeerReadSchedulingEnabled() || peerChannel == server()) {
			try {
				if (peerChannel.isOpen()) {
					initiateRead(peerChannel);
				}
			} catch (IllegalStateException ise) {
				// This is the case when we have forwarded the message or had an MX read callback.
				// So you ignore the IllegalStateException here.
				// Since the error is protocol specific. We will close the connection some other way.
			}
		}
	}

	@Override
	protected void readSucceeded(final ReadCompletionStatus status) {
		if (getLogger().isTraceEnabled()) {
			logTrace("readSucceeded invoked on " + getPeerName(status.channel()) + "; bytes transferred = " + status.bytesTransferred()
					+ "; bytes remaining in buffer = " + status.buffer().remaining());
		}
		// Counts the bytes left in the buffer, not bytesTransferred. After compaction that is only
		// the excess.
		final int bytesReadAndProcessed = status.buffer().remaining();
		if (status.channel() == client()) {
			clientBytesRead += bytesReadAndProcessed;
			statisticsSink.recordClientRead(bytesReadAndProcessed);
		} else {
			serverBytesRead += bytesReadAndProcessed;
			statisticsSink.recordServerRead(bytesReadAndProcessed);
		}
		final AsynchronousIOChannel peerChannel = getPeerChannel(status.channel());
		// When no bytes remain, nothing is written, so writeSucceeded() will not post the next
		// read for this direction.
		if (peerChannel.isOpen() && bytesReadAndProcessed > 0) {
			// The write completes back on this broker's writeCompleted(), so it is counted as
			// PLAINDATA.
			peerChannel.initiateWrite(this, status.detachBuffer());
		}
	}

	protected AsynchronousIOChannel getPeerChannel(final AsynchronousIOChannel channel) {
		// Any channel that is not the server channel is treated as the client.
		return channel.equals(serverChannel) ? clientChannel : serverChannel;
	}

	@Override
	protected void channelClosed(final AsynchronousIOChannel channel) {
		if (getLogger().isDebugEnabled()) {
			logDebug(getPeerName(channel) + " channel closed; closing peer and ending broker.");
			logDebug("Client bytes read during session = " + clientBytesRead + "; written = " + clientBytesWritten);
			logDebug("Server bytes read during session = " + serverBytesRead + "; written = " + serverBytesWritten);
		}
		// Closing either side closes both sides and ends the broker.
		close();
	}

	/**
	 * Logs a WARNING-level message using the Logger instance returned by
	 * {@link #getLogger()}.
	 */
	protected void logWarn(final String message) {
		this.getLogger().warn(String.format(BROKER_MESSAGE_FORMAT_STRING, brokerId(), brokerType(), message));
	}

	/**
	 * Logs an INFO-level message using the Logger instance returned by {@link #getLogger()}.
	 */
	protected void logInfo(final String message) {
		this.getLogger().info(String.format(BROKER_MESSAGE_FORMAT_STRING, brokerId(), brokerType(), message));
	}

	/**
	 * Logs an ERROR-level message using the Logger instance returned by
	 * {@link #getLogger()}.
	 */
	protected void logError(final String message, final Throwable t) {
		this.getLogger().error(String.format(BROKER_MESSAGE_FORMAT_STRING, brokerId(), brokerType(), message), t);
	}

	/**
	 * Logs an ERROR-level message using the Logger instance returned by
	 * {@link #getLogger()}.
	 */
	protected void logError(final String message) {
		this.getLogger().error(String.format(BROKER_MESSAGE_FORMAT_STRING, brokerId(), brokerType(), message));
	}

	/**
	 * Logs a DEBUG-level message using the Logger instance returned by
	 * {@link #getLogger()}.
	 */
	protected void logDebug(final String message) {
		// The message is formatted before the logger checks its level, so hot paths check
		// isDebugEnabled() or isTraceEnabled() first.
		this.getLogger().debug(String.format(BROKER_MESSAGE_FORMAT_STRING, brokerId(), brokerType(), message));
	}

	/**
	 * Logs a TRACE-level message using the Logger instance returned by
	 * {@link #getLogger()}.
	 */
	protected void logTrace(final String message) {
		this.getLogger().trace(String.format(BROKER_MESSAGE_FORMAT_STRING, brokerId(), brokerType(), message));
	}

	/**
	 * Returns an expanded laundry list of information for the given channelled peer
	 * for use in logging and diagnostics.
	 */
	protected String getPeerName(final AsynchronousIOChannel channel) {
		final String peerName = channel.equals(serverChannel) ? "Server" : "Client";
		// Without a remote address, only "Server" or "Client" is returned.
		if (channel.remoteAddress() == null) {
			return peerName;
		}
		final InetSocketAddress address = channel.remoteAddress();
		final String remoteAddress = address.getAddress().getHostAddress() + ":" + address.getPort();
		return peerName + "[" + remoteAddress + "]";
	}

	protected AsynchronousIOChannel client() {
		return clientChannel;
	}

	protected AsynchronousIOChannel server() {
		return serverChannel;
	}

	protected void setClientChannel(final AsynchronousIOChannel clientChannel) {
		this.clientChannel = clientChannel;
	}

	protected void setServerChannel(final AsynchronousIOChannel serverChannel) {
		this.serverChannel = serverChannel;
	}

	@Override
	protected void readErrorOccurred(final AsynchronousIOChannel channel, final Throwable t) {
		// Read and write errors are logged at debug level and close the whole broker, not just the
		// failing channel.
		logDebug("Read failure occurred on " + getPeerName(channel) + " channel : " + t);
		close();
	}

	@Override
	protected void writeErrorOccurred(final AsynchronousIOChannel channel, final Throwable t) {
		logDebug("Write failure occurred on " + getPeerName(channel) + " channel : " + t);
		close();
	}

}
