package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageHandler;
import com.seltavio.common.net.NetworkAccessPolicyIfc;
import com.seltavio.common.net.RuleBasedNetworkAccessPolicy;
import com.seltavio.common.util.GlobalTimer;
import com.seltavio.common.util.InetAddressUtils;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeNotifier;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeNotifierFactory;
import com.seltavio.dmzgateway.server.log.W3CLog;
import com.seltavio.dmzgateway.server.log.W3CStatusEnum;
import com.seltavio.dmzgateway.server.mx.MxProtocolHandler;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionMessage;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.GatewayErrorConstants;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessAutomaticMessage;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessAutomaticMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessAutomaticMessageIfc;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessage;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessageIfc;
import com.seltavio.dmzgateway.server.mx.messages.PingMessage;
import com.seltavio.dmzgateway.server.mx.messages.PongMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteConfigurationChangeMessage;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Represents a site. Listens for incoming client connections and reports them to the peer
 * over the site's control channel (<code>pncChannel</code>).
 * The <code>pncChannel</code> is used to send and receive messages over the
 * control connection with the peer.
 */
public class Site extends AbstractAsyncChannelManager
        implements ListenerFactory, ListenerManager.ListenerStatusChangeListener,
        ConnectionStatusMonitor.ConnectionStatusChangeListener {

    private static final String RESOURCE_BUNDLE = "com.seltavio.dmzgateway.server.Site";
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    private static final String LISTEN_BACKLOG_QUEUE_SIZE_KEY = "ListenBacklogQueueSize";
    private static final String ENABLE_CONNECTION_FLOOD_PROTECTION_KEY = "EnableConnFloodProtection";

    private static final Logger LOGGER = LoggerFactory.getLogger(Site.class);

    private final static String INVALID_PING_INTERVAL_ERROR = "Ping interval must be greater than 0.";

    private static final String LOG_MESSAGE_FORMAT_STRING = "Site \"%s\" : %s";

    private static final int DEFAULT_LISTEN_BACKLOG_QUEUE_SIZE = 0;

    private static final boolean DEFAULT_CONNECTION_FLOOD_PROTECTION_ENABLE_VALUE = true;

    private static final String INVALID_VALUE_MESSAGE_FORMAT_STRING = "Invalid value \"%s\" specified for system property \"%s\"";

    // This TimerTask is scheduled to periodically send a ping to the peer. If the peer
    // has not responded since the previous ping, the site is stopped.
    private PingTask pingTask = new PingTask();
    private final Object configSyncObj = new Object();

    private final SiteProperties siteProperties;
    // Control channel with the peer
    private final AsynchronousIOChannel pncChannel;
    // Keeps track of whether the remote peer has sent anything since the last ping;
    // once a ping interval elapses without any message from the peer, the site is stopped.
    private boolean peerRespondedToPing = true;
    private NetworkAccessPolicyIfc accessPolicy;
    private final StatisticsSink statisticsSink;
    private long keepAlivePingIntervalInMilliseconds;
    private final ListenerManager listenerManager;
    private final SiteStatusChangeNotifier statusChangeNotifier;
    private final String serverTypeString;
    private boolean isStarted;
    private final ConnectionStatusMonitor connectionStatusMonitor = new ConnectionStatusMonitor();

    // Backlog queue size used by each site listener; can be overridden by a system property.
    private static int listenBacklogQueueSize = DEFAULT_LISTEN_BACKLOG_QUEUE_SIZE;

    // When enabled, a listener accepts its next connection only once all pending connections
    // have been established (see onAllPendingConnectionsEstablished); otherwise the next accept
    // is initiated right after a connection is accepted. Can be overridden by a system property.
    private static boolean enableConnectionFloodProtection = DEFAULT_CONNECTION_FLOOD_PROTECTION_ENABLE_VALUE;

    // Checks for and reads any system properties we support for tuning socket listening / acceptance
    // parameters.
    static {
        String val = System.getProperty(LISTEN_BACKLOG_QUEUE_SIZE_KEY);
        if (val != null) {
            try {
                // Read once when the class loads and shared by every site in the JVM. A value that
                // is not an integer is logged and leaves the default of 0 in place.
                listenBacklogQueueSize = Integer.valueOf(val);
                LOGGER.info("Listen backlog queue size set to " + listenBacklogQueueSize);
            } catch (NumberFormatException e) {
                LOGGER.error(String.format(INVALID_VALUE_MESSAGE_FORMAT_STRING, val, LISTEN_BACKLOG_QUEUE_SIZE_KEY));
            }
        }
        val = System.getProperty(ENABLE_CONNECTION_FLOOD_PROTECTION_KEY);
        if (val != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
            // value, such as "yes" or "1", turns flood protection off, and no error is logged.
            enableConnectionFloodProtection = Boolean.parseBoolean(val);
            LOGGER.info("Enable connection flood protection value set to " + enableConnectionFloodProtection);
        }
    }

    private final W3CLog activityLog;

    /**
     * Constructs a Site having the specified properties and which listens for incoming connections
     * on the specified addresses and ports.
     * @param pncChannel the control channel with the peer, used to exchange messages
     *  (e.g., connection requests) with the peer.
     * @param siteProperties a description of the Site to be created
     * @param listenAddresses IP addresses on which it will listen for connections.
     * @param portAssignmentManager used to allocate listen ports for the site.
     * @param statisticsSink used to record site-level statistics.
     */
    public Site(AsynchronousIOChannel pncChannel,
                SiteProperties siteProperties,
                Collection<InetAddress> listenAddresses,
                PortAssignmentManager portAssignmentManager,
                StatisticsSink statisticsSink,
                SiteStatusChangeNotifierFactory statusChangeNotifierFactory,
                long keepAlivePingIntervalInMilliseconds) {
        this.pncChannel = pncChannel;
        this.siteProperties = siteProperties;
        // Initial policy from the site configuration. Peer messages may later replace it, always
        // under configSyncObj.
        this.accessPolicy = this.siteProperties.getSiteConfiguration().accessPolicy();
        this.keepAlivePingIntervalInMilliseconds = keepAlivePingIntervalInMilliseconds;
        this.activityLog = DMZGatewayServerInstance.getInstance().getW3CLog();
        this.listenerManager = new ListenerManager(listenAddresses,
                this.siteProperties.getSiteConfiguration().listenPorts(),
                this,
                portAssignmentManager);
        // IPv6-capable sites exchange the "Ex" variants of the IP access messages, others the
        // plain ones. Both variants have handlers below and end in the same shared methods.
        if (this.siteProperties.isSiteIPv6Capable()) {
            registerMessage(IPAccessAutomaticMessageEx.class);
            registerMessage(IPAccessManualMessageEx.class);
        } else {
            registerMessage(IPAccessAutomaticMessage.class);
            registerMessage(IPAccessManualMessage.class);
        }
        registerMessage(PingMessage.class);
        registerMessage(PongMessage.class);
        registerMessage(SiteConfigurationChangeMessage.class);
        registerMessage(ClientConnectionResponseMessage.class);
        this.statisticsSink = statisticsSink;
        this.statusChangeNotifier = statusChangeNotifierFactory.getNotifier(this);
        listenerManager.addStatusChangeListener(this);
        // The Site should be able to process arbitrarily many messages per loop iteration
        setMaxMessagesToProcess(MxProtocolHandler.UNLIMITED);
        // Computed once, since the product id comes from the site properties, which are fixed for
        // this site.
        serverTypeString = siteProperties.getProductId().toDisplayString();
    }

    /**
     * Starts the listeners, initiates a read on the <code>pncChannel</code>, which was specified
     * when this Site was constructed, and schedules the ping task. Does nothing if already started.
     *
     * @throws IOException if a IO error occurs
     */
    public void start() throws IOException {
        synchronized (this) {
            // Repeated calls are no-ops. If startAllListeners throws, isStarted stays false, so a
            // later call runs the whole sequence again.
            if (!isStarted) {
                connectionStatusMonitor.addConnectionStatusChangeListener(this);
                logDebug("starting listener(s)...");
                listenerManager.startAllListeners();
                // The read on the control channel is started before the ping task is scheduled, so
                // Pongs to the first Ping can be received.
                initiateRead(pncChannel);
                logDebug("Starting ping task; ping interval = " + keepAlivePingIntervalInMilliseconds + " millisecond(s).");
                // The first ping is sent one full interval after start, not immediately.
                GlobalTimer.getInstance().schedule(pingTask,
                        keepAlivePingIntervalInMilliseconds,
                        keepAlivePingIntervalInMilliseconds);
                logListenerStates();
                statusChangeNotifier.emitStartNotification();
                // Set last, so the site is reported as started only after every step above has
                // succeeded.
                isStarted = true;
            }
        }
    }

    /**
     * Cancels the ping task, closes the listeners and closes the <code>pncChannel</code>.
     */
    public void stop() {
        boolean stopped;
        synchronized (this) {
            // stop is reached from several paths: a closed control channel, a read or write error,
            // and the ping task. Only the first call while started does anything.
            stopped = isStarted;
            if (isStarted) {
                pingTask.cancel();
                // close() removes every listener state, so they are taken first and each is
                // logged as closed.
                Collection<ListenerState> listenerStates = getListenerStates();
                listenerManager.close();
                connectionStatusMonitor.removeConnectionStatusChangeListener(this);
                for (ListenerState listenerState : listenerStates) {
                    listenerState.setStatus(ListenerState.Status.CLOSED);
                    logListenerState(listenerState);
                }
                // The control channel is closed after the listeners. This close may itself lead to
                // channelClosed, which calls stop again.
                closeChannel(pncChannel);
                isStarted = false;
            }
        }
        // Fired outside this site's lock: a console fetching site status holds its client's lock
        // and then takes this one in getListenerStates, while the notification takes the client's.
        if (stopped) {
            statusChangeNotifier.emitStopNotification();
        }
    }

    public boolean isStarted() {
        synchronized (this) {
            return this.isStarted;
        }
    }

    public String name() {
        return siteProperties.getSiteName();
    }

    public InetSocketAddress serverAddress() {
        return pncChannel.remoteAddress();
    }

    public String serverHostName() {
        return siteProperties.getServerHostName();
    }

    public String serverType() {
        return serverTypeString;
    }

    public Collection<ListenerState> getListenerStates() {
        // Holds the same lock as start and stop, so listener states are not read while listeners
        // are being started or closed.
        synchronized (this) {
            return listenerManager.getListenerStates();
        }
    }

    /**
     * @param keepAlivePingIntervalInMilliseconds time interval between successive pings to our peer; must be greater than 0
     */
    public void setPingInterval(long keepAlivePingIntervalInMilliseconds) {
        // This check comes before any state changes, so an invalid value leaves the current
        // interval and schedule as they are.
        if (keepAlivePingIntervalInMilliseconds <= 0) {
            throw new IllegalArgumentException(INVALID_PING_INTERVAL_ERROR);
        }
        // Setting the same interval again does not reschedule; a different value restarts the
        // period from now. For example, going from 30000 to 10000 ms means the next run is 10000
        // ms after this call.
        if (keepAlivePingIntervalInMilliseconds != this.keepAlivePingIntervalInMilliseconds) {
            pingTask.cancel();
            // A cancelled TimerTask cannot be scheduled again, so the new period gets a new task.
            pingTask = new PingTask();
            logDebug("Ping interval changed from " + this.keepAlivePingIntervalInMilliseconds + " ms to " + keepAlivePingIntervalInMilliseconds + " millisecond(s).");
            this.keepAlivePingIntervalInMilliseconds = keepAlivePingIntervalInMilliseconds;
            GlobalTimer.getInstance().schedule(pingTask,
                    this.keepAlivePingIntervalInMilliseconds,
                    this.keepAlivePingIntervalInMilliseconds);
        }
    }

    public void setListenIPs(Collection<InetAddress> listenAddresses) {
        try {
            // A notification goes out only when the listener manager reports that something
            // changed. An IOException is logged, not thrown to the caller.
            if (listenerManager.setListenIPs(listenAddresses)) {
                logDebug("Firing state change notification in response to listen ip change");
                statusChangeNotifier.emitChangeNotification();
            }
        } catch (IOException e) {
            logError("Error occurred while updating listen IP adresses", e);
        }
    }

    /* ###################################################################################################
     *
     *    ListenerFactory  implementation
     *
     * ################################################################################################ */

    @Override
    public AsyncListener createListener(InetAddress addressToListenOn, int port) throws IOException {
        return new AsyncListener(addressToListenOn,
                port,
                listenBacklogQueueSize,
                this);
    }

    /* ######################################################################################################
     *
     *   Accept completion handling
     *
     * ##################################################################################################### */

    @Override
    public void acceptCompleted(AcceptCompletionStatus completionStatus) {
        if (completionStatus.result() == IOCompletionStatus.Result.SUCCESS) {
            InetSocketAddress remoteAddress = completionStatus.channel().remoteAddress();
            InetSocketAddress localAddress = completionStatus.channel().localAddress();
            // pncRemote used just for logging
            InetSocketAddress pncRemote = pncChannel.remoteAddress();
            InetAddress inetAddress = remoteAddress.getAddress();
            // The protocol check comes first, so the access policy is never consulted for an IPv6
            // client on a site that is not IPv6-capable.
            if (protocolAllowed(inetAddress) && accessAllowed(inetAddress)) {
                String message = MessageFormat.format(resourceBundle.getString("ConnectionGranted"), name(), inetAddress);
                logDebug(message);
                activityLog.logVerbose(Level.INFO, W3CStatusEnum.SUCCESS, pncRemote.getAddress().toString(), pncRemote.getPort(), null,
                        localAddress.getAddress().toString(), localAddress.getPort(), message,
                        remoteAddress.getAddress().toString(), remoteAddress.getPort(), null);
                // The broker is given the peer's address (from the control channel) together with
                // the accepted client channel. Its id travels in the connection message and is
                // used to find the broker again when the peer answers.
                DataConnectionBroker broker = new DataConnectionBroker(
                        completionStatus.channel(),
                        serverAddress().getAddress(),
                        statisticsSink,
                        connectionStatusMonitor);
                GenericMessage clientConnectionMessage;
                // Use the message type that matches the message set registered in the constructor
                // for this site's IPv6 capability.
                if (siteProperties.isSiteIPv6Capable()) {
                    clientConnectionMessage = new ClientConnectionMessageEx(
                            completionStatus.channel().localAddress(),
                            completionStatus.channel().remoteAddress(),
                            (int) broker.brokerId());
                } else {
                    clientConnectionMessage = new ClientConnectionMessage(
                            completionStatus.channel().localAddress(),
                            completionStatus.channel().remoteAddress(),
                            (int) broker.brokerId());
                }
                // Inform the peer via the PNC channel that a client connection
                // needs to be established
                sendMessage(pncChannel, clientConnectionMessage);
                // Under flood protection a successful accept does not re-arm the listener. The
                // listener stays idle until onAllPendingConnectionsEstablished is called for its
                // local address.
                if (!enableConnectionFloodProtection) {
                    // Without flood protection, accept the next connection right away; otherwise
                    // the next accept is initiated from onAllPendingConnectionsEstablished.
                    completionStatus.serverChannel().initiateAccept(this);
                }
            } else {
                statisticsSink.recordClientConnectionRefused();
                // protocolAllowed is evaluated again here to choose the refusal reason. A false
                // result here means the client was refused for its IP version, not by the access
                // policy.
                String key = protocolAllowed(inetAddress) ? "ConnectionDenied" : "ProtocolNotSupported";
                String message = MessageFormat.format(resourceBundle.getString(key), name(), inetAddress);
                logDebug(message);
                activityLog.logVerbose(Level.INFO, W3CStatusEnum.FAILURE, pncRemote.getAddress().toString(), pncRemote.getPort(), null,
                        localAddress.getAddress().toString(), localAddress.getPort(), message,
                        remoteAddress.getAddress().toString(), remoteAddress.getPort(), null);
                // Close the refused client's channel before re-arming the listener. This path
                // always re-arms, whether or not flood protection is on.
                closeChannel(completionStatus.channel());
                // The refused connection is closed, so continue accepting connections
                completionStatus.serverChannel().initiateAccept(this);
            }
        } else {
            // A failed accept has no client channel to close; the listener is simply re-armed so
            // it keeps serving.
            logError("Accept failure occurred at local address " + completionStatus.serverChannel().address() + " :", completionStatus.getError());
            // Keep accepting connections after a failed accept
            completionStatus.serverChannel().initiateAccept(this);
        }
    }

    @Override
    public void onAllPendingConnectionsEstablished(InetSocketAddress localAddress) {
        // This only re-arms the listener when flood protection is on. Without it, acceptCompleted
        // has already initiated the next accept.
        if (enableConnectionFloodProtection) {
            AsyncListener listener = (AsyncListener) listenerManager.getListener(localAddress);
            // If no listener is registered for this address, accepting is not resumed for it; the
            // only trace is the error log.
            if (listener == null) {
                logError("Unable to retrieve listener for address " + localAddress + " in order to initiate accept.");
            } else {
                try {
                    listener.initiateAccept();
                } catch (IOException e) {
                    logError("Error occurred while attempting to initiate accept : ", e);
                }
            }
        }
    }

    /* ###################################################################################################
    *
    *    Message handlers
    *
    * ################################################################################################ */

    /**
     * Should be received periodically from a peer; upon receipt of a Ping message, we respond with a Pong message
     */
    @MessageHandler
    public void pingMessageReceived(AsynchronousIOChannel channel, PingMessage pingMessage) {
        logDebug("Received PING message; responding with a PONG message.");
        // Receiving a Ping from the peer also counts as a reply for our own ping cycle.
        peerRespondedToPing = true;
        // Always respond with a Pong
        sendMessage(channel, new PongMessage());
    }

    /**
     * Should be received as a response from a peer after we send it a Ping message
     */
    @MessageHandler
    public void pongMessageReceived(AsynchronousIOChannel channel, PongMessage pongMessage) {
        logDebug("Received PONG message from peer.");
        peerRespondedToPing = true;
        // Take no further action upon receiving a Pong
    }

    @MessageHandler
    public void siteConfigurationChangeMessageReceived(AsynchronousIOChannel channel, SiteConfigurationChangeMessage message) {
        logDebug("Received Site configuration change message from peer.");
        // Every message from the peer counts as proof of life for the ping task.
        peerRespondedToPing = true;
        // Synchronize on the lock used when checking whether our access policy allows
        // a connection from an IP (in accessAllowed)
        synchronized (configSyncObj) {
            accessPolicy = message.siteConfig().accessPolicy();
            Set<Integer> ports = message.siteConfig().listenPorts();
            // The access policy is always replaced, but an empty port set leaves the current
            // listeners unchanged.
            if (!ports.isEmpty()) {
                try {
                    listenerManager.setPorts(ports);
                } catch (IOException ex) {
                    logError("Error occurred while updating listener ports", ex);
                }
                logListenerStates();
            }
        }
    }

    @MessageHandler
    public void iPAccessManualMessageReceived(AsynchronousIOChannel channel, IPAccessManualMessage iPAccessManualMessage) {
        handleIPAccessManualMessage(channel, iPAccessManualMessage);
    }

    @MessageHandler
    public void iPAccessManualMessageExReceived(AsynchronousIOChannel channel, IPAccessManualMessageEx iPAccessManualMessage) {
        handleIPAccessManualMessage(channel, iPAccessManualMessage);
    }

    public void handleIPAccessManualMessage(AsynchronousIOChannel channel, IPAccessManualMessageIfc iPAccessManualMessage) {
        logDebug("Received IP Access Manual change message from peer.");
        peerRespondedToPing = true;
        // Synchronize on the lock used when checking whether our access policy allows
        // a connection from an IP (in accessAllowed)
        synchronized (configSyncObj) {
            accessPolicy = iPAccessManualMessage.config().accessPolicy();
        }
    }

    @MessageHandler
    public void iPAccessAutomaticMessageReceived(AsynchronousIOChannel channel, IPAccessAutomaticMessage iPAccessAutomaticMessage) {
        handleIPAccessAutomaticMessage(channel, iPAccessAutomaticMessage);
    }

    @MessageHandler
    public void iPAccessAutomaticMessageExReceived(AsynchronousIOChannel channel, IPAccessAutomaticMessageEx iPAccessAutomaticMessage) {
        handleIPAccessAutomaticMessage(channel, iPAccessAutomaticMessage);
    }

    public void handleIPAccessAutomaticMessage(AsynchronousIOChannel channel, IPAccessAutomaticMessageIfc iPAccessAutomaticMessage) {
        logDebug("Received IP Access Automatic change message from peer.");
        peerRespondedToPing = true;
        // Synchronize on the lock used when checking whether our access policy allows
        // a connection from an IP (in accessAllowed)
        synchronized (configSyncObj) {
            // A ban-list update changes the current rule-based policy in place rather than
            // replacing it, so its other rules stay as they are.
            if (accessPolicy instanceof RuleBasedNetworkAccessPolicy) {
                ((RuleBasedNetworkAccessPolicy) accessPolicy).setBannedIPSet(
                        iPAccessAutomaticMessage.getIPBanListConfiguration().getBannedIPSet());
            } else {
                LOGGER.error("Received IPAccessAutomaticMessage when accessPolicy isn't Rule-Based.");
                // Reached only when the current policy is not rule-based. The policy is left
                // untouched, and the exception leaves this handler.
                throw new IllegalStateException("Got IPAccessAutomaticMessage with policy: " + accessPolicy);
            }
        }
    }

    @MessageHandler
    public void clientConnectionResponseMessageReceived(AsynchronousIOChannel channel,
                                                        ClientConnectionResponseMessage message) {
        logDebug("Received Client Connection Response Message from peer : " + message);
        peerRespondedToPing = true;
        // Did the peer reject the client's incoming connection?
        if (message.getResult() != GatewayErrorConstants.SUCCESS) {
            // A non-zero result means the peer rejected the client connection; zero needs no
            // action here. The broker is looked up by the id carried in the response, and if none
            // is found only an error is logged.
            DataConnectionBroker broker = DataConnectionBroker.fromId(message.connectionId());
            if (broker == null) {
                logError("No DataConnectionBroker found with an id of " + message.connectionId());
            } else {
                InetAddress inetAddress = broker.client().remoteAddress().getAddress();
                logInfo("Server rejected attempt from client at remote address " + inetAddress + " (broker "
                        + broker.brokerId() + ") to connect to local address "
                        + broker.client().localAddress()
                        + "; reason = " + message.getResult() + ", connection Id = " + message.connectionId());
                // Closing the broker drops the waiting client connection, and the refusal is
                // counted just as a local access-policy refusal is.
                broker.close();
                statisticsSink.recordClientConnectionRefused();
            }
        }
    }

    /* ###############################################################################################
     *
     *    ListenerStatusChangeListener  implementation
     *
     * ############################################################################################ */

    @Override
    public void statusChanged(InetSocketAddress addr, ListenerState.Status previousStatus, ListenerState.Status newStatus) {
        // Any transition, whatever the previous and new statuses are, produces one change
        // notification.
        statusChangeNotifier.emitChangeNotification();
    }

    /* ###############################################################################################
     *
     *    AbstractAsyncChannelManager  overrides
     *
     * ############################################################################################ */

    @Override
    protected void logInfo(String message) {
        LOGGER.info(formatLogMessage(message));
    }

    @Override
    protected void logDebug(String message) {
        LOGGER.debug(formatLogMessage(message));
    }

    @Override
    protected void logError(String message) {
        LOGGER.error(formatLogMessage(message));
    }

    @Override
    protected void logTrace(String message) {
        LOGGER.trace(formatLogMessage(message));
    }    
    
    protected String formatLogMessage(String message) {
        // For example, a site named Alpha with the message "starting" produces: Site "Alpha" :
        // starting.
        return String.format(LOG_MESSAGE_FORMAT_STRING, name(), message);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected void channelClosed(AsynchronousIOChannel channel) {
        // This is only reached for the control channel, so the addresses logged are those of the
        // peer connection. The activity record has no client, which is why it passes null and port
        // -1.
        InetSocketAddress localPncAddress = channel.localAddress();
        InetSocketAddress remotePncAddress = channel.remoteAddress();
        String message = MessageFormat.format(resourceBundle.getString("ConnectionClosed"),
                localPncAddress, remotePncAddress);
        logDebug(message);
        activityLog.logVerbose(Level.INFO, W3CStatusEnum.SUCCESS, remotePncAddress.getAddress().toString(), remotePncAddress.getPort(), null,
                localPncAddress.getAddress().toString(), localPncAddress.getPort(), message, null, -1, null);
        logInfo("PNC channel closed; stopping site...");
        // Losing the control channel shuts the whole site down, including its listeners.
        stop();
    }

    @Override
    protected void readErrorOccurred(AsynchronousIOChannel channel, Throwable error) {
        // Read and write errors on the control channel are fatal to the site, just as a close is.
        logError("Read error occurred on PNC : " + error.getMessage() + "; Stopping site.");
        stop();
    }

    @Override
    protected void writeErrorOccurred(AsynchronousIOChannel channel, Throwable error) {
        logError("Write error occurred on PNC : " + error.getMessage() + "; Stopping site.");
        stop();
    }

    /**
     * Checks the current access policy. Synchronized on configSyncObj so that the check
     * doesn't race with access policy updates received from the peer.
    */
    protected boolean accessAllowed(InetAddress tryingClient) {
        synchronized (configSyncObj) {
            return accessPolicy.allowAccess(tryingClient);
        }
    }

    protected boolean protocolAllowed(InetAddress inetAddress) {
        // block connection if Site is IPv4 only and inbound connection is IPv6
        if (InetAddressUtils.isIPv6Address(inetAddress) && !siteProperties.isSiteIPv6Capable()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This timer task works in conjunction with the MessageHandlers
     * pingMessageReceived and pongMessageReceived to periodically check
     * that the peer we are connected to is still responding
     */
    private class PingTask extends TimerTask {
        @Override
        public void run() {
            // Liveness check: a run that finds the flag still false means nothing arrived from the
            // peer during a whole interval, so the site stops. Any message the handlers receive
            // sets the flag, not only a Pong. With an interval of 30000 ms, the stop comes 30 to
            // 60 seconds after the last message, depending on where that message fell between two
            // runs.
            if (peerRespondedToPing) {
                logDebug("Sending ping to peer.");
                // Clear the flag before sending the Ping, so a reply that arrives before the next
                // run is counted.
                peerRespondedToPing = false;
                sendMessage(pncChannel, new PingMessage());
            } else {
                // Stopping here cancels this task, closes the listeners and closes the control
                // channel.
                logError("Peer failed to respond to ping; stopping site \"" + name() + "\"...");
                stop();
            }
        }
    }

    private void logListenerStates() {
        // The lock is re-entrant, so calling getListenerStates, which takes the same lock, is
        // fine, including from start and stop.
        synchronized (this) {

	        // log a message for each listen state
		    for (ListenerState listenerState : getListenerStates()) {
                logListenerState(listenerState);
		    }
        }
	}

    private void logListenerState(ListenerState listenerState) {
        
        String message = null;
        Level level = null;
        W3CStatusEnum wcse = null;

        // Each status maps to a message key, a log level and an activity-log outcome. Only a bind
        // failure logs at error level, and an already-assigned address logs a warning.
        switch (listenerState.status()) {
	        case ACTIVE:
                message = MessageFormat.format(resourceBundle.getString("ClientListenerStatus_ACTIVE"), name(), listenerState.listenAddress());
                LOGGER.info(message);
                level = Level.INFO;
                wcse = W3CStatusEnum.SUCCESS;
		        break;
	        case LISTEN_ADDRESS_ALREADY_ASSIGNED:
                message = MessageFormat.format(resourceBundle.getString("ClientListenerStatus_LISTEN_ADDRESS_ALREADY_ASSIGNED"), name(), listenerState.listenAddress());
                LOGGER.warn(message);
                level = Level.WARN;
                wcse = W3CStatusEnum.FAILURE;
		        break;
	        case LISTEN_ADDRESS_BIND_FAILURE:
                message = MessageFormat.format(resourceBundle.getString("ClientListenerStatus_LISTEN_ADDRESS_BIND_FAILURE"), name(), listenerState.listenAddress());
                LOGGER.error(message);
                level = Level.ERROR;
                wcse = W3CStatusEnum.FAILURE;
		        break;
	        case INACTIVE:
                message = MessageFormat.format(resourceBundle.getString("ClientListenerStatus_INACTIVE"), name(), listenerState.listenAddress());
                LOGGER.info(message);
                level = Level.INFO;
                wcse = W3CStatusEnum.SUCCESS;
		        break;
	        case CLOSED:
                message = MessageFormat.format(resourceBundle.getString("ClientListenerStatus_CLOSED"), name(), listenerState.listenAddress());
                LOGGER.info(message);
                level = Level.INFO;
                wcse = W3CStatusEnum.SUCCESS;
		        break;
	        default:
		        break;
	    }
		// The activity-log entry uses the control channel's addresses, because a listener state
		// has no client address.
		activityLog.logMessage(level, wcse, pncChannel.remoteAddress().getAddress().toString(), pncChannel.remoteAddress().getPort() , null,
		        pncChannel.localAddress().getAddress().toString(), pncChannel.localAddress().getPort(), message , null, -1, null);
    }

}
