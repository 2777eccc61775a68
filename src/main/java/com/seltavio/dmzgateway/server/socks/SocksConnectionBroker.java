/*
 * Bridges a SOCKS request that arrives on the server channel to an outbound connection on a new
 * client channel. The constructor registers the server channel, starts a read on it for the
 * connection request, and creates an unconnected client channel. connect() then starts an
 * asynchronous connect from the bind address to the requested destination, passing this broker to
 * that call. connectCompleted writes a SOCKS 5 reply back over the server channel and closes the
 * broker when the connect failed.
 */
package com.seltavio.dmzgateway.server.socks;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousOutputSink;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.dmzgateway.server.AbstractConnectionBroker;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;

import java.io.IOException;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>SocksConnectionBroker</code> represents a connection broker that
 * connects a SOCKS client with a SOCKS server.
 * 
 * 
 */
public class SocksConnectionBroker extends AbstractConnectionBroker {

	private static final Logger LOGGER;

	static {
		LOGGER = LoggerFactory.getLogger(SocksConnectionBroker.class);
	}

	private final SocketAddress clientBindAddress;

	private final SocksDestinationAddress clientAddress;

	/**
	 * Constructs a new <code>SocksConnectionBroker</code>
	 * 
	 * @param serverChannel
	 *            the server channel
	 */
	public SocksConnectionBroker(final AsynchronousIOChannel serverChannel,
			final SocketAddress clientBindAddress,
			final SocksDestinationAddress clientAddress,
			final StatisticsSink statisticsSink) throws IOException {
		super(statisticsSink);

		setServerChannel(serverChannel);
		initiateRead(server()); // Listen to the SOCKS connection request
		// message
		setClientChannel(AsynchronousIOChannel.create());

		this.clientBindAddress = clientBindAddress;

		this.clientAddress = clientAddress;

		logDebug("Broker initialized.");
	}

	@Override
	protected String brokerType() {
		return "SOCKS";
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	public void connect() throws IOException {
		client().initiateConnect(clientBindAddress,
				clientAddress.socketAddress(), this);
	}

	public void connectCompleted(final IOCompletionStatus status) {
		// Starts as SUCCESS and becomes GENERAL_FAILURE for any non-SUCCESS completion result.
		SocksResponseCode responseCode = SocksResponseCode.SUCCESS;
		if (status.result() == IOCompletionStatus.Result.SUCCESS) {
			logDebug("Completed SOCKS proxy remote connection; sending SOCKS response to server...");
		} else {
			logError("SOCKS proxy remote connection to address " + clientAddress
					+ " failed : " + status.getError().getMessage(), status.getError());
			responseCode = SocksResponseCode.GENERAL_FAILURE;
		}
		// The reply is sent on both outcomes, so the requester learns of a failed connect. It
		// carries the client channel's local address.
		try {
			final AsynchronousOutputSink sink = server().reserveOutputSink();
			final Socks5ConnectionResponse response = new Socks5ConnectionResponse(
					responseCode, new SocksDestinationAddress(client()
							.localAddress()));
			response.writeTo(sink);
			initiateCommandOrMessageWrite(server(), sink);
			logDebug("Sent response to SOCKS connection request; response code = "
					+ responseCode);
		} catch (final IOException e) {
			// A failed reply write is only logged; on a successful connect the broker stays open.
			logError("Error occurred while sending SOCKS client greeting response", e);
		}
		// Closing comes after the reply write has been started, so the failure response is queued
		// before teardown.
		if (status.result() != IOCompletionStatus.Result.SUCCESS) {
			close();
		}
	}
}
