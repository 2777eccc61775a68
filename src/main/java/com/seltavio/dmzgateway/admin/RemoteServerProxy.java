package com.seltavio.dmzgateway.admin;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageHandler;
import com.seltavio.dmzgateway.admin.mx.AbstractResponseMessage;
import com.seltavio.dmzgateway.admin.mx.ActivityLoggingStatusChangeNotificationMessage;
import com.seltavio.dmzgateway.admin.mx.AddProfileRequestMessage;
import com.seltavio.dmzgateway.admin.mx.AddProfileResponseMessage;
import com.seltavio.dmzgateway.admin.mx.AdminLoginRequestMessage;
import com.seltavio.dmzgateway.admin.mx.AdminLoginResponseMessage;
import com.seltavio.dmzgateway.admin.mx.ChannelStatusMessage;
import com.seltavio.dmzgateway.admin.mx.ChannelStatusUpdateMessage;
import com.seltavio.dmzgateway.admin.mx.ClientOption;
import com.seltavio.dmzgateway.admin.mx.ClientReadOnlyStatusChangeNotificationMessage;
import com.seltavio.dmzgateway.admin.mx.DeleteProfileRequestMessage;
import com.seltavio.dmzgateway.admin.mx.DeleteProfileResponseMessage;
import com.seltavio.dmzgateway.admin.mx.GetProfilesRequestMessage;
import com.seltavio.dmzgateway.admin.mx.GetStatisticsRequestMessage;
import com.seltavio.dmzgateway.admin.mx.GetStatusOfChannelsRequestMessage;
import com.seltavio.dmzgateway.admin.mx.GetStatusOfSitesRequestMessage;
import com.seltavio.dmzgateway.admin.mx.MulitpleMessageResponseCountMessage;
import com.seltavio.dmzgateway.admin.mx.ProfileAddNotificationMessage;
import com.seltavio.dmzgateway.admin.mx.ProfileDeleteNotificationMessage;
import com.seltavio.dmzgateway.admin.mx.ProfileMessage;
import com.seltavio.dmzgateway.admin.mx.ProfileRenameNotificationMessage;
import com.seltavio.dmzgateway.admin.mx.ProfileUpdateNotificationMessage;
import com.seltavio.dmzgateway.admin.mx.RenameProfileRequestMessage;
import com.seltavio.dmzgateway.admin.mx.RenameProfileResponseMessage;
import com.seltavio.dmzgateway.admin.mx.ServerStatisticsMessage;
import com.seltavio.dmzgateway.admin.mx.SetEnableActivityLoggingRequestMessage;
import com.seltavio.dmzgateway.admin.mx.SetEnableActivityLoggingResponseMessage;
import com.seltavio.dmzgateway.admin.mx.SiteStatusMessage;
import com.seltavio.dmzgateway.admin.mx.SiteStatusUpdateMessage;
import com.seltavio.dmzgateway.admin.mx.UpdateProfileRequestMessage;
import com.seltavio.dmzgateway.admin.mx.UpdateProfileResponseMessage;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeListener;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeManager;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeListener;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeManager;
import com.seltavio.dmzgateway.server.AbstractAsyncChannelManager;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin-side proxy for the gateway server, reached over an asynchronous channel on the loopback
 * interface. Each request sends one message and blocks the caller until the reply arrives or 5000
 * ms pass. One flag, one message counter and one set of result fields are shared by every request,
 * so the request methods are synchronized: only one request is outstanding at a time.
 */
public class RemoteServerProxy extends AbstractAsyncChannelManager implements ServerProxy {

    /**
     * Admin port file.
     */
    private static final String ADMIN_PORT_FILE = "port.dat";
    /**
     * Major client version number sent to server.
     */
    private static final int CLIENT_VERSION_NUMBER_MAJOR = 1;
    /**
     * Minor client version number sent to server.
     */
    private static final int CLIENT_VERSION_NUMBER_MINOR = 0;
    /**
     * The amount of time in milliseconds to wait for a response from the server.
     */
    private static final long MAX_RESPONSE_WAIT_TIME_IN_MILLISECONDS = 5000;
    /**
     * Indicates whether or not the connection is in read-only mode.
     */
    private boolean readOnly;
    /**
     * Indicates whether or not we're connected to the server.
     */
    private volatile boolean isConnected;
    /**
     * The allowed profile limit.
     */
    private int profileLimit;
    /**
     * Indicates whether or not activity logging is enabled.
     */
    private boolean activityLoggingEnabled;
    /**
     * A collection of IP addresses bound to the server.
     */
    private Collection<InetAddress> serverIPs;
    /**
     * The admin configuration directory.
     */
    private final File configurationDirectory;
    /**
     * The channel status change manager.
     */
    private final PeerNotificationChannelStatusChangeManager channelStatusChangeManager =
            new PeerNotificationChannelStatusChangeManager();
    /**
     * The site status change manager.
     */
    private final SiteStatusChangeManager siteStatusChangeManager =
            new SiteStatusChangeManager();
    /**
     * A list of connection status change listeners.
     */
    private final List<ConnectionStatusChangeListener> connectionStatusChangeListenerList =
            new LinkedList<ConnectionStatusChangeListener>();
    /**
     * A list of configuration change listeners.
     */
    private final List<ConfigurationChangeListener> configurationChangeListenerList =
            new LinkedList<ConfigurationChangeListener>();
    /**
     * A list of read-only status change listeners.
     */
    private final List<ReadOnlyStatusChangeListener> readOnlyStatusChangeListenerList =
            new LinkedList<ReadOnlyStatusChangeListener>();
    /**
     * A lock used when waiting for a limited period of time for a server response.
     */
    private final ReentrantLock responseWaitLock = new ReentrantLock();
    /**
     * A condition used when waiting for a limited period of time for a server response.
     */
    private final Condition responseWaitCondition = responseWaitLock.newCondition();
    /**
     * Contains the error message if the logon to the server fails.
     */
    private String logonErrorMessage;
    /**
     * A flag used to indicate whether or not the client has received the response to a message sent to the server.
     */
    private boolean responseReceived;
    /**
     * Connect error.
     */
    private Throwable connectError;
    /**
     * A list of profiles received from the server.
     */
    private final List<Profile> profileList = new LinkedList<Profile>();
    /**
     * The connection channel.
     */
    private AsynchronousIOChannel channel;
    /**
     * A map containing profile statistics.
     */
    private final Map<Profile, ProfileStatistics> profileStatisticsMap = new HashMap<Profile, ProfileStatistics>();
    /**
     * A list of peer notification channel status objects.
     */
    private final List<PeerNotificationChannelStatus> pncStatusList = new LinkedList<PeerNotificationChannelStatus>();
    /**
     * A list of site status objects.
     */
    private final List<SiteStatus> siteStatusList = new LinkedList<SiteStatus>();
    /**
     * Used to track the number of received messages when doing a multiple message fetch.
     */
    private int messageCount;
    /**
     * The result code received in a response message.
     */
    private long responseResult;
    /**
     * The error message received in a response message.
     */
    private String responseErrorMessage;
    /**
     * The remote server proxy connection logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServerProxy.class);

    /**
     * Creates an instance of {@code RemoteServerProxy}.
     *
     * @param configurationDirectory the admin configuration directory
     */
    public RemoteServerProxy(File configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
        // Each reply and notification type the server may send is registered here so that its
        // @MessageHandler method below is called.
        registerMessage(AdminLoginResponseMessage.class);
        registerMessage(MulitpleMessageResponseCountMessage.class);
        registerMessage(ProfileMessage.class);
        registerMessage(ChannelStatusMessage.class);
        registerMessage(SiteStatusMessage.class);
        registerMessage(ServerStatisticsMessage.class);
        registerMessage(ChannelStatusUpdateMessage.class);
        registerMessage(SiteStatusUpdateMessage.class);
        registerMessage(RenameProfileResponseMessage.class);
        registerMessage(AddProfileResponseMessage.class);
        registerMessage(DeleteProfileResponseMessage.class);
        registerMessage(UpdateProfileResponseMessage.class);
        registerMessage(ProfileRenameNotificationMessage.class);
        registerMessage(ProfileAddNotificationMessage.class);
        registerMessage(ProfileDeleteNotificationMessage.class);
        registerMessage(ProfileUpdateNotificationMessage.class);
        registerMessage(ClientReadOnlyStatusChangeNotificationMessage.class);
        registerMessage(SetEnableActivityLoggingResponseMessage.class);
        registerMessage(ActivityLoggingStatusChangeNotificationMessage.class);
        setMaxMessagesToProcess(-1);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void addProfile(Profile profile) throws IOException {
        checkState();
        LOGGER.debug("Sending add profile request...");
        sendMessageAndAwaitResponse(new AddProfileRequestMessage(profile));
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void connectTo(EnumSet<ClientOption> clientOptions) throws IOException {
        // getByName(null) returns the loopback address, so the admin channel only ever connects to
        // the local machine.
        InetAddress loopbackInetAddress = InetAddress.getByName(null);
        InetSocketAddress remoteSocketAddress =
                new InetSocketAddress(loopbackInetAddress, getAdminPort());
        LOGGER.debug("Attempting to connect to admin channel at address " + remoteSocketAddress);
        try {
            // Local port 0 lets the system pick any free local port.
            connect(new InetSocketAddress(loopbackInetAddress, 0), remoteSocketAddress, clientOptions);
            // This is set only after the connect, the login and the profile load have all
            // succeeded.
            isConnected = true;
        } catch (InterruptedException exception) {
            throw new IOException("InterruptedException caught while waiting to connect to server", exception);
        }
    }

    /**
     * Retrieves the admin channel port number.
     *
     * @return the admin channel port number
     * @throws IOException if there is a problem retrieving the admin port file
     */
    protected int getAdminPort() throws IOException {
        File portFile = new File(configurationDirectory, ADMIN_PORT_FILE);
        LOGGER.debug("Attempting to retrieve admin port from file \"" +
                portFile.getAbsolutePath() + "\"");
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(new FileInputStream(portFile));
            // readInt takes the first four bytes of the file in big-endian order. For example,
            // bytes 00 00 1F 90 give port 8080. A file shorter than four bytes causes an
            // EOFException.
            int portNumber = inputStream.readInt();
            LOGGER.debug("Using admin port number " + portNumber);
            return portNumber;
        } finally {
            if (inputStream != null) {
                // A failure while closing is ignored so it cannot hide the port already read or
                // the exception already being thrown.
                try {
                    inputStream.close();
                } catch (Exception exception) {
                    // ignore
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void deleteProfile(Profile profile) throws IOException {
        checkState();
        LOGGER.debug("Sending delete profile request...");
        sendMessageAndAwaitResponse(new DeleteProfileRequestMessage(profile));
    }

    /**
     * {@inheritDoc}
     */
    public void disconnectFrom() {
        if (isConnected) {
            isConnected = false;
            // unblock any thread still waiting for a response
            responseResult = -1;
            responseErrorMessage = "Disconnected from server.";
            signalResponseReceived();
            closeChannel(channel);
            removeAllListeners();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void enableActivityLogging(boolean isEnabled) throws IOException {
        checkState();
        LOGGER.debug("Sending set enable activity logging request...");
        sendMessageAndAwaitResponse(new SetEnableActivityLoggingRequestMessage(isEnabled));
    }

    /**
     * {@inheritDoc}
     */
    public int getProfileLimit() {
        checkState();
        return profileLimit;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Collection<ProfileStatistics> getStatistics() throws IOException {
        checkState();
        LOGGER.debug("Sending get statistics request...");
        responseReceived = false;
        sendMessage(channel, new GetStatisticsRequestMessage());
        waitForResponse();
        // The map is copied and then cleared, so the next request starts empty and this result is
        // not shared with the handler thread.
        LinkedList<ProfileStatistics> list = new LinkedList<ProfileStatistics>(profileStatisticsMap.values());
        profileStatisticsMap.clear();
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Collection<PeerNotificationChannelStatus> getStatusOfPeerNotificationChannels() {
        checkState();
        LOGGER.debug("Sending get status of peer notification channels request...");
        responseReceived = false;
        sendMessage(channel, new GetStatusOfChannelsRequestMessage());
        // A timeout is only logged. The list returned may then hold only the entries received so
        // far, or none.
        try {
            waitForResponse();
        } catch (IOException exception) {
            LOGGER.error("Received IOException.", exception);
        }
        LinkedList<PeerNotificationChannelStatus> list = new LinkedList<PeerNotificationChannelStatus>(pncStatusList);
        // The list is cleared after copying, so entries never carry over into the next request.
        pncStatusList.clear();
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Collection<SiteStatus> getStatusOfSites() {
        checkState();
        LOGGER.debug("Sending get status of sites request...");
        responseReceived = false;
        sendMessage(channel, new GetStatusOfSitesRequestMessage());
        // As with the channel status request, a timeout is only logged, and whatever has arrived
        // so far is returned.
        try {
            waitForResponse();
        } catch (IOException exception) {
            LOGGER.error("Received IOException.", exception);
        }
        LinkedList<SiteStatus> list = new LinkedList<SiteStatus>(siteStatusList);
        siteStatusList.clear();
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isActivityLoggingEnabled() {
        return activityLoggingEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Profile> profiles() {
        checkState();
        // create a local clone of the profile list so the client won't run
        // into any concurrency issues
        LinkedList<Profile> list;
        // The copy is taken under the lock so it matches one consistent state of the list. The
        // copy is shallow, so the Profile objects are shared, and a rename notification also
        // changes the names seen through an earlier copy.
        synchronized (profileList) {
            list = new LinkedList<Profile>(profileList);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void renameProfile(Profile profile, String newProfileName) throws IOException {
        checkState();
        LOGGER.debug("Sending rename profile request...");
        sendMessageAndAwaitResponse(new RenameProfileRequestMessage(profile.getProfileName(), newProfileName));
    }

    /**
     * {@inheritDoc}
     */
    public Collection<InetAddress> serverIPs() {
        // Before a successful login this returns an empty list, created lazily. After login it
        // returns the login message's list itself rather than a copy.
        if (serverIPs == null) {
            serverIPs = new LinkedList<InetAddress>();
        }
        return serverIPs;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void updateProfile(Profile profile) throws IOException {
        checkState();
        LOGGER.debug("Sending update profile request...");
        sendMessageAndAwaitResponse(new UpdateProfileRequestMessage(profile));
    }

    /**
     * {@inheritDoc}
     */
    public void addPeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener listener) {
        channelStatusChangeManager.addPeerNotificationChannelStatusChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removePeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener listener) {
        channelStatusChangeManager.removePeerNotificationChannelStatusChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addSiteStatusChangeListener(SiteStatusChangeListener listener) {
        siteStatusChangeManager.addSiteStatusChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeSiteStatusChangeListener(SiteStatusChangeListener listener) {
        siteStatusChangeManager.removeSiteStatusChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        synchronized (connectionStatusChangeListenerList) {
            // A listener that is already in the list, judged by equals, is not added a second
            // time.
            if (!connectionStatusChangeListenerList.contains(listener)) {
                connectionStatusChangeListenerList.add(listener);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        synchronized (connectionStatusChangeListenerList) {
            connectionStatusChangeListenerList.remove(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        synchronized (configurationChangeListenerList) {
            if (!configurationChangeListenerList.contains(listener)) {
                configurationChangeListenerList.add(listener);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeConfigurationChangeListener(ConfigurationChangeListener listener) {
        synchronized (configurationChangeListenerList) {
            configurationChangeListenerList.remove(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addReadOnlyStatusChangeListener(ReadOnlyStatusChangeListener listener) {
        synchronized (readOnlyStatusChangeListenerList) {
            if (!readOnlyStatusChangeListenerList.contains(listener)) {
                readOnlyStatusChangeListenerList.add(listener);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeReadOnlyStatusChangeListener(ReadOnlyStatusChangeListener listener) {
        synchronized (readOnlyStatusChangeListenerList) {
            readOnlyStatusChangeListenerList.remove(listener);
        }
    }

    /**
     * Function called when an login response message is received from the server.
     *
     * @param channel The {@code AsynchronousIOChannel} on which the message was received.
     * @param message The {@code AdminLoginResponseMessage} that was received.
     */
    @MessageHandler
    public void loginResponseMessageReceived(AsynchronousIOChannel channel,
            AdminLoginResponseMessage message) {
        // A result of zero means success. Session settings are taken from the message only in that
        // case, and on failure they keep their earlier values. Either way the waiter is woken.
        if (message.getResult() == 0L) {
            readOnly = message.isConnectionReadOnly();
            profileLimit = message.getProfileLimit();
            activityLoggingEnabled = message.isActivityLoggingEnabled();
            serverIPs = message.getIPList();
            logonErrorMessage = null;
        } else {
            logonErrorMessage = message.getErrorMessage();
        }
        signalResponseReceived();
    }

    /**
     * Called when a multiple message response count message is received.  This message indicates the number of
     * individual message that will be received for the response.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void multipleMessageResponseCountMessageReceived(AsynchronousIOChannel channel,
            MulitpleMessageResponseCountMessage message) {
        // The server sends this count first, followed by that many item messages. Each item
        // handler decrements the counter and signals when it reaches zero. For example, a count of
        // 3 means the third item ends the wait. A count of zero has no items following, so the
        // wait is ended here.
        messageCount = message.getMessageCount();
        LOGGER.debug("Received MessageResponseCountMessage; message count = " + messageCount);
        if (messageCount == 0) {
            signalResponseReceived();
        }
    }

    /**
     * Called when a profile message is received.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void profileMessageReceived(AsynchronousIOChannel channel, ProfileMessage message) {
        Profile profile = message.profile();
        synchronized (profileList) {
            profileList.add(profile);
        }
        // if we've received all messages, then stop waiting for the response
        if (--messageCount == 0) {
            signalResponseReceived();
        }
    }

    /**
     * Called when a channel status message is received.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void channelStatusMessageReceived(AsynchronousIOChannel channel, ChannelStatusMessage message) {
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(message.profileName());
        try {
            PeerNotificationChannelStatus channelStatus = new PeerNotificationChannelStatus(profile,
                    new InetSocketAddress(InetAddress.getByName(message.listenIP()), message.listenPort()),
                    message.status(),
                    message.siteCount());
            pncStatusList.add(channelStatus);
        } catch (UnknownHostException exception) {
            LOGGER.error("Received UnknownHostException.", exception);
        }
        // if we've received all messages, then stop waiting for the response
        if (--messageCount == 0) {
            signalResponseReceived();
        }
    }

    /**
     * Called when a site status message is received.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void siteStatusMessageReceived(AsynchronousIOChannel channel, SiteStatusMessage message) {
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(message.profileName());
        try {
            SiteStatus siteStatus = new SiteStatus(profile,
                    message.siteName(),
                    message.serverName(),
                    new InetSocketAddress(InetAddress.getByName(message.pncIP()), message.pncPort()),
                    InetAddress.getByName(message.serverIP()),
                    message.serverType(),
                    message.listenerStates());
            siteStatusList.add(siteStatus);
        } catch (UnknownHostException exception) {
            LOGGER.error("Received UnknownHostException.", exception);
        }
        // if we've received all messages, then stop waiting for the response
        if (--messageCount == 0) {
            signalResponseReceived();
        }
    }

    /**
     * Called when a server statistics message is received.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void serverStatisticsMessageReceived(AsynchronousIOChannel channel, ServerStatisticsMessage message) {
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(message.profileName());
        try {
            ServerStatistics statistics = new ServerStatistics(profile,
                    InetAddress.getByName(message.serverIP()),
                    message.statistics());
            // Statistics from several servers are merged into one ProfileStatistics only when the
            // freshly built, name-only Profile objects compare equal as HashMap keys.
            ProfileStatistics profileStatistics = profileStatisticsMap.get(profile);
            if (profileStatistics == null) {
                profileStatistics = new ProfileStatistics(profile);
                profileStatisticsMap.put(profile, profileStatistics);
            }
            profileStatistics.addServerStatisticsEntry(statistics);
        } catch (UnknownHostException exception) {
            LOGGER.error("Received UnknownHostException.", exception);
        }
        // if we've received all messages, then stop waiting for the response
        if (--messageCount == 0) {
            signalResponseReceived();
        }
    }

    /**
     * Called when a channel status update message is received.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void channelStatusUpdateMessageReceived(AsynchronousIOChannel channel,
            ChannelStatusUpdateMessage message) {
        LOGGER.debug("Received ChannelStatusUpdateMessage message of type " + message.updateType() + "...");
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(message.profileName());
        try {
            PeerNotificationChannelStatus channelStatus = new PeerNotificationChannelStatus(profile,
                    new InetSocketAddress(InetAddress.getByName(message.listenIP()), message.listenPort()),
                    message.status(),
                    message.siteCount());
            // An update type other than ADD, DELETE or UPDATE fires no event.
            switch (message.updateType()) {
                case ADD:
                    LOGGER.debug("Firing channel added event...");
                    channelStatusChangeManager.fireChannelAddedEvent(channelStatus);
                    break;
                case DELETE:
                    LOGGER.debug("Firing channel deleted event...");
                    channelStatusChangeManager.fireChannelRemovedEvent(channelStatus);
                    break;
                case UPDATE:
                    LOGGER.debug("Firing channel updated event...");
                    channelStatusChangeManager.fireChannelStatusChangeEvent(channelStatus);
                    break;
            }
        } catch (UnknownHostException exception) {
            LOGGER.error("Received UnknownHostException.", exception);
        }
    }

    /**
     * Called when a site status update message is received.
     *
     * @param channel the channel the message was received on
     * @param message the message that was received
     */
    @MessageHandler
    public void siteStatusUpdateMessageReceived(AsynchronousIOChannel channel, SiteStatusUpdateMessage message) {
        LOGGER.debug("site status update message received for profile " + message.profileName());
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(message.profileName());
        try {
            SiteStatus siteStatus = new SiteStatus(profile,
                    message.siteName(),
                    message.serverName(),
                    new InetSocketAddress(InetAddress.getByName(message.pncIP()), message.pncPort()),
                    InetAddress.getByName(message.serverIP()),
                    message.serverType(),
                    message.listenerStates());
            switch (message.updateType()) {
                case ADD:
                    LOGGER.debug("Firing site added event...");
                    siteStatusChangeManager.fireSiteAddedEvent(siteStatus);
                    break;
                case DELETE:
                    LOGGER.debug("Firing site deleted event...");
                    siteStatusChangeManager.fireSiteRemovedEvent(siteStatus);
                    break;
                case UPDATE:
                    LOGGER.debug("Firing site updated event...");
                    siteStatusChangeManager.fireSiteStatusChangeEvent(siteStatus);
                    break;
            }
        } catch (UnknownHostException exception) {
            LOGGER.error("Error occurred while create PNC listen address", exception);
        }
    }

    @MessageHandler
    public void renameProfileResponseMessageReceived(AsynchronousIOChannel channel,
            RenameProfileResponseMessage message) {
        responseMessageReceived(channel, message);
    }

    @MessageHandler
    public void profileRenameNotificationMessageReceived(AsynchronousIOChannel channel,
            ProfileRenameNotificationMessage message) {
        LOGGER.debug("ProfileRenameNotificationMessage received.");
        synchronized (profileList) {
            // update the profile list
            for (Profile profile : profileList) {
                // Only the first profile with the old name is renamed, and it is changed in place
                // rather than replaced.
                if (profile.getProfileName().equals(message.oldProfileName())) {
                    profile.getProfileConfig().setProfileName(message.newProfileName());
                    break;
                }
            }
        }
        fireProfileRenamedEvent(message.oldProfileName(), message.newProfileName());
    }

    @MessageHandler
    public void profileAddNotificationMessageReceived(AsynchronousIOChannel channel,
            ProfileAddNotificationMessage message) {
        LOGGER.debug("profileAddNotificationMessageReceived received.");
        synchronized (profileList) {
            // The list is updated before listeners are told, so a listener that calls profiles()
            // already sees the new profile.
            profileList.add(message.profile());
        }
        fireProfileAddedEvent(message.profile());
    }

    @MessageHandler
    public void profileDeleteNotificationMessageReceived(AsynchronousIOChannel channel,
            ProfileDeleteNotificationMessage message) {
        LOGGER.debug("profileDeleteNotificationMessageReceived received.");
        // List.remove uses equals, so this name-only Profile removes an entry only if Profile
        // equality matches on the name.
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(message.profileName());
        synchronized (profileList) {
            profileList.remove(profile);
        }
        fireProfileDeletedEvent(message.profileName());
    }

    @MessageHandler
    public void profileUpdateNotificationMessageReceived(AsynchronousIOChannel channel,
            ProfileUpdateNotificationMessage message) {
        LOGGER.debug("profileUpdateNotificationMessageReceived received.");
        // The entry with the same name in profileList is replaced before listeners are told.
        synchronized (profileList) {
            for (ListIterator<Profile> iterator = profileList.listIterator(); iterator.hasNext();) {
                if (iterator.next().getProfileName().equals(message.profile().getProfileName())) {
                    iterator.set(message.profile());
                    break;
                }
            }
        }
        fireProfileUpdatedEvent(message.profile());
    }

    @MessageHandler
    public void activityLoggingStatusChangeNotificationMessageReceived(AsynchronousIOChannel channel,
            ActivityLoggingStatusChangeNotificationMessage message) {
        LOGGER.debug("ActivityLoggingStatusChangeNotificationMessage received.");
        activityLoggingEnabled = message.isActivityLoggingEnabled();
        fireActivityLoggingStatusChangeEvent(activityLoggingEnabled);
    }

    @MessageHandler
    public void addProfileResponseMessageReceived(AsynchronousIOChannel channel,
            AddProfileResponseMessage message) {
        responseMessageReceived(channel, message);
    }

    @MessageHandler
    public void deleteProfileResponseMessageReceived(AsynchronousIOChannel channel,
            DeleteProfileResponseMessage message) {
        responseMessageReceived(channel, message);
    }

    @MessageHandler
    public void updateProfileResponseMessageReceived(AsynchronousIOChannel channel,
            UpdateProfileResponseMessage message) {
        responseMessageReceived(channel, message);
    }

    @MessageHandler
    public void clientReadOnlyStatusChangeNotificationMessageReceived(AsynchronousIOChannel channel,
            ClientReadOnlyStatusChangeNotificationMessage message) {
        LOGGER.debug("clientReadOnlyStatusChangeNotificationMessageReceived received.");
        // The field is updated before the event is fired, so a listener that calls isReadOnly sees
        // the new value.
        readOnly = message.isReadOnly();
        fireReadOnlyStatusChangeEvent(readOnly);
    }

    @MessageHandler
    public void setEnableActivityLoggingResponseMessageReceived(AsynchronousIOChannel channel,
            SetEnableActivityLoggingResponseMessage message) {
        responseMessageReceived(channel, message);
    }

    public void connectCompleted(IOCompletionStatus completionStatus) {
        // Reading starts only after a successful connect. Without it, no reply, including the
        // login reply, would ever be delivered.
        if (completionStatus.result() == IOCompletionStatus.Result.SUCCESS) {
            LOGGER.debug("Connect to server succeeded.");
            // the connection established successfully - initiate a read
            initiateRead(channel);
            connectError = null;
        } else {
            connectError = completionStatus.getError();
            LOGGER.debug("Connect to server failed:", connectError);
        }
        signalResponseReceived();
    }

    protected void responseMessageReceived(AsynchronousIOChannel channel, AbstractResponseMessage message) {
        // the server has completed the request - save the results and signal that the wait for response is complete
        responseResult = message.getResult();
        responseErrorMessage = message.getErrorMessage();
        LOGGER.debug("Response message received; result = " + responseResult +
                ", message = \"" + responseErrorMessage + "\"");
        signalResponseReceived();
    }

    /**
     * Checks the state of the client proxy.  If it's not correct, throws an {@code IllegalStateException}.
     */
    protected void checkState() {
        // Only the isConnected flag is checked. It is set when connectTo succeeds and cleared when
        // the connection is closed or drops.
        if (!isConnected()) {
            throw new IllegalStateException("No connection established.");
        }
    }

    /**
     * Sends an individual message to the server and waits for a response before returning.
     *
     * @param message the message to send
     * @throws IOException if an I/O occurs while sending the message
     */
    protected void sendMessageAndAwaitResponse(Message message) throws IOException {
        // send the message, wait for the response and raise an exception if the response returned an error code
        responseReceived = false;
        responseResult = 0;
        // The flag was cleared above, before the send, so a fast reply setting it to true is not
        // overwritten. This same order is repeated before every other send.
        sendMessage(channel, message);
        waitForResponse();
        // Zero means success, and any other result turns into an IOException carrying the server's
        // message. The login handler records failure in logonErrorMessage, not responseResult, so
        // a rejected login is caught after this call returns, in connect.
        if (responseResult != 0) {
            throw new IOException(responseErrorMessage);
        }
    }

    /**
     * Fires a connection-lost event.
     *
     * @param reason the reason
     */
    protected void fireConnectionLostEvent(ConnectionStatusChangeListener.Reason reason) {
        // Listeners are called while the list lock is held. Because the lock is reentrant, a
        // listener that adds or removes a listener on this same list from inside its callback
        // would change the LinkedList during iteration.
        synchronized (connectionStatusChangeListenerList) {
            for (ConnectionStatusChangeListener listener : connectionStatusChangeListenerList) {
                listener.connectionLost(reason);
            }
        }
    }

    /**
     * Fires a profile-renamed event.
     *
     * @param oldProfileName the old profile name
     * @param newProfileName the new profile name
     */
    protected void fireProfileRenamedEvent(String oldProfileName, String newProfileName) {
        synchronized (configurationChangeListenerList) {
            for (ConfigurationChangeListener listener : configurationChangeListenerList) {
                listener.profileRenamed(oldProfileName, newProfileName);
            }
        }
    }

    /**
     * Fires a profile-added event.
     *
     * @param profile the profile
     */
    protected void fireProfileAddedEvent(Profile profile) {
        synchronized (configurationChangeListenerList) {
            for (ConfigurationChangeListener listener : configurationChangeListenerList) {
                listener.profileAdded(profile);
            }
        }
    }

    /**
     * Fires a profile-deleted event.
     *
     * @param profileName the name of the deleted profile
     */
    protected void fireProfileDeletedEvent(String profileName) {
        synchronized (configurationChangeListenerList) {
            for (ConfigurationChangeListener listener : configurationChangeListenerList) {
                listener.profileDeleted(profileName);
            }
        }
    }

    /**
     * Fires a profile-updated event.
     *
     * @param profile the updated profile
     */
    protected void fireProfileUpdatedEvent(Profile profile) {
        synchronized (configurationChangeListenerList) {
            for (ConfigurationChangeListener listener : configurationChangeListenerList) {
                listener.profileUpdated(profile);
            }
        }
    }

    /**
     * Fires an activity logging status change event.
     *
     * @param isEnabled a flag indicating the activity logging status
     */
    protected void fireActivityLoggingStatusChangeEvent(boolean isEnabled) {
        synchronized (configurationChangeListenerList) {
            for (ConfigurationChangeListener listener : configurationChangeListenerList) {
                listener.activityLoggingStatusChanged(isEnabled);
            }
        }
    }

    /**
     * Fires a read-only status change event.
     *
     * @param readOnly the read-only status value
     */
    protected void fireReadOnlyStatusChangeEvent(boolean readOnly) {
        synchronized (readOnlyStatusChangeListenerList) {
            for (ReadOnlyStatusChangeListener listener : readOnlyStatusChangeListenerList) {
                listener.readOnlyStatusChanged(readOnly);
            }
        }
    }

    /**
     * Connects to the remote server.
     *
     * @param localAddr    the local address to use
     * @param remoteAddr   the remote address to use
     * @param clientOptions client option flags
     * @throws IOException          if an I/O error occurs while connecting
     * @throws InterruptedException if the thread is interrupted while waiting for a response
     */
    protected void connect(SocketAddress localAddr,
            InetSocketAddress remoteAddr,
            EnumSet<ClientOption> clientOptions) throws IOException, InterruptedException {
        // initiate an asynchronous connect
        responseReceived = false;
        // The flag is cleared before initiateConnect because connectCompleted may run on another
        // thread before waitForResponse takes the lock.
        channel = AsynchronousIOChannel.create();
        channel.initiateConnect(localAddr, remoteAddr, this);
        try {
            // wait for the connect to complete
            waitForResponse();
            // connectCompleted signals on both success and failure, so waking up here does not
            // mean the connect worked. connectError tells the two apart.
            if (connectError != null) {
                throw new IOException("Connect to server failed", connectError);
            }
            LOGGER.debug("Sending admin login request message...");
            sendMessageAndAwaitResponse(new AdminLoginRequestMessage(CLIENT_VERSION_NUMBER_MAJOR,
                    CLIENT_VERSION_NUMBER_MINOR, clientOptions));
            // A login failure is reported only through logonErrorMessage. A successful login sets
            // it back to null.
            if (logonErrorMessage != null)
                throw new IOException("Server login failed : " + logonErrorMessage);

            // load profiles
            loadProfiles();
        } catch (IOException exception) {
            // close the channel
            closeChannel(channel);
            // re-throw
            throw exception;
        }
    }

    /**
     * Loads the configuration profiles from the server.
     */
    protected void loadProfiles() throws IOException {
        // The list is cleared before the request so it holds only the profiles from this fetch.
        // The server answers with a count message followed by one ProfileMessage per profile.
        synchronized (profileList) {
            profileList.clear();
        }
        LOGGER.debug("Sending get profiles request...");
        responseReceived = false;
        sendMessage(channel, new GetProfilesRequestMessage());
        waitForResponse();
    }

    protected Logger getLogger() {
        return LOGGER;
    }

    protected void channelClosed(AsynchronousIOChannel channel) {
        logDebug("Remote server at address " + channel.remoteAddress().getHostName() + " disconnected.");
        // The client is closed before the channel, so waiters are woken and the event is fired
        // even if closing the channel fails.
        closeClient();
        closeChannel(channel);
    }

    protected void readErrorOccurred(AsynchronousIOChannel channel, Throwable cause) {
        super.readErrorOccurred(channel, cause);
        // Base read-error handling runs first, and then the waiter is released and listeners are
        // told the connection dropped.
        closeClient();
    }

    protected void writeErrorOccurred(AsynchronousIOChannel channel, Throwable cause) {
        super.writeErrorOccurred(channel, cause);
        closeClient();
    }

    /**
     * Closes the client, unblocking any thread which may be waiting for a response.
     */
    protected void closeClient() {
        // Any waiter is released first, so even if a listener throws, no caller stays blocked.
        // Listeners are removed only after the connection-lost event, so each one receives it
        // exactly once.
        isConnected = false;
        responseResult = -1;
        responseErrorMessage = "Connection to server lost.";
        signalResponseReceived();
        fireConnectionLostEvent(ConnectionStatusChangeListener.Reason.CONNECTION_DROPPED);
        removeAllListeners();
    }

    /**
     * Removes all listeners from the various event handling subsystems.
     */
    protected void removeAllListeners() {
        channelStatusChangeManager.removeAllListeners();
        siteStatusChangeManager.removeAllListeners();
        synchronized (readOnlyStatusChangeListenerList) {
            readOnlyStatusChangeListenerList.clear();
        }
        synchronized (connectionStatusChangeListenerList) {
            connectionStatusChangeListenerList.clear();
        }
        synchronized (configurationChangeListenerList) {
            configurationChangeListenerList.clear();
        }
    }

    /**
     * Called when a message response is received.
     */
    protected void signalResponseReceived() {
        // signal the thread waiting for the response
        responseWaitLock.lock();
        try {
            // The flag is set under the lock so a waiter that checks it and then awaits cannot
            // miss the signal. Fields the handlers wrote before this call are visible to the woken
            // thread through the lock hand-off.
            responseReceived = true;
            responseWaitCondition.signal();
        } finally {
            responseWaitLock.unlock();
        }
    }

    /**
     * Waits for a response to a previously sent message.
     *
     * @throws IOException if the wait times out, or if a system error occurs
     */
    protected void waitForResponse() throws IOException {
        // The caller must clear responseReceived before sending, not here. A reply can arrive and
        // set the flag before this method takes the lock, and the loop then returns at once
        // without waiting. The timeout restarts each time await wakes and finds the flag still
        // false. On timeout, IOException is thrown. On interruption, the method logs and returns
        // normally, so the caller goes on as if a reply had come.
        try {
            responseWaitLock.lock();
            // wait for the response to be received
            while (!responseReceived) {
                if (!responseWaitCondition.await(MAX_RESPONSE_WAIT_TIME_IN_MILLISECONDS, TimeUnit.MILLISECONDS)) {
                    // we timed out
                    throw new IOException("Timed out while waiting for response from server.");
                }
            }
        } catch (InterruptedException exception) {
            // If this thread was interrupted around the time a signal reached it, passing the
            // signal on wakes any other thread waiting on the same condition.
            responseWaitCondition.signal();
            LOGGER.error("InterruptedException caught while processing get profiles response.");
        } finally {
            responseWaitLock.unlock();
        }
    }
}
