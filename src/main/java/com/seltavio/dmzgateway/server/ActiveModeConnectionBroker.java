package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.mx.MessageHandler;
import com.seltavio.dmzgateway.server.mx.messages.ActiveModeReadyToRecieveMessage;
import com.seltavio.dmzgateway.server.mx.messages.GatewayErrorConstants;
import com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeResponseMessage;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveModeConnectionBroker is used to broker connections for active FTP transfers on the client side where the
 * server initiates the data channel connection.
 * <p/>
 * Since this broker does not read from the client until the server signals that it is ready to receive, the
 * {@link AbstractConnectionBroker} pseudo-property
 * {@link com.seltavio.dmzgateway.server.AbstractConnectionBroker#peerReadSchedulingEnabled
 * peerReadSchedulingEnabled} is manipulated throughout the lifetime of the broker.
 */
public class ActiveModeConnectionBroker extends AbstractConnectionBroker {

  private static final Logger LOGGER = LoggerFactory.getLogger(ActiveModeConnectionBroker.class);

  private final InetSocketAddress clientAddress;
  private final InetSocketAddress bindAddress;
  private final TemporaryPortRegistry portRegistry;


  /**
   * Defaults for the two limits below. They are static, so every broker in the JVM shares the same
   * values, and they apply when the system property is absent or does not parse.
   */
  private static final int DEFAULT_MAXIMUM_BIND_ATTEMPTS = 5;
  private static int maxBindAttempts = DEFAULT_MAXIMUM_BIND_ATTEMPTS;
  private static final long DEFAULT_MAXIMUM_BIND_PORT_WAIT_IN_MILLISECONDS = 5000L;
  private static long maxBindPortWaitInMilliseconds = DEFAULT_MAXIMUM_BIND_PORT_WAIT_IN_MILLISECONDS;

  private static final String INVALID_VALUE_MESSAGE_FORMAT_STRING = "Invalid value \"%s\" specified for system property \"%s\"";
  private static final String PORT_TIMEOUT_MESSAGE_FORMAT_STRING = "Timed out waiting for port %d to become available.";
  private static final String MAXIMUM_PORT_MODE_BIND_ATTEMPTS_KEY = "maxActiveModeBindAttempts";
  private static final String MAXIMUM_PORT_WAIT_TIME_KEY = "activeModeBindPortTimeoutInMilliseconds";

  static {
    // Read once, when the class loads. A value that fails to parse is logged and the default stays
    // in force. Parsed values are not range-checked.
    String maxAttempts = System.getProperty(MAXIMUM_PORT_MODE_BIND_ATTEMPTS_KEY);
    if (maxAttempts != null) {
      try {
        maxBindAttempts = Integer.valueOf(maxAttempts);
        LOGGER.info("Maximum PORT mode bind attempts set to " + maxBindAttempts);
      } catch (NumberFormatException nfe) {
        LOGGER.error(String.format(INVALID_VALUE_MESSAGE_FORMAT_STRING, maxAttempts, MAXIMUM_PORT_MODE_BIND_ATTEMPTS_KEY));
      }
    }

    String timeout = System.getProperty(MAXIMUM_PORT_WAIT_TIME_KEY);
    if (timeout != null) {
      try {
        maxBindPortWaitInMilliseconds = Long.valueOf(timeout);
        LOGGER.info("PORT mode bind port timeout set to " + maxBindPortWaitInMilliseconds);
      } catch (NumberFormatException nfe) {
        LOGGER.error(String.format(INVALID_VALUE_MESSAGE_FORMAT_STRING, timeout, MAXIMUM_PORT_WAIT_TIME_KEY));
      }
    }

  }

  /**
   * Creates an instance of ActiveModeConnectionBroker using the specified server-side AsynchronousIOChannel; the client
   * address to which the broker will attempt a connection; the client bind address which is the local address to which
   * the broker's client channel will be bound prior to attempting the connection; the {@link TemporaryPortRegistry}
   * used to reserve the local port and the statistics sink which will receive notifications relative to broker status
   * changes.
   * <p/>
   * This constructor queues an asynchronous read of the server-side channel from which it expects to receive a {@link
   * com.seltavio.dmzgateway.server.mx.messages.ActiveModeReadyToRecieveMessage}.
   * <p/>
   * Because we don't want to start reading data from the client side channel yet, the broker sets the {@link
   * com.seltavio.dmzgateway.server.AbstractConnectionBroker#peerReadSchedulingEnabled peerReadSchedulingEnabled}
   * flag initially false. Code in the ActiveModeReadyToRecieveMessage handler disables protocol routing, sets
   * peerReadScheduling to enabled then initiates client-side read.
   *
   * @param serverChannel  channel to the DMZ Gateway server
   * @param clientAddress  address to which the broker's client channel should attempt to connect
   * @param bindAddress    local address to which the broker's client channel will be bound prior to connection
   * @param portRegistry   registry used to hold the client port for the broker in the event that we need to wait for it
   * @param statisticsSink sink receiving broker status notifications
   */
  public ActiveModeConnectionBroker(AsynchronousIOChannel serverChannel, InetSocketAddress clientAddress, InetSocketAddress bindAddress, TemporaryPortRegistry portRegistry, StatisticsSink statisticsSink) throws IOException {
    super(statisticsSink);
    this.clientAddress = clientAddress;
    this.bindAddress = bindAddress;
    this.portRegistry = portRegistry;
    setServerChannel(serverChannel);
    setClientChannel(AsynchronousIOChannel.create());
    // Registered before the server read below is queued, so a ready message that arrives at once
    // can already reach onActiveModeReadyToRecieveMessageMessage.
    registerMessage(ActiveModeReadyToRecieveMessage.class);

    // disable client read scheduling until we receive the READY_TO_RECEIVE message
    enablePeerReadScheduling(false);
    initiateRead(serverChannel); // wait for messages from the server
  }

  /**
   * Reserves the local bind port in the registry, then requests the client channel for this broker to asynchronously
   * attempt a connection to the client host via client.initiateConnect using the client's destination address and the
   * local bind address (both passed into the constructor).
   * <p/>
   * This method also handles the situation where we are attempting to bind to a port that is already bound by retrying
   * up to a configurable number of attempts.
   *
   * @throws BindException        if the port could not be reserved or bound
   * @throws InterruptedException if interrupted while waiting on the port in the registry
   */
  public void initiateConnection() throws IOException, InterruptedException {

    int port = bindAddress.getPort();
    // Both ends of the requested range are the bind port, so only that exact port can be granted.
    // A result of -1 means the port did not come free within maxBindPortWaitInMilliseconds (5000
    // ms by default).
    if (portRegistry.reservePort(bindAddress.getAddress(), port, port, maxBindPortWaitInMilliseconds) == TemporaryPortRegistry.INVALID_PORT_NUMBER) {
      // we waited maxBindPortWaitInMilliseconds for port on local address to become available
      throw new BindException(String.format(PORT_TIMEOUT_MESSAGE_FORMAT_STRING, port));
    }

    // attempt to connect the client socket to the data channel address
    int bindAttemptCount = 0;
    boolean connected;
    // Only a BindException is retried, straight away and with no pause. With the default of 5
    // attempts, the fifth BindException releases the port, closes the client channel and rethrows.
    // Any other IOException does the same cleanup at once.
    do {

      // Reset on every pass. Only the BindException branch clears it, so a call that returns
      // normally ends the loop.
      connected = true;

      try {
        client().initiateConnect(bindAddress, clientAddress, this);
      } catch (BindException e) {
        connected = false;
        bindAttemptCount++;
        if (bindAttemptCount == maxBindAttempts) {
          // give up, release port and force client channel closed
          portRegistry.releasePort(bindAddress.getAddress(), port);
          client().close();
          throw e;
        }
      } catch (IOException e) {
        portRegistry.releasePort(bindAddress.getAddress(), port);

        // force client channel closed
        client().close();
        throw e;
      }
    } while (!connected);

    // Reached only after initiateConnect returned without throwing. The reservation is released
    // here, not when the asynchronous connect later completes.
    portRegistry.releasePort(bindAddress.getAddress(), port);
  }

  /**
   * Callback method used by client channel in order to communicate the result of an asynchronous connection attempt. If
   * the connection is successful, an {@link com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeResponseMessage
   * InitiateActiveModeResponseMessage} is sent to the server, whose channel the constructor is already reading;
   * otherwise a failure response is sent to the server and the broker is closed.
   *
   * @param status result of the client channel connection attempt
   */
  public void connectCompleted(IOCompletionStatus status) {
    // On success the server gets status 0; the server read queued by the constructor waits for
    // READY_TO_RECEIVE (a second read here would race it and take part of that message as data).
    // On failure it gets the fixed nonzero code below, and the broker is closed.
    if (status.result() == IOCompletionStatus.Result.SUCCESS) {
      logDebug("Completed client connection to remote client @ " + clientAddress + "; sending PORT message to server...");

      // send PORT response message to server
      sendMessage(server(), new InitiateActiveModeResponseMessage(GatewayErrorConstants.SUCCESS));
    } else {
      logError("Failed to connect to client at address " + clientAddress + " : " + status.getError().getMessage());

      // notify server that we failed to complete the connection
      sendMessage(server(), new InitiateActiveModeResponseMessage(GatewayErrorConstants.CATASTROPHIC));

      // Comes after sendMessage so the failure code is handed to the server channel before the
      // broker shuts down.
      close();
    }
  }

  /**
   * Handler for the {@link com.seltavio.dmzgateway.server.mx.messages.ActiveModeReadyToRecieveMessage
   * ActiveModeReadyToRecieveMessage} sent by the server side channel. This is a signal that the server is ready to
   * receive data so we disable protocol routing, set peerReadSchedulingEnabled to true and queue a read from the client.
   *
   * @param channel message sending channel
   * @param message message instance
   */
  @MessageHandler
  public void onActiveModeReadyToRecieveMessageMessage(AsynchronousIOChannel channel, ActiveModeReadyToRecieveMessage message) {
    // Order matters: routing and read scheduling are switched over before the first client read is
    // queued, so that read runs under the new settings.
    logDebug("ActiveModeReadyToRecieveMessage received : " + message);
    disableProtocolRouting();         // clear mx routing table
    enablePeerReadScheduling(true);   // re-enable client read scheduling
    initiateRead(client());           // begin reading client data
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected String brokerType() {
    // Type label for this broker. Active FTP transfers are set up by the PORT command, hence the
    // name.
    return "PORT";
  }
}
