package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousOutputSink;
import com.seltavio.common.io.async.AsynchronousServerChannel;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.io.async.ReadCompletionStatus;
import com.seltavio.common.mx.MessageHandler;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.server.log.W3CLog;
import com.seltavio.dmzgateway.server.log.W3CStatusEnum;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.GatewayErrorConstants;
import com.seltavio.dmzgateway.server.mx.messages.InitatePassiveModeResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.InitatePassiveModeResponseMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeMessage;
import com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeMessageIfc;
import com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.InitiatePassiveModeMessage;
import com.seltavio.dmzgateway.server.mx.messages.InitiatePassiveModeMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.InitiatePassiveModeMessageIfc;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginRequestMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginResponseMessage;
import com.seltavio.dmzgateway.server.socks.Socks5AuthenicationMethod;
import com.seltavio.dmzgateway.server.socks.Socks5ConnectionResponse;
import com.seltavio.dmzgateway.server.socks.Socks5ProtocolHandlerFactory;
import com.seltavio.dmzgateway.server.socks.SocksCommand;
import com.seltavio.dmzgateway.server.socks.SocksConnectionBroker;
import com.seltavio.dmzgateway.server.socks.SocksConstants;
import com.seltavio.dmzgateway.server.socks.SocksDestinationAddress;
import com.seltavio.dmzgateway.server.socks.SocksMessageHandler;
import com.seltavio.dmzgateway.server.socks.SocksResponseCode;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;
import com.seltavio.dmzgateway.server.statistics.StatisticsSinkFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A peer notification channel listens for inbound site connections on a particular listener,
 * and creates and manages Site instances which maintain the control connections
 * for each site.
 */
public class PeerNotificationChannel extends AbstractAsyncChannelManager
        implements SocksMessageHandler<ReadCompletionStatus>, IPeerNotificationChannel {
    /**
     * The system property read in clientGreetingReceived. Only "true", in any case, lets SOCKS5
     * greetings through from IPs that are not connected sites.
     */
    protected static final String ALLOW_SOCKS5_FROM_UNKNOWN_IP_KEY = "DMZAllowSOCKS5ConnectionFromUnknownIP";
    private static final String RESOURCE_BUNDLE = PeerNotificationChannel.class.getName();
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
    private static final Logger LOGGER = LoggerFactory.getLogger(PeerNotificationChannel.class);
    /**
     * The longest time to wait for a free port in a requested passive-mode range.
     */
    private static final int MAX_PORT_WAIT_IN_MILLISECONDS = 5000;

    /**
     * Log lines have the form "PNC (<listen IP>): <message>".
     */
    private static final String LOG_MESSAGE_FORMAT_STRING = "PNC (%s): %s";
    private static final String SITE_LOGIN_ERROR_FORMAT_STRING = "Error occurred while starting site \"%s\" : %s";
    private static final String SERVER_INCOMPATIBLE_ERROR_FORMAT_STRING = "Rejected logon from imcompatible server at remote address %s.";

    private NetworkAccessPolicy accessPolicy;
    private AsynchronousServerChannel serverChannel;
    private final int minimumDataSizeRequired;
    private final TemporaryPortRegistry portRegistry;
    private final PortAssignmentManager portAssignmentManager;
    private final StatisticsSinkFactory sinkFactory;
    private final SiteManager siteManager;
    private long keepAlivePingIntervalInMilliseconds;
    private boolean isStarted;
    private final InetSocketAddress listenAddr;
    private Collection<InetAddress> clientSideAddresses;
    private final String listenAddressString;
    private final W3CLog activityLog;

    public PeerNotificationChannel(NetworkAccessPolicy accessPolicy,
                                   InetSocketAddress listenAddr,
                                   Collection<InetAddress> addresses,
                                   TemporaryPortRegistry portRegistry,
                                   PortAssignmentManager portAssignmentManager,
                                   StatisticsSinkFactory sinkFactory,
                                   SiteManager siteManager,
                                   long keepAlivePingIntervalInMilliseconds) {
        this.accessPolicy = accessPolicy;
        this.listenAddr = listenAddr;
        // listenAddr must be resolved: getAddress() is null for an unresolved address, and this
        // line would then throw. The string becomes the prefix of every log line.
        this.listenAddressString = this.listenAddr.getAddress().getHostAddress();

        // The addresses are copied, so later changes to the caller's collection do not affect this
        // channel.
        this.clientSideAddresses = new LinkedList<InetAddress>(addresses);
        this.portRegistry = portRegistry;
        this.portAssignmentManager = portAssignmentManager;
        this.sinkFactory = sinkFactory;
        this.siteManager = siteManager;
        this.keepAlivePingIntervalInMilliseconds = keepAlivePingIntervalInMilliseconds;
        // The server instance singleton must already exist when a channel is constructed.
        this.activityLog = DMZGatewayServerInstance.getInstance().getW3CLog();

        // Register the all expected messages.
        registerMessage(SiteLoginRequestMessage.class);
        registerMessage(ClientConnectionResponseMessage.class);

        registerMessage(InitiatePassiveModeMessage.class);
        registerMessage(InitiatePassiveModeMessageEx.class);

        registerMessage(InitiateActiveModeMessage.class);
        registerMessage(InitiateActiveModeMessageEx.class);

        // Register the SOCKS5 protocol handler factory.
        getProtocolRouter().registerHandlerFactory(new Socks5ProtocolHandlerFactory<>(this));

        // Set the minimum buffer size.
        minimumDataSizeRequired = getProtocolRouter().minimumDataLength();
    } // end constructor

    /**
     * Starts the PNC.
     *
     * @throws IOException if the server channel cannot be opened.
     */
    @Override
    public void start() throws IOException {
        // start is idempotent. isStarted is set only after the channel is created and the accept
        // is armed, so if create throws, a later start can try again.
        synchronized(this) {
            if(!isStarted) {
                this.serverChannel = AsynchronousServerChannel.create(this.listenAddr);
                this.serverChannel.initiateAccept(this);
                logDebug("Started PNC listener at address " + this.listenAddr);
                isStarted = true;
            } // end if
        } // end sync block
    } // end start

    /**
     * Shutsdown the PNC.
     */
    @Override
    public void stop() {
        // stop does nothing unless the channel was started. A close error is only logged, and all
        // sites are still stopped. A later start opens a new server channel.
        synchronized(this) {
            if(isStarted) {
                logDebug("Stopped PNC listener at address " + this.listenAddr);
                try {
                    this.serverChannel.close();
                }
                catch(IOException e) {
                    logError("Error occurred shutting down listener at address " + this.listenAddr, e);
                }

                siteManager.stopAllSites();
                isStarted = false;
            } // end if
        }  // end syncblock
    } // end stop

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress listenAddress() {
        return this.listenAddr;
    } // end listenAddress

    /**
     * {@inheritDoc}
     */
    @Override
    public SiteManager siteManager() {
        return this.siteManager;
    } // end siteManager

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Site> activeSites() {
        return this.siteManager.sites();
    } // end activeSites

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSiteCount() {
        return siteManager.siteCount();
    }

    /**
     * Sets the network access policy.
     *
     * @param accessPolicy the network access policy.
     */
    @Override
    public void setAccessPolicy(final NetworkAccessPolicy accessPolicy) {
        // The policy swap and the sweep share one lock, so the sweep checks every site against the
        // new policy. Sites that are still allowed are left running.
        synchronized (this) {
            this.accessPolicy = accessPolicy;

            // Stop any sites that are now excluded.
            for (Site site : this.siteManager) {
                InetAddress address = site.serverAddress().getAddress();
                // accessPolicy() locks this object again. Java monitors are reentrant, so this
                // does not block.
                if (!accessPolicy().allowAccess(address)) {
                    logInfo("Stopping site \"" + site.name() + "\" (" + address + ") in response to updated access policy.");

                    site.stop();
                }
            }
        }
    }

    public NetworkAccessPolicy accessPolicy() {
        synchronized (this) {
            return this.accessPolicy;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setKeepAlivePingInterval(long keepAlivePingIntervalInMilliseconds) {
        // This method is not synchronized. New sites read the stored interval when they are
        // created, and existing ones are updated through siteManager.
        this.keepAlivePingIntervalInMilliseconds = keepAlivePingIntervalInMilliseconds;
        this.siteManager.setKeepAlivePingInterval(keepAlivePingIntervalInMilliseconds);
    } // end setKeepAlivePingInterval

    /**
     * @return long the keep alive ping interval, in milliseconds.
     */
    public long keepAlivePingInterval() {
        return this.keepAlivePingIntervalInMilliseconds;
    } // end keepAlivePingInterval

    /**
     * @return the client side addresses.
     */
    public Collection<InetAddress> clientSideAddresses() {
        // This returns the internal list itself, not a copy.
        return this.clientSideAddresses;
    } // end clientSideAddresses

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClientSideAddresses(Collection<InetAddress> addresses) {
        // The field holds its own copy, while siteManager is given the caller's collection.
        this.clientSideAddresses = new LinkedList<InetAddress>(addresses);
        this.siteManager.setClientSideAddresses(addresses);
    } // end setClientSideAddresses

    @Override
    public void acceptCompleted(AcceptCompletionStatus status) {
        if (status.result() == IOCompletionStatus.Result.SUCCESS) {
            InetSocketAddress remoteAddress = status.channel().remoteAddress();
            InetSocketAddress localAddress = status.channel().localAddress();
            InetAddress inetAddress = remoteAddress.getAddress();
            // The policy is read through the synchronized accessor, because setAccessPolicy can
            // replace it on another thread.
            if (accessPolicy().allowAccess(inetAddress)) {
                String message = MessageFormat.format(
                        resourceBundle.getString("ConnectionGranted"),
                        inetAddress);

                logDebug(message);
                activityLog.logVerbose(Level.INFO, W3CStatusEnum.SUCCESS, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), message, null, -1, null);

                // Begin the process of reading communications on this channel.
                initiateRead(status.channel(), this.minimumDataSizeRequired);
            } else {
                String message = MessageFormat.format(
                        resourceBundle.getString("ConnectionDenied"),
                        inetAddress);

                logDebug(message);
                activityLog.logVerbose(Level.INFO, W3CStatusEnum.FAILURE, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), message, null, -1, null);

                // Disconnect the channel (policy has disallowed this connection).
                closeChannel(status.channel());
            }
        } else {
            logError("Accept failure occurred at local address " + status.serverChannel().address() + " :", status.getError());
       } // end if

        // Initiate the next accept.
        status.serverChannel().initiateAccept(this);
    } // end acceptCompleted

    /**
     * Handle a login message received from a Site.
     *
     * @param status
     * @param message
     */
    @MessageHandler
    public void loginMessageReceived(ReadCompletionStatus status,
                                     SiteLoginRequestMessage message) {
        AsynchronousIOChannel channel = status.channel();
        logDebug("login response message received : " + message);

        SiteProperties siteProperties = message.getSiteProperties();
        InetSocketAddress remoteAddress = channel.remoteAddress();
        InetSocketAddress localAddress = channel.localAddress();

        // A server reported as incompatible gets a fixed error response and is disconnected. No
        // Site is created.
        if (message.isServerCompatible()) {
            // Construct and start a new Site instance.
            Site site = null;
            String logMessage = null;

            // A site with no listen ports is logged with the outbound-only text. Its login is
            // otherwise handled the same way.
            if (siteProperties.getSiteConfiguration().listenPorts().size() == 0) {
                logMessage = MessageFormat.format(
                        resourceBundle.getString("SiteLoginOutboundOnly"),
                        siteProperties.getSiteName(),
                        localAddress,
                        remoteAddress);
            } else {
                logMessage = MessageFormat.format(
                        resourceBundle.getString("SiteLogin"),
                        siteProperties.getSiteName(),
                        localAddress,
                        remoteAddress);
            }
            logDebug(logMessage);
            activityLog.logVerbose(Level.INFO, W3CStatusEnum.SUCCESS, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, null, -1, null);
            try {
                // Construct and start the Site instance.
                site = new Site(channel,
                                      siteProperties,
                                      this.clientSideAddresses,
                                      this.portAssignmentManager,
                                      getStatisticsSink(channel),
                                      this.siteManager,
                                      keepAlivePingInterval());
                // The Site is started before it is registered. If start throws IOException, the
                // site is never registered and the catch below replies with a failure.
                site.start();
                this.siteManager.registerSite(site);

                // Respond with a response message, notifying the peer of the gateway version.
                sendMessage(channel,
                            new SiteLoginResponseMessage(DMZGatewayServerInstance.getInstance().getVersionNumber()));

                // Output some initial status messages.
                for (ListenerState state :site.getListenerStates()) {
                    logInfo("Initial status of listener for site \"" + site.name() + "\" address " + state.listenAddress() + " is " + state.status());
                } // end for

                // Set the forwarding manager.
                setForwardingManager(status, site);

            }
            catch(IOException e) {
                String errorMessage = String.format(PeerNotificationChannel.SITE_LOGIN_ERROR_FORMAT_STRING, siteProperties.getSiteName(), e.getMessage());
                logError(errorMessage, e);

                // Respond with a failure noting the error condition encountered while starting the site.
                sendMessage(channel, new SiteLoginResponseMessage(GatewayErrorConstants.CATASTROPHIC, errorMessage));

                closeChannel(channel);
            } // end try..catch
        } else {
	        logInfo(String.format(PeerNotificationChannel.SERVER_INCOMPATIBLE_ERROR_FORMAT_STRING, remoteAddress.getAddress().getHostAddress()));
            // Notify the site that the gateway was not compatible the product with which it was built; then close the channel.
            sendMessage(channel, new SiteLoginResponseMessage(GatewayErrorConstants.CATASTROPHIC, PeerNotificationChannel.resourceBundle.getString("IncompatibleProductErrorMessage")));
            closeChannel(channel);
        } // end if..else
    } // end loginMessageReceived

    /**
     * Handle a response from a site indicating whether the client connection was accepted.
     *
     * @param status
     * @param message
     */
    @MessageHandler
    public void clientConnectionResponseMessageReceived(ReadCompletionStatus status,
                                                        ClientConnectionResponseMessage message) {
        logDebug("Client connection response message received : " + message);
        final AsynchronousIOChannel channel = status.channel();
        InetSocketAddress remoteAddress = channel.remoteAddress();
        InetSocketAddress localAddress = channel.localAddress();

        String logMessage = null;
        Level logLevel = Level.INFO;
        W3CStatusEnum logStatus = W3CStatusEnum.SUCCESS;

        // Check to see if there is a broker associated with the connection id.
        DataConnectionBroker broker = DataConnectionBroker.fromId(message.connectionId());
        // An unknown connection id closes the Site's channel without any reply.
        if (broker == null) {
            logError("No DataConnectionBroker found with an id of " + message.connectionId());
            logMessage = MessageFormat.format(
                            resourceBundle.getString("ClientConnectionResponseFailed"),
                            message.connectionId());
            logLevel = Level.ERROR;
            logStatus = W3CStatusEnum.FAILURE;
            logError(logMessage);
            closeChannel(channel);
        } else {
            // Check to see if the site successfully created the connection.
            if (message.getResult() == GatewayErrorConstants.SUCCESS) {
                logDebug("Server responded with connection (port " + localAddress.getPort() + ", remote address " + remoteAddress + ") for Broker " + message.connectionId() + "; broker now active.");

                // Set the forwarding manager (broker is the FM).
                setForwardingManager(status, broker);

                // Attach the channel to the broker.
                broker.attachServerChannel(channel);

                logMessage = MessageFormat.format(
                                resourceBundle.getString("ClientConnectionResponseSuccess"),
                                message.connectionId());
                logDebug(logMessage);
            } else {
                logMessage = MessageFormat.format(
                                resourceBundle.getString("ClientConnectionResponseFailure"),
                                message.connectionId());
                // A rejected connection is logged at INFO but with FAILURE status.
                logLevel = Level.INFO;
                logStatus = W3CStatusEnum.FAILURE;
                logDebug("Server rejected client connection to local address " + broker.client().localAddress() + " (response result = " + message.getResult() + "; remote address = " + broker.client().remoteAddress().getAddress());

                // Close the broker.
                broker.close();

                // Close the channel from the Site.
                closeChannel(channel);
            } // end if
        }
        activityLog.logVerbose(logLevel, logStatus, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, null, -1, null);
    } // end clientConnectionResponseMessageReceived

    /**
     * Handle an InitiatePassiveModeMessage (a.k.a. PASV or "passive command data connection"); sent from
     * a Site.
     *
     * @param status
     * @param message
     */
    @MessageHandler
    public void initiatePassiveModeMessageReceived(ReadCompletionStatus status,
                                                   InitiatePassiveModeMessage message) {
        handleInitiatePassiveModeMessage(status, message, false);
    } // end initiatePassiveModeMessageReceived

    /**
     * Handle an extended InitiatePassiveModeMessage (a.k.a. EPSV or "passive extended command data connection"); sent from
     * a Site.
     *
     * @param status
     * @param message
     */
    @MessageHandler
    public void initiatePassiveModeMessageExReceived(ReadCompletionStatus status,
                                                     InitiatePassiveModeMessageEx message) {
        handleInitiatePassiveModeMessage(status, message, true);
    } // end initiatePassiveModeMessageExReceived

    /**
     * Handle a PASV or EPSV command message, sent from a Site.
     *
     * @param status
     * @param message
     * @param extended
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "I'm fine with it catching RuntimeException here.")
    public void handleInitiatePassiveModeMessage(ReadCompletionStatus status,
                                                 InitiatePassiveModeMessageIfc message,
                                                 boolean extended) {
        logDebug("Received initiate PASV mode message : " + message);
        final AsynchronousIOChannel channel = status.channel();
        InetSocketAddress remoteAddress = channel.remoteAddress();
        InetSocketAddress localAddress = channel.localAddress();

        String logMessage = null;
        Level logLevel = Level.INFO;
        W3CStatusEnum logStatus = W3CStatusEnum.SUCCESS;
        int port = 0;

        try {
            // See if the client specified a port range; if so, we will need to reserve a port.
            if (message.isPortRangeSpecified()) {
                // A port is reserved only when the message gives a range. The call waits up to
                // MAX_PORT_WAIT_IN_MILLISECONDS; -1 means nothing in the range came free in time.
                // With no range the port stays 0.
                port = this.portRegistry.reservePort(message.remoteAddress(),
                        message.fromPort(),
                        message.toPort(),
                        PeerNotificationChannel.MAX_PORT_WAIT_IN_MILLISECONDS,
                        TimeUnit.MILLISECONDS);
            } // end if

            // If no port was obtained, return a partial success to the Site indicating that no
            // port was assigned.
            if (port == TemporaryPortRegistry.INVALID_PORT_NUMBER) {
                logError("Timed out waiting for an available port in the assigned range " + message.fromPort() + "-" + message.toPort());
                sendPassiveModeResponseMessage(extended, channel);

                logMessage = MessageFormat.format(
                        resourceBundle.getString("InitiatePassiveModePartialSuccess"),
                        message.remoteAddress(),
                        message.fromPort(),
                        message.toPort());
                logDebug(logMessage);
            } else {
                if (message.isPortRangeSpecified()) {
                    logDebug("Using temporary port " + port + " from assigned range " + message.fromPort() + "-" + message.toPort());
                } // end if

                // Create the connection broker.
                InetSocketAddress dataAddress = new InetSocketAddress(message.remoteAddress(), port);
                PassiveModeConnectionBroker broker = new PassiveModeConnectionBroker(channel,
                                                            dataAddress,
                                                            this.portRegistry,
                                                            getStatisticsSink(channel));
                // Set the forwarding manager (broker is the FM).
                setForwardingManager(status, broker);

                // Begin the process of listening for and accepting the client connection.
                sendPassiveModeResponseMessage(extended, channel, dataAddress, broker.acceptConnection(extended));

                logMessage = MessageFormat.format(
                        resourceBundle.getString("InitiatePassiveModeSuccess"),
                        message.remoteAddress(),
                        port);
                logDebug(logMessage);
            }

        } catch (Exception e) {
            logError("Error occurred attempting to create PASV connection broker", e);

            // Notify the site (via a ResponseMessage) indicating the failure.
            sendPassiveModeResponseMessage(extended, channel);

            // Shutdown this channel.
            closeChannel(channel);

            logMessage = MessageFormat.format(
                    resourceBundle.getString("InitiatePassiveModeFailed"),
                    message.remoteAddress(),
                    port);
            logLevel = Level.WARN;
            logStatus = W3CStatusEnum.FAILURE;
            logWarn(logMessage);
        } // end try..catch

        activityLog.logVerbose(logLevel, logStatus, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, null, -1, null);
    } // end handleInitiatePassiveModeMessage

    /**
     * Sends the extended or the plain response, with the data IP and the given port.
     */
    private void sendPassiveModeResponseMessage(boolean extended, final AsynchronousIOChannel channel, InetSocketAddress dataAddress, int port) {
        if (extended) {
            sendMessage(channel, new InitatePassiveModeResponseMessageEx(dataAddress.getAddress(), port));
        } else {
            sendMessage(channel, new InitatePassiveModeResponseMessage(dataAddress.getAddress(), port));
        } // end if
    }

    /**
     * Sends the extended or the plain response with no address, for when no data port was set up.
     */
    private void sendPassiveModeResponseMessage(boolean extended, final AsynchronousIOChannel channel) {
        if (extended) {
            sendMessage(channel, new InitatePassiveModeResponseMessageEx());
        } else {
            sendMessage(channel, new InitatePassiveModeResponseMessage());
        } // end if
    }

    /**
     * Handle an InitiateActiveModeMessage received from a site, indicating the bind address and
     * port to use in order to initiate the outbound connection to the client.
     *
     * @param status
     * @param message
     */
    @MessageHandler
    public void initiateActiveModeMessageReceived(ReadCompletionStatus status,
                                                  InitiateActiveModeMessage message) {
        handleInitiateActiveModeMessage(status, message);
    } // end initiateActiveModeMessageReceived

    /**
     * Handle an InitiateActiveModeMessageEx received from a site, indicating the bind address and
     * port to use in order to initiate the outbound connection to the client.
     *
     * @param status
     * @param message
     */
    @MessageHandler
    public void initiateActiveModeMessageExReceived(ReadCompletionStatus status,
                                                    InitiateActiveModeMessageEx message) {
        handleInitiateActiveModeMessage(status, message);
    } // end initiateActiveModeMessageExReceived


    /**
     * Handle an ActiveModeMessage or an extended ActiveModeMessageEx received
     * from a site, in either case indicating the bind address and port to use
     * in order to initiate the outbound connection to the client.
     *
     * @param status
     * @param message
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "I'm fine with it catching RuntimeException here.")
    public void handleInitiateActiveModeMessage(ReadCompletionStatus status,
                                                final InitiateActiveModeMessageIfc message) {
        final AsynchronousIOChannel channel = status.channel();
        logDebug("Received initiate PORT mode message : " + message);
        InetSocketAddress remoteAddress = channel.remoteAddress();
        InetSocketAddress localAddress = channel.localAddress();

        String logMessage = null;
        Level logLevel = Level.INFO;
        W3CStatusEnum logStatus = W3CStatusEnum.SUCCESS;
        InetSocketAddress bindAddress = null;

        try {
            // Create the local bind address.
            int port = 0;
            // Without a local port, port 0 is used, so the system picks an ephemeral port.
            if (message.isLocalPortSpecified()) {
                logDebug("Local bind port specified : " + message.localPort());
                port = message.localPort();

                logMessage = MessageFormat.format(
                                resourceBundle.getString("InitiateActiveModeWithPort"),
                                message.localPort());
            } else {
                logMessage = resourceBundle.getString("InitiateActiveMode");
            } // end if

            // Without a local IP, the broker binds to the wildcard address on the same port.
            if (message.isLocalIPSpecified()) {
                logDebug("Local bind IP specified : " + message.localIPAddress());
                bindAddress = new InetSocketAddress(message.localIPAddress(), port);
            } else {
                logWarn("No Local bind IP specified in PORT message; using wildcard address.");

                // If no bind IP address is specified, we will have to assume the wildcard address.
                bindAddress = new InetSocketAddress(port);
            } // end if

            // Create the ActiveModeConnection broker.
            ActiveModeConnectionBroker broker = new ActiveModeConnectionBroker(channel,
                                                                               message.remoteAddress(),
                                                                               bindAddress,
                                                                               this.portRegistry,
                                                                               getStatisticsSink(channel));
            // Set the forwarding manager (broker is the FM).
            setForwardingManager(status, broker);

            // Initiate the connection.
            broker.initiateConnection();

            logDebug(logMessage);
        } catch (Exception e) {
            // Notify the site of the failed connection.
            logError("Error creating PORT data channel (bind address = " + bindAddress + ")", e);
            // The failure reply uses the same code as the login failures, and the channel is then
            // closed.
            sendMessage(channel, new InitiateActiveModeResponseMessage(GatewayErrorConstants.CATASTROPHIC));

            // Shutdown this channel.
            closeChannel(channel);

            logMessage = resourceBundle.getString("InitiateActiveModeFailed");
            logLevel = Level.ERROR;
            logStatus = W3CStatusEnum.FAILURE;
            logError(logMessage);
        }
        // Unlike the other entries, this one also records the client address and port taken from
        // the message.
        activityLog.logVerbose(logLevel, logStatus, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, message.remoteAddress().getAddress().toString(), message.remoteAddress().getPort(), null);
    } // end handleInitiateActiveModeMessage

    /**
     * Callback invoked when the PNC receives a SOCKS5 client greeting indicating what authentication
     * methods are supported by the client.
     *
     * @param status
     * @param methods
     */
    @Override
    public void clientGreetingReceived(ReadCompletionStatus status,
                                       Socks5AuthenicationMethod[] methods) {
        AsynchronousIOChannel channel = status.channel();
        logDebug("Received SOCKS client greeting from remote client at address " + channel.remoteAddress());
        SocksResponseCode code = SocksResponseCode.GENERAL_FAILURE;

        // A greeting is considered only when the system property is "true" (any case; it defaults
        // to false when unset) or the caller's IP matches the server address of a connected site.
        // Otherwise the code stays GENERAL_FAILURE, that code is still sent, and the channel is
        // closed below.
        if (Boolean.parseBoolean(System.getProperty(PeerNotificationChannel.ALLOW_SOCKS5_FROM_UNKNOWN_IP_KEY, "FALSE")) || isAddressAssociatedWithConnectedSite(channel.remoteAddress().getAddress())) {
            // Check to see if the client at least supports "no authentication required".
            code = SocksResponseCode.NO_ACCEPTABLE_AUTH_METHOD_OFFERED;
            for(Socks5AuthenicationMethod method : methods) {
                if(method == Socks5AuthenicationMethod.NO_AUTHENICATION_REQUIRED) {
                    code = SocksResponseCode.REQUEST_GRANTED;
                    logDebug("SOCKS client supports \"no authentication\" authentication method; greeting accepted.");
                    break;
                } // end if
            } // end for
        } else {
            logWarn("Refused SOCKS client greeting from unrecognized remote address " + channel.remoteAddress());
        } // end if

        InetSocketAddress remoteAddress = channel.remoteAddress();
        InetSocketAddress localAddress = channel.localAddress();

        String logMessage = null;
        Level logLevel = Level.INFO;
        W3CStatusEnum logStatus = W3CStatusEnum.SUCCESS;
        try {
            // Send a response (SOCKS version 5) indicating the selected method.
            AsynchronousOutputSink sink = channel.reserveOutputSink();
            // The reply is two bytes: the SOCKS version 5, then the selected code. It is written
            // even for refused or unacceptable greetings, before the close below.
            sink.write(SocksConstants.SOCKS_5_VERSION_NUMBER);
            sink.write(code.value());
            channel.initiateWrite(this, sink);
            logMessage = MessageFormat.format(
                            resourceBundle.getString("SocksClientGreetingSuccess"),
                            code);
            logDebug(logMessage);
        }
        catch(IOException e) {
            logError("Error occurred while sending SOCKS client greeting response", e);
            logMessage = resourceBundle.getString("SocksClientGreetingFailed");
            logLevel = Level.ERROR;
            logStatus = W3CStatusEnum.FAILURE;
            logError(logMessage);
        }

        activityLog.logVerbose(logLevel, logStatus, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, null, -1, null);

        // The close comes after the reply write was initiated and the activity entry logged, so a
        // refused client still gets its code.
        if(code != SocksResponseCode.REQUEST_GRANTED) {
            logDebug("Handling SOCKS5 Greeting unsuccessful, disconnecting connection.");
            closeChannel(channel);
        } // end if
    } // end clientGreetingReceived


    /**
     * Receive a CONNECT command from the client.
     *
     * @param status
     * @param command
     * @param address
     */
    @Override
    public void connectionRequestReceived(ReadCompletionStatus status,
                                          SocksCommand command,
                                          SocksDestinationAddress address) {
        AsynchronousIOChannel channel = status.channel();
        logDebug("Received SOCKS " + command + " request from remote client @ " + channel.remoteAddress() + (address.socketAddress() == null ? "" : " for destination address " + address.socketAddress()));

        if(command == SocksCommand.CONNECT) {
            // A null socket address means the destination could not be resolved. The client gets
            // HOST_UNREACHABLE and no activity entry is written.
            if(address.socketAddress() == null) {
                // We have no destination address instance, and thus will not be able to create a socket to the destination -- indicate a failure response.
                logInfo("Unable to resolve host address for SOCK5 request of type " + command);
                sendSocksConnectionResponse(channel, SocksResponseCode.HOST_UNREACHABLE, address);
            } else {
                InetSocketAddress remoteAddress = channel.remoteAddress();
                InetSocketAddress localAddress = channel.localAddress();

                String logMessage = null;
                Level logLevel = Level.INFO;
                W3CStatusEnum logStatus = W3CStatusEnum.SUCCESS;

                try {
                    // Determine which local address to bind to.
                    InetSocketAddress bindAddress = null;
                    // A specific bind address is used only when there is exactly one client-side
                    // address, on port 0. With none or several, bindAddress stays null.
                    if(this.clientSideAddresses.size()==1) {
                        // toArray with a one-slot array returns that single element.
                        bindAddress = new InetSocketAddress(this.clientSideAddresses.toArray(new InetAddress[1])[0], 0);
                    } // end if

                    // Construct a new SOCKS broker.
                    SocksConnectionBroker broker = new SocksConnectionBroker(channel,
                            bindAddress,
                            address,
                            getStatisticsSink(channel));
                    // If the constructor or connect throws IOException, setForwardingManager is
                    // skipped and only logging happens for this request.
                    broker.connect();

                    // Set the forwarding manager (broker is the FM).
                    setForwardingManager(status, broker);

                    //TODO provide success and failure responses to the connect request.
                    logMessage = MessageFormat.format(
                                    resourceBundle.getString("SocksConnectionRequestSuccess"),
                                    address.socketAddress());
                    logDebug(logMessage);
                } catch(IOException e) {
                    logError("Error occurred while creating SOCKS broker", e);
                    logMessage = MessageFormat.format(
                                    resourceBundle.getString("SocksConnectionRequestFailed"),
                                    address.socketAddress());
                    logLevel = Level.ERROR;
                    logStatus = W3CStatusEnum.FAILURE;
                    logError(logMessage);
                } // end try
                activityLog.logVerbose(logLevel, logStatus, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, null, -1, null);
            } // end if
        } else {
            logInfo("Received unsupported SOCK5 request : " + command);
            sendSocksConnectionResponse(channel, SocksResponseCode.COMMAND_NOT_SUPPORTED, address);
        } // end if
    } // end connectionRequestReceived

    /**
     * An IOException while writing the reply is only logged, so callers carry on normally.
     */
    protected void sendSocksConnectionResponse(AsynchronousIOChannel channel,
                                               SocksResponseCode code,
                                               SocksDestinationAddress address) {
        // Respond with the given response code.
        AsynchronousOutputSink sink = channel.reserveOutputSink();
        Socks5ConnectionResponse response = new Socks5ConnectionResponse(code,
                                                                                                    address);
        try {
            response.writeTo(sink);
            channel.initiateWrite(this, sink);
        } catch(IOException e) {
            logError("Error occurred sending SOCK5 response : ", e);
        } // end try..catch
    } // end sendSocksConnectionResponse

    /**
     * Only the IP is compared, not the port. With no connected sites this returns false.
     */
    protected boolean isAddressAssociatedWithConnectedSite(InetAddress address) {
        boolean found = false;
        for(Site site : this.siteManager) {
            if(site.serverAddress().getAddress().equals(address)) {
                found = true;
                break;
            } // end if
        } // end for

        return found;
    } // end isAddressAssociatedWithConnectedSite

    /**
    * @see com.seltavio.dmzgateway.server.AbstractAsyncChannelManager#channelClosed(com.seltavio.common.io.async.AsynchronousIOChannel)
    */
    @Override
    protected void channelClosed(AsynchronousIOChannel channel) {
        InetSocketAddress localAddress = channel.localAddress();
        InetSocketAddress remoteAddress = channel.remoteAddress();
        String logMessage = MessageFormat.format(
                        resourceBundle.getString("ConnectionClosed"),
                        localAddress,
                        remoteAddress);
        logDebug(logMessage);
        activityLog.logVerbose(Level.INFO, W3CStatusEnum.SUCCESS, remoteAddress.getAddress().toString(), remoteAddress.getPort(), null, localAddress.getAddress().toString(), localAddress.getPort(), logMessage, null, -1, null);
        // Closing the channel runs after the close has been logged to both logs.
        closeChannel(channel);
    } // end channelClosed

    /**
     * Convenience method intended to return the statistics manager for a client-site connection.
     *
     * @param channel the client channel.
     */
    protected StatisticsSink getStatisticsSink(AsynchronousIOChannel channel) {
        // Statistics are grouped by the remote IP of the channel, so every connection from the
        // same host shares one sink.
        return this.sinkFactory.getSink(channel.remoteAddress().getAddress());
    } // end getStatisticsSink

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger() {
        return PeerNotificationChannel.LOGGER;
    } // end getLogger

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logWarn(String message) {
        PeerNotificationChannel.LOGGER.warn(String.format(LOG_MESSAGE_FORMAT_STRING,
                                                                                                this.listenAddressString,
                                                                                                message));
    } // end logWarn

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logInfo(String message) {
        PeerNotificationChannel.LOGGER.info(String.format(LOG_MESSAGE_FORMAT_STRING,
                                                                                                this.listenAddressString,
                                                                                                message));
    } // end logInfo

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logError(String message, Throwable e) {
        PeerNotificationChannel.LOGGER.error(String.format(LOG_MESSAGE_FORMAT_STRING,
                                                                                                this.listenAddressString,
                                                                                                message),
                                                                                          e);
    } // end logError

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logError(String message) {
        PeerNotificationChannel.LOGGER.error(String.format(LOG_MESSAGE_FORMAT_STRING,
                                                                                                this.listenAddressString,
                                                                                                message));
    } // end logError

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logDebug(String message) {
        // The debug check skips the String.format cost when debug is off.
        if(PeerNotificationChannel.LOGGER.isDebugEnabled()) {
            PeerNotificationChannel.LOGGER.debug(String.format(LOG_MESSAGE_FORMAT_STRING,
                                                                                                    this.listenAddressString,
                                                                                                    message));
        }
    } // end logDebug

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logTrace(String message) {
        if(getLogger().isTraceEnabled()) {
            getLogger().trace(String.format(LOG_MESSAGE_FORMAT_STRING,
                                                            this.listenAddressString,
                                                            message));
        } // end if
    } // end logTrace

} // end class PeerNotificationChannel
