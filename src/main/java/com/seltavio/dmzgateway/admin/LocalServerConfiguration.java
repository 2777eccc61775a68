/*
 * Simulates a gateway server inside the admin process. It loads and saves real profile
 * configuration from a shared directory, but fills in peer notification channel statuses,
 * per-profile statistics and remote site statuses with random values. connectTo resolves the
 * directory, loads the configuration and rebuilds the four status maps from the loaded profiles.
 * It then starts a timer task that changes a random channel state and listener state every half
 * second and fires change events. Profile edits update the profile manager and the status maps,
 * fire the matching added or removed events, and persist through saveConfiguration, which needs
 * the ConfigurationManager that connectTo creates.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.application.ApplicationState;
import com.seltavio.common.application.ApplicationUtils;
import com.seltavio.common.util.GlobalTimer;
import com.seltavio.common.util.IOUtils;
import com.seltavio.common.util.InetAddressUtils;
import com.seltavio.dmzgateway.admin.mx.ClientOption;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.server.ConfigurationManager;
import com.seltavio.dmzgateway.server.DMZGatewayServerConfig;
import com.seltavio.dmzgateway.server.DMZGatewayServerIfc;
import com.seltavio.dmzgateway.server.log.SystemLog;
import com.seltavio.dmzgateway.server.log.W3CLog;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalServerConfiguration extends AbstractServerProxy implements DMZGatewayServerIfc {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalServerConfiguration.class);
    private static final String RESOURCE_BUNDLE = "com.seltavio.dmzgateway.server.DMZGatewayServer";
    /**
     * Loaded once at class initialisation; if the bundle cannot be found, getBundle throws and the
     * class fails to initialise, along with the two name constants read from it.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
    protected static final String SHARED_CONFIGURATION_DIRECTORY_KEY = "DMZSharedConfigurationDirectory";
    protected static final String CONFIGURATION_DTD_FILENAME = "gwconfig.dtd";
    protected static final String CONFIGURATION_DTD_RESOURCE = "com/seltavio/dmzgateway/server/gwconfig.dtd";

    // application-specific info key/resource-bundle key
    protected static final String APPLICATION_NAME_EXTERNAL = resourceBundle.getString("ApplicationNameExternal");
    private static final String VERSION_FILENAME = "VERSION.txt";
    private static final String APPLICATION_NAME_INTERNAL = resourceBundle.getString("ApplicationNameInternal");

    private final ApplicationState applicationState = new ApplicationState();
    private final String versionNumber;
    private File configurationDirectory;
    /**
     * Created on each connectTo from the configuration directory; saveConfiguration dereferences
     * it, so every edit method needs a prior successful connectTo.
     */
    private ConfigurationManager configurationManager;

    private DMZGatewayServerConfig serverConfig = null;
    private ProfileManager profileManager = null;
    private static final SystemLog SYSTEMLOG = null;
    private final W3CLog w3cLog;

    @Override
    public DMZGatewayServerConfig getConfiguration() {
        return serverConfig;
    }

    @Override
    public void setConfiguration(DMZGatewayServerConfig config) {
        serverConfig = config;
    }

    @Override
    public ProfileManager getProfileManager() {
        return profileManager;
    }

    @Override
    public void setProfileManager(ProfileManager profileManager) {
        this.profileManager = profileManager;
    }

    @Override
    public SystemLog getSystemLog() {
        return SYSTEMLOG;
    }

    @Override
    public W3CLog getW3CLog() {
        return w3cLog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationNameExternal() {
        return APPLICATION_NAME_EXTERNAL;
    }

    public String getApplicationNameInternal() {
        return APPLICATION_NAME_INTERNAL;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersionNumber() {
        return versionNumber;
    }

    /**
     * Default constructor
     */
    public LocalServerConfiguration() {
        w3cLog = new W3CLog(true, getApplicationNameExternal(), getVersionNumber());
        versionNumber = ApplicationUtils.initializeVersionNumber(resourceBundle.getString("DefaultVersionNumber"), VERSION_FILENAME, LoggerFactory.getLogger(LocalServerConfiguration.class));
    }

    /**
     * Returns the current {@link #setConfigurationDirectory(java.io.File)  shared configuration directory}.
     *
     * @return the configuration directory for the application
     */
    public File getConfigurationDirectory() {
        return configurationDirectory;
    }

    @Override
    public void connectTo(EnumSet<ClientOption> enabledOptions) throws IOException {
        // Order matters here: the ConfigurationManager is built from the configuration directory,
        // and the status maps are built from profiles(), which reads profileManager, so the load
        // has to come before them. Any failure, including an InstantiationException from the
        // directory step, is only logged, which leaves isConnected false and no refresh task
        // scheduled.
        try {
            initializeSharedConfigurationDirectory();

            loadConfiguration();
            createPeerNotificationChannelStatus();

            // A new task is created on every connect because a cancelled TimerTask cannot be
            // scheduled again; its first run comes after 500 ms, then one every 500 ms.
            refreshTask = new RefreshTask();
            GlobalTimer.getInstance().schedule(refreshTask, UPDATE_INTERVAL_IN_MILLISECONDS,
                    UPDATE_INTERVAL_IN_MILLISECONDS);
            isConnected = true;
        } catch (Exception ex) {
            LOGGER.error("Received Exception.", ex);
        }
    }

    @Override
    public void disconnectFrom() {
        // This only stops the random updates; the status maps keep their contents until the next
        // connectTo clears and rebuilds them.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        isConnected = false;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean isReadOnly() {
        // Callers may edit, and each edit method persists through saveConfiguration.
        return false;
    }

    @Override
    public int getProfileLimit() {
        // Delegates to profileManager, which stays null until setProfileManager is called.
        return profileManager.getProfileLimit();
    }

    @Override
    public Collection<Profile> profiles() {
        return profileManager.getProfiles();
    }

    @Override
    public void addProfile(Profile profile) throws IOException {
        // The profile is registered before its channels are built, and the configuration is saved
        // last. A specific-IP profile gets one channel at its own address and port. Any other
        // profile gets one channel per server IP matched by its address setting, and addresses
        // already owned by another profile are marked as already assigned.
        profileManager.addProfile(profile);
        final ProfileConfig config = profile.getProfileConfig();
        if (config.isPNCAddressSpecificIP()) {
            final InetSocketAddress address = new InetSocketAddress(config.getPNCIPAddress(), config.getPNCPort());
            createPnc(address, profile);
        } else {
            createPeerNotificationChannelsForIPGroupProfile(profile);
        }
        saveConfiguration();
    }

    @Override
    public void deleteProfile(Profile profile) throws IOException {
        // Stays null unless this is an IP-group profile and another profile has the same PNC port
        // and an equal PNC address string; the first such profile in profiles() order wins.
        Profile newAssociatedProfile = null;

        // Find another profile that shares this profile's listen address and port
        if (!profile.getProfileConfig().isPNCAddressSpecificIP()) {
            final int pncPort = profile.getProfileConfig().getPNCPort();
            for (Profile aProfile : profiles()) {
                if (aProfile.equals(profile)) {
                    continue;
                }
                if (aProfile.getProfileConfig().getPNCPort() == pncPort &&
                        aProfile.getProfileConfig().getPNCIPAddress().equals(
                                profile.getProfileConfig().getPNCIPAddress())) {
                    newAssociatedProfile = aProfile;
                    break;
                }
            }
        }

        // The state maps are cleaned while the profile is still in the manager; the manager entry,
        // the statistics and the saved configuration follow.
        removeProfileFromStateMap(profile, newAssociatedProfile);

        profileManager.removeProfile(profile);
        statsMap.remove(profile);
        saveConfiguration();
    }

    /**
     * Drops every listen address owned by the profile, fires a removed event for each of its
     * sites, then removes its channel statuses. A specific-IP profile announces only its first
     * status as removed. If a successor is given, that status is re-pointed to it, and the
     * successor's equal entry takes over its values and listen address and is announced as
     * changed. Other profiles announce every channel as removed.
     */
    protected void removeProfileFromStateMap(Profile profile, Profile newAssociatedProfile) {

        // An explicit iterator is used so entries can be removed during the scan; removing from
        // this HashMap inside a for-each loop would throw ConcurrentModificationException.
        Iterator<Map.Entry<InetSocketAddress, Profile>> iter = listenAddressMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<InetSocketAddress, Profile> entry = iter.next();
            if (entry.getValue().equals(profile)) {
                iter.remove();
            }
        }

        final List<SiteStatus> removedSiteStatuses = siteStatusMap.remove(profile);
        if (removedSiteStatuses != null) {
            for (SiteStatus siteStatus : removedSiteStatuses) {
                fireSiteRemovedEvent(siteStatus);
            }
        }
        final List<PeerNotificationChannelStatus> statuses = statusMap.remove(profile);
        if (statuses != null) {
            if (profile.getProfileConfig().isPNCAddressSpecificIP()) {
                final PeerNotificationChannelStatus pncStatus = statuses.get(0);
                fireChannelRemovedEvent(pncStatus);

                if (newAssociatedProfile != null) {
                    final List<PeerNotificationChannelStatus> newAssociatedProfileList = statusMap.get(
                            newAssociatedProfile);
                    pncStatus.setProfile(newAssociatedProfile);
                    // indexOf relies on PeerNotificationChannelStatus equality; -1 means the
                    // successor has no matching channel, and nothing is reassigned.
                    int nextIndex = newAssociatedProfileList.indexOf(pncStatus);
                    if (nextIndex != -1) {
                        final PeerNotificationChannelStatus nextPncStatus = newAssociatedProfileList.get(nextIndex);
                        nextPncStatus.assignValues(pncStatus);
                        listenAddressMap.put(pncStatus.listenAddress(), newAssociatedProfile);
                        fireChannelStatusChangeEvent(nextPncStatus);
                    }
                }
            } else {
                for (PeerNotificationChannelStatus pncStatus : statuses) {
                    fireChannelRemovedEvent(pncStatus);
                }
            }
        }

    }

    @Override
    public void renameProfile(Profile profile, String newName) throws IOException {
        // The copy carries the new name, and every map keyed by the old profile is re-keyed to it.
        // Each channel and site is announced as removed and then added, so listeners drop rows
        // tied to the old profile and show the new one. The rename event fires last, after the
        // save, with the old name read from the unchanged original.
        final Profile newProfile = new Profile(profile);
        newProfile.getProfileConfig().setProfileName(newName);

        final List<PeerNotificationChannelStatus> channelStatuses = statusMap.remove(profile);
        if (channelStatuses != null) {
            for (PeerNotificationChannelStatus channelStatus : channelStatuses) {
                fireChannelRemovedEvent(channelStatus);
                channelStatus.setProfile(newProfile);
                fireChannelAddedEvent(channelStatus);
            }
            statusMap.put(newProfile, channelStatuses);
        }
        final ProfileStatistics profileStatistics = statsMap.remove(profile);
        if (profileStatistics != null) {
            profileStatistics.setProfile(newProfile);
            statsMap.put(newProfile, profileStatistics);
        }
        // Unlike removal, setValue on an entry is allowed during iteration, so listen addresses
        // move to the new profile in place.
        for (Map.Entry<InetSocketAddress, Profile> entry : listenAddressMap.entrySet()) {
            if (entry.getValue().equals(profile)) {
                entry.setValue(newProfile);
            }
        }
        final List<SiteStatus> siteStatuses = siteStatusMap.remove(profile);
        if (siteStatuses != null) {
            for (SiteStatus siteStatus : siteStatuses) {
                fireSiteRemovedEvent(siteStatus);
                siteStatus.setProfile(newProfile);
                fireSiteAddedEvent(siteStatus);
            }
            siteStatusMap.put(newProfile, siteStatuses);
        }

        // Removing before adding keeps the manager from holding both the old and the renamed
        // profile.
        profileManager.removeProfile(profile);
        profileManager.addProfile(newProfile);
        saveConfiguration();
        fireProfileRenamedEvent(profile.getProfileName(), newName);
    }

    @Override
    public void updateProfile(Profile profile) throws IOException {
        // Remove-then-add swaps in the given instance for the one the manager holds as equal.
        // Channel, site and statistics entries are not rebuilt, so a changed PNC address or port
        // shows up only after the next connectTo.
        profileManager.removeProfile(profile);
        profileManager.addProfile(profile);
        saveConfiguration();
    }

    @Override
    public boolean isActivityLoggingEnabled() {
        // Reads serverConfig, which is null until setConfiguration is called.
        return serverConfig.isVerboseLoggingEnabled();
    }

    @Override
    public void enableActivityLogging(boolean activityLoggingEnabled) throws IOException {
        serverConfig.setVerboseLoggingEnabled(activityLoggingEnabled);
        saveConfiguration();
    }

    @Override
    public Collection<InetAddress> serverIPs() {
        // The "All" selector lists every network interface address; generateListenerStates builds
        // its listeners from this list.
        return InetAddressUtils.getNetworkInterfaceIPList("All");
    }

    public Collection<InetAddress> serverIPs(String pncAddress) {
        // Passes a profile's PNC address setting straight through, so an IP-group profile gets one
        // channel per address returned here.
        return InetAddressUtils.getNetworkInterfaceIPList(pncAddress);
    }

    /**
     * Loads the configuration from the configuration directory.
     *
     * @return true if the configuration was loaded
     */
    private boolean loadConfiguration() {
        configurationManager = new ConfigurationManager(getConfigurationDirectory());

        return configurationManager.loadConfiguration(this);
    }

    /**
     * Initialize the location of the shared configuration directory.
     *
     * @throws InstantiationException If a problem occurs creating the configuration directory when instructed to via a
     * system property
     */
    private void initializeSharedConfigurationDirectory() throws InstantiationException {
        // default to the current working directory
        setConfigurationDirectory(IOUtils.getCurrentWorkingDirectory());

        // ...but the directory *may* be overridden via a system property; note: targetConfigurationDir may be relative
        String targetConfigurationDir = System.getProperty(SHARED_CONFIGURATION_DIRECTORY_KEY);
        // A property that is absent or only whitespace leaves the working directory in place; the
        // value is trimmed before use and may be relative to the working directory.
        if (targetConfigurationDir != null) {
            targetConfigurationDir = targetConfigurationDir.trim();

            if (targetConfigurationDir.length() > 0) {
                File file = new File(targetConfigurationDir);
                // if the system property refers to a directory (either relative or absolute), ensure it exists before
                // making it the configuration dir; attempts to create it if necessary.
                if (file.exists()) {
                    if (file.isDirectory()) {
                        setConfigurationDirectory(file);
                    } else {
                        // A path that exists but is a file is rejected, not replaced.
                        throw new InstantiationException("Failed to create shared configuration directory \"" +
                                targetConfigurationDir + "\" specified in System Property \"" +
                                SHARED_CONFIGURATION_DIRECTORY_KEY + "\". Path is not a directory");
                    }
                } else {
                    // try to create the directory
                    if (file.mkdir()) {
                        LOGGER.info("Created shared configuration directory \"" + file.getAbsolutePath() + "\"");
                        setConfigurationDirectory(file);
                    } else {
                        // mkdir creates only the last path element, so a path whose parent is
                        // missing also lands here.
                        throw new InstantiationException(
                                "Failed to create shared configuration directory \"" + targetConfigurationDir +
                                        "\" specified in System Property \"" + SHARED_CONFIGURATION_DIRECTORY_KEY +
                                        "\". Please ensure the path is valid and the appropriate security " +
                                        "permissions have been configured to allow access to the path.");
                    }
                }
            }
        }

        LOGGER.info("Using shared configuration directory \"" + getConfigurationDirectory().getAbsolutePath() + "\"");
    }

    /**
     * Sets the currently referenced configuration directory. This method does not perform any IO; it only sets the
     * value.
     *
     * @param configurationDirectory The new configuration directory
     */
    protected void setConfigurationDirectory(File configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
    }

    /**
     * Attempts to persist the currently loaded configuration
     *
     * @return true if the configuration was saved
     */
    public final boolean saveConfiguration() {
        // Passes this instance to the ConfigurationManager, so whatever getConfiguration and
        // getProfileManager hold at that moment is what gets written.
        return configurationManager.saveConfiguration(this);
    }

    /*=======================================================================*/
    private final Map<Profile, List<PeerNotificationChannelStatus>> statusMap =
            new ConcurrentHashMap<Profile, List<PeerNotificationChannelStatus>>();
    /**
     * One ProfileStatistics per profile, holding one ServerStatistics entry for each channel that
     * createPnc built for it.
     */
    private final Map<Profile, ProfileStatistics> statsMap = new HashMap<Profile, ProfileStatistics>();
    /**
     * Records which profile owns each channel socket address.
     * createPeerNotificationChannelsForIPGroupProfile checks it to flag collisions, and createPnc
     * overwrites any earlier owner.
     */
    private final Map<InetSocketAddress, Profile> listenAddressMap = new HashMap<InetSocketAddress, Profile>();
    /**
     * Simulated remote sites per profile, with one or two added for each active channel.
     */
    private final Map<Profile, List<SiteStatus>> siteStatusMap = new ConcurrentHashMap<Profile, List<SiteStatus>>();

    @Override
    public Collection<PeerNotificationChannelStatus> getStatusOfPeerNotificationChannels() {
        // Flattens every profile's list into a new list. The status objects themselves are the
        // shared ones the refresh task changes, so callers see later updates.
        final List<PeerNotificationChannelStatus> channelStatuses = new LinkedList<PeerNotificationChannelStatus>();
        for (List<PeerNotificationChannelStatus> statusList : statusMap.values()) {
            channelStatuses.addAll(statusList);
        }
        return channelStatuses;
    }

    @Override
    public Collection<ProfileStatistics> getStatistics() throws IOException {
        // randomly advances the mock statistics before returning them
        this.updateStatistics();
        // Returns the live values view of statsMap, not a copy.
        return statsMap.values();
    }

    @Override
    public Collection<SiteStatus> getStatusOfSites() {
        final List<SiteStatus> allSiteStatuses = new LinkedList<SiteStatus>();
        for (List<SiteStatus> siteStatuses : siteStatusMap.values()) {
            allSiteStatuses.addAll(siteStatuses);
        }
        return allSiteStatuses;
    }

    protected void createPeerNotificationChannelStatus() {
        // All four maps are emptied so a reconnect rebuilds state from the currently loaded
        // profiles with nothing left over.
        statusMap.clear();
        statsMap.clear();
        siteStatusMap.clear();
        listenAddressMap.clear();
        // First handle single-address profiles as their address might be in an ip group too and thereby get flagged
        final List<Profile> ipGroupStatusList = new LinkedList<Profile>(profiles());
        Iterator<Profile> profilesIter = ipGroupStatusList.iterator();
        while (profilesIter.hasNext()) {
            Profile profile = profilesIter.next();
            final ProfileConfig config = profile.getProfileConfig();
            if (config.isPNCAddressSpecificIP()) {
                final InetSocketAddress address = new InetSocketAddress(config.getPNCIPAddress(), config.getPNCPort());
                createPnc(address, profile);
                profilesIter.remove();
            }
        }
        for (Profile profile : ipGroupStatusList) {
            createPeerNotificationChannelsForIPGroupProfile(profile);
        }
    }

    protected void createPeerNotificationChannelsForIPGroupProfile(final Profile profile) {
        final ProfileConfig config = profile.getProfileConfig();
        final int port = config.getPNCPort();
        for (InetAddress address : serverIPs(config.getPNCIPAddress())) {
            final InetSocketAddress pncAddress = new InetSocketAddress(address, port);

            // A claimed address gets only a status entry, with no listenAddressMap, statistics or
            // site entries, so the first owner keeps it.
            if (listenAddressMap.containsKey(pncAddress)) {
                // disable this address
                addChannelStatusEntry(
                        new PeerNotificationChannelStatus(profile, pncAddress, ListenerState.Status.LISTEN_ADDRESS_ALREADY_ASSIGNED, 0));
            } else {
                createPnc(pncAddress, profile);
            }

        }
    }

    /**
     * Creates the profile's list on first use, appends in call order, and fires the added event
     * only after the status is stored.
     */
    protected void addChannelStatusEntry(PeerNotificationChannelStatus status) {
        final Profile profile = status.associatedProfile();
        List<PeerNotificationChannelStatus> list = statusMap.get(profile);
        if (list == null) {
            list = new ArrayList<PeerNotificationChannelStatus>();
            statusMap.put(profile, list);
        }
        list.add(status);
        fireChannelAddedEvent(status);
    }

    protected void createPnc(final InetSocketAddress address, final Profile profile) {
        // Each channel starts ACTIVE, claims its address (replacing any earlier owner) and gets
        // its own ServerStatistics, with each of the four counters seeded with a random 0 to
        // 1,023,999.
        addChannelStatusEntry(new PeerNotificationChannelStatus(profile, address, ListenerState.Status.ACTIVE, 0));

        listenAddressMap.put(address, profile);

        // Statistics are created once per profile; later channels of the same profile add entries
        // to the existing object.
        ProfileStatistics profileStatistics = statsMap.get(profile);
        if (profileStatistics == null) {
            profileStatistics = new ProfileStatistics(profile);
            statsMap.put(profile, profileStatistics);
        }
        ServerStatistics serverStatistics = new ServerStatistics(profile, address.getAddress());
        Random rand = new Random();
        serverStatistics.recordClientRead(rand.nextInt(1024000));
        serverStatistics.recordClientWrite(rand.nextInt(1024000));
        serverStatistics.recordServerRead(rand.nextInt(1024000));
        serverStatistics.recordServerWrite(rand.nextInt(1024000));
        profileStatistics.addServerStatisticsEntry(serverStatistics);

        generateSiteStatusForPnc(profile, address);
    }

    protected void generateSiteStatusForPnc(final Profile profile, final InetSocketAddress pncAddress) {
        List<SiteStatus> list = siteStatusMap.get(profile);
        if (list == null) {
            list = new ArrayList<SiteStatus>();
            siteStatusMap.put(profile, list);
        }

        final String[] serverTypes =
                new String[] { "EFT Server Enterprise", "EFT Server", "Mail Express" };
        final String[] engineNames =
                new String[] { "Antic", "Pokey", "GTIA", "CTIA", "Freddie", "Copper", "Blitter", "Intuition" };
        final String[] remoteHosts =
                new String[] { "192.168.1.100", "192.168.1.102", "192.168.1.104", "192.168.1.106", "192.168.1.108",
                        "192.168.1.110" };

        final Random rand = new Random();
        // nextInt(2) yields 0 or 1, so each channel gets one or two sites, named "Site 1" and
        // "Site 2" in order.
        final int siteCount = rand.nextInt(2) + 1;

        // If an exception stops the loop, the sites already added and announced stay in the list.
        try {
            for (int i = 1; i <= siteCount; ++i) {
                final String serverTypeName = serverTypes[rand.nextInt(serverTypes.length)];

                // getByName parses a literal IP string without a lookup; its checked
                // UnknownHostException is an IOException, caught below.
                InetAddress remoteHost = InetAddress.getByName(remoteHosts[rand.nextInt(remoteHosts.length)]);

                final SiteStatus siteStatus = new SiteStatus(profile, "Site " + i, engineNames[rand.nextInt(engineNames.length)],
                        pncAddress, remoteHost, serverTypeName, generateListenerStates());

                list.add(siteStatus);
                fireSiteAddedEvent(siteStatus);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * nextInt(2) gives 0 or 1. When that equals the number of server addresses, listeners are
     * built for all of them; otherwise they are built for the one address at that index. Example:
     * with one address, 1 means all (that single address) and 0 means the first; with three
     * addresses, only the first or second is ever used.
     */
    protected Collection<ListenerState> generateListenerStates() {
        InetAddress address = null;
        final InetAddress[] addresses = serverIPs().toArray(new InetAddress[serverIPs().size()]);
        Random rand = new Random();
        int index = rand.nextInt(2);
        final Collection<ListenerState> listenerStates;
        if (index == addresses.length) {
            listenerStates = new LinkedList<ListenerState>();
            for (int i = 0; i < addresses.length; ++i) {
                listenerStates.addAll(generateListenerStates(addresses[i]));
            }
        } else {
            address = addresses[index];
            listenerStates = generateListenerStates(address);
        }
        return listenerStates;
    }

    protected Collection<ListenerState> generateListenerStates(final InetAddress address) {
        final Collection<ListenerState> listenerStates = new LinkedList<ListenerState>();

        // Ports are drawn without replacement, so one address never lists the same port twice.
        final int[] ports = new int[] { 21, 22, 47, 80, 443, 990 };
        final Random rand = new Random();
        final List<Integer> portList = new LinkedList<Integer>();
        for (int i = 0; i < ports.length; ++i) {
            portList.add(Integer.valueOf(ports[i]));
        }

        // nextInt(6) gives 0 to 5 listeners, so at most five of the six ports are used and the
        // result may be empty. portList.remove(portIndex) uses the int overload, which removes by
        // position and returns the port. Example: a count of 2 might take index 3 (80), then index
        // 0 (21).
        int listenerCount = (rand.nextInt(ports.length));

        for (int i = 0; i < listenerCount; ++i) {
            int portIndex = (rand.nextInt(portList.size()));
            final InetSocketAddress listenAddress =
                    new InetSocketAddress(address, portList.remove(portIndex));
            listenerStates.add(new ListenerState(listenAddress, ListenerState.Status.ACTIVE));
        }

        return listenerStates;
    }

    /**
     * Advances every counter of every channel by 0 to 99,999 per call; getStatistics calls this,
     * so each read shows growth.
     */
    protected void updateStatistics() {
        final Random rand = new Random();
        for (ProfileStatistics profileStatistics : statsMap.values()) {
            for (ServerStatistics serverStatistics : profileStatistics) {
                serverStatistics.recordClientRead(rand.nextInt(100000));
                serverStatistics.recordClientWrite(rand.nextInt(100000));
                serverStatistics.recordServerRead(rand.nextInt(100000));
                serverStatistics.recordServerWrite(rand.nextInt(100000));
            }
        }
    }

    /*===================================================================*/
    private TimerTask refreshTask;
    /**
     * Also used as the initial delay passed to the timer.
     */
    private static final int UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    /**
     * Set only after connectTo fully succeeds and cleared by disconnectFrom; the refresh task does
     * nothing while it is false.
     */
    private boolean isConnected;

    /**
     * Runs on the shared timer thread. Each tick changes one random channel status and, if that
     * profile has sites, one random listener state of one of its sites, and fires the matching
     * change event.
     */
    private class RefreshTask extends TimerTask {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            if (isConnected && !statusMap.isEmpty()) {
                // Pick a random PNCStatus and change it
                final Profile[] profiles = statusMap.keySet().toArray(new Profile[0]);
                if (profiles.length == 0) {
                    return;
                }
                final Random rand = new Random();
                final int profileIndex = rand.nextInt(profiles.length);
                final Profile profile = profiles[profileIndex];
                final List<PeerNotificationChannelStatus> statusList = statusMap.get(profile);
                if (statusList == null) {
                    return;
                }
                final PeerNotificationChannelStatus[] statuses =
                        statusList.toArray(new PeerNotificationChannelStatus[0]);
                if (statuses.length == 0) {
                    return;
                }
                final PeerNotificationChannelStatus status = statuses[rand.nextInt(statuses.length)];
                ListenerState.Status oldStatus = status.status();
                final ListenerState.Status[] possibleStatuses = ListenerState.Status.values();
                ListenerState.Status newStatus = possibleStatuses[rand.nextInt(possibleStatuses.length)];
                // Rerolls until the value differs, so every tick is a visible change; this needs
                // ListenerState.Status to have at least two values.
                while (oldStatus.equals(newStatus)) {
                    newStatus = possibleStatuses[rand.nextInt(possibleStatuses.length)];
                }
                status.setStatus(newStatus);
                fireChannelStatusChangeEvent(status);

                // Pick a random SiteStatus and change a ListenerState's status
                final List<SiteStatus> siteStatuses = siteStatusMap.get(profile);
                if (siteStatuses != null && !siteStatuses.isEmpty()) {
                    final SiteStatus siteStatus = siteStatuses.get(rand.nextInt(siteStatuses.size()));
                    final ListenerState[] listenerStates =
                            siteStatus.listenerStates().toArray(new ListenerState[siteStatus.listenerStates().size()]);
                    if (listenerStates.length > 0) {
                        final ListenerState listenerState = listenerStates[rand.nextInt(listenerStates.length)];
                        newStatus = possibleStatuses[rand.nextInt(possibleStatuses.length)];
                        oldStatus = listenerState.status();
                        while (oldStatus.equals(newStatus)) {
                            newStatus = possibleStatuses[rand.nextInt(possibleStatuses.length)];
                        }
                        listenerState.setStatus(newStatus);
                        fireSiteStatusChangeEvent(siteStatus);
                    }
                }
            }
        }
    }
}
