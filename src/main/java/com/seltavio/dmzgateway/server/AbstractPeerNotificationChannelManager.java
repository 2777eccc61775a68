package com.seltavio.dmzgateway.server;

import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.common.util.InetAddressUtils;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileChangeListenerAdapter;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeListener;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeManager;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeProducer;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeListener;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeManager;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeProducer;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;
import com.seltavio.dmzgateway.server.statistics.StatisticsSinkFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one peer notification channel per listen address and records which profile owns each
 * address. channelStateMap holds every state per profile, including placeholder states that have
 * no channel. listenAddressMap holds only the owner of each address. Both maps are read and
 * changed only while holding the monitor of this object.
 */
public abstract class AbstractPeerNotificationChannelManager extends ProfileChangeListenerAdapter implements PeerNotificationChannelStatusChangeProducer, SiteStatusChangeProducer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPeerNotificationChannelManager.class);
    
    private List<InetAddress> networkInterfaceIPList;
    private List<InetAddress> networkInterfaceIP4List;
    private List<InetAddress> networkInterfaceIP6List;
    
    /** The manager maintains a mapping of each profile to the state information associated with the peer 
     * notification channels that are maintained for the profile. 
     */
    private final Map<Profile, List<PeerNotificationChannelState>> channelStateMap;
    
    /** Map used to track which profiles are assigned to each listen address */
    private final Map<InetSocketAddress, Profile> listenAddressMap;
    
    /** Indicates whether or not the channels have already been started */
    private boolean channelsStarted;
    
    /** The status change manager */
    private final PeerNotificationChannelStatusChangeManager channelStatusChangeManager;
    
    /** Site status change manager */
    private final SiteStatusChangeManager siteStatusChangeManager;
    
    
    public AbstractPeerNotificationChannelManager() {
        super();
        channelStateMap = new HashMap<Profile, List<PeerNotificationChannelState>>();
        listenAddressMap = new HashMap<InetSocketAddress, Profile>();
        channelStatusChangeManager = new PeerNotificationChannelStatusChangeManager();
        siteStatusChangeManager = new SiteStatusChangeManager();
    }
    
    
    /**
     * Calling it again is harmless because the flag prevents restarting. The states are logged on
     * every call.
     */
    public void startChannels() {
        
        synchronized (this) {
            if (!areChannelsStarted()) {
                for (PeerNotificationChannelState channelState : getChannelStates()) {
                    startChannel(channelState);
                }
                setChannelsStarted(true);
            }
            logChannelStates();
        }
    }
    
    
    /**
     * Does nothing unless the channels were started. Placeholder and failed states are skipped by
     * stopChannel.
     */
    public void stopChannels() {
        
        synchronized (this) {
            if (areChannelsStarted()) {
                for (PeerNotificationChannelState channelState : getChannelStates()) {
                    stopChannel(channelState);
                }
                setChannelsStarted(false);
            }
        }
    }
    
    
    public Collection<PeerNotificationChannelStatus> getStatusOfChannels() {
        
        synchronized (this) {
            createPeerNotificationChannels();

            Collection<PeerNotificationChannelStatus> statusList = new LinkedList<PeerNotificationChannelStatus>();
            for (List<PeerNotificationChannelState> channelStateList : channelStateMap.values()) {
                for (PeerNotificationChannelState channelState : channelStateList) {
                    IPeerNotificationChannel channel = channelState.associatedPeerNotificationChannel();
                    // Placeholder and failed states have no channel, so they report zero sites.
                    int siteCount = channel == null ? 0 : channel.getSiteCount();
                    
                    PeerNotificationChannelStatus status = new PeerNotificationChannelStatus(
                            channelState.associatedProfile(), 
                            channelState.listenAddress(), 
                            channelState.status(), 
                            siteCount);
                    
                    statusList.add(status);
                }
            }
            return statusList;
        }
    }
    
    
    /**
     * A flat snapshot of every state, including placeholders. The order follows HashMap iteration
     * and is not defined.
     */
    public Collection<PeerNotificationChannelState> getChannelStates() {
        
        synchronized (this) { 
            createPeerNotificationChannels();
            
            Collection<PeerNotificationChannelState> states = new LinkedList<PeerNotificationChannelState>();
            for (List<PeerNotificationChannelState> channelStateList : channelStateMap.values()) {
                for (PeerNotificationChannelState channelState : channelStateList) {
                    states.add(channelState);
                }
            }
            return states;
        }
    }

    
    /**
     * Returns a copy, and an empty list for an unknown profile, so callers may change it without
     * touching the map.
     */
    public Collection<PeerNotificationChannelState> getChannelStates(Profile profile) {
        
        synchronized (this) {
            createPeerNotificationChannels();
            
            List<PeerNotificationChannelState> list = channelStateMap.get(profile);
            return (list == null) ? new LinkedList<PeerNotificationChannelState>() : new LinkedList<PeerNotificationChannelState>(list);
        }
    }
    

    public Collection<SiteStatus> getStatusForAllSites() {
        
        synchronized (this) {
            createPeerNotificationChannels();
            
            Collection<SiteStatus> siteStatusCollection = new LinkedList<SiteStatus>();
            for (Map.Entry<Profile, List<PeerNotificationChannelState>> profileChannelEntry : channelStateMap.entrySet()) {
                Profile profile = profileChannelEntry.getKey();

                for (PeerNotificationChannelState channelState : profileChannelEntry.getValue()) {
                    // Only active channels are asked for sites, since other states may have no
                    // channel.
                    if (channelState.status() == ListenerState.Status.ACTIVE) {
                        getStatusForSites(siteStatusCollection, profile, channelState.associatedPeerNotificationChannel());
                    }
                }
            }
            return siteStatusCollection;
        }
    }
    
    
    public Collection<SiteStatus> getStatusForAllSitesAssociatedWithProfile(Profile profile) {
        
        synchronized (this) {
            createPeerNotificationChannels();

            Collection<SiteStatus> siteStatusCollection = new LinkedList<SiteStatus>();
            // Iterates a copy; the nested lock is reentrant.
            for (PeerNotificationChannelState channelState : getChannelStates(profile)) {
                if (channelState.status() == ListenerState.Status.ACTIVE) {
                    getStatusForSites(siteStatusCollection, profile, channelState.associatedPeerNotificationChannel());
                }
            }
            return siteStatusCollection;
        }
    }

    
    /**
     * One entry per profile in the map, including profiles whose list is empty.
     */
    public Collection<ProfileStatistics> getStatistics() {
        
        synchronized (this) {
            createPeerNotificationChannels();
            
            List<ProfileStatistics> profileStatisticsList = new LinkedList<ProfileStatistics>();
            for (Map.Entry<Profile, List<PeerNotificationChannelState>> mapEntry : channelStateMap.entrySet()) {
                final ProfileStatistics profileStatistics = new ProfileStatistics(mapEntry.getKey());
                profileStatisticsList.add(profileStatistics);
                
                for (PeerNotificationChannelState peerNotificationChannelState : mapEntry.getValue()) {
                    for (ServerStatistics serverStatisticsEntry : peerNotificationChannelState.serverStatistics()) {
                        profileStatistics.addServerStatisticsEntry(serverStatisticsEntry);
                    }
                }
            }
            return profileStatisticsList;
        }
    }
    
    
    /**
     * An unknown profile yields empty statistics rather than null.
     */
    public ProfileStatistics getStatistics(Profile profile) {
        
        synchronized (this) {
            createPeerNotificationChannels();
            
            final ProfileStatistics profileStatistics = new ProfileStatistics(profile);
            List<PeerNotificationChannelState> channelStates = channelStateMap.get(profile);
            if (channelStates != null) {
                for (PeerNotificationChannelState channelState : channelStates) {
                    for (ServerStatistics serverStatisticsEntry : channelState.serverStatistics()) {
                        profileStatistics.addServerStatisticsEntry(serverStatisticsEntry);
                    }
                }
            }
            return profileStatistics;
        }
    }
    
    
    @Override
    public void profileNameChanged(Profile oldProfile, Profile newProfile) {
        
        synchronized (this) {
            
            LOGGER.debug("profileNameChanged() invoked; old name = \"" + oldProfile.getProfileName() + "\", new name = \"" + newProfile.getProfileName() + "\"" ); 
            
            createPeerNotificationChannels();
            
            // Replace old profile with the new profile in the channel state map
            List<PeerNotificationChannelState> channelStateList = channelStateMap.remove(oldProfile);
            // The map is keyed by Profile, so the list is moved under the renamed key instead of
            // being updated in place.
            if (channelStateList != null) {
                LOGGER.info("updated channel state list...");
                channelStateMap.put(newProfile, channelStateList);
                
                for (PeerNotificationChannelState channelState : channelStateList) {
                    channelState.setAssociatedProfile(newProfile);
                }
            }
            
            // Replace old profile with the new profile in the listen address map
            for (Map.Entry<InetSocketAddress, Profile> mapEntry : listenAddressMap.entrySet()) {
                if (mapEntry.getValue().equals(oldProfile)) {
                    // setValue during iteration is allowed because the map's structure does not
                    // change.
                    mapEntry.setValue(newProfile);
                    LOGGER.info("updated listen address map entry...");
                }
            }
        }
    }

    
    @Override
    public void profileAccessPolicyChanged(Profile oldProfile, Profile newProfile) {
        
        synchronized (this) {
            createPeerNotificationChannels();
            
            // Update the channel objects with the new access policy
            NetworkAccessPolicy networkAccessPolicy = newProfile.getProfileConfig().getPNCAccessPolicy();
            
            // Entries are still keyed by the profile as it was before the change. States without a
            // channel are skipped.
            List<PeerNotificationChannelState> channelStateList = channelStateMap.get(oldProfile);
            if (channelStateList != null) {
                for (PeerNotificationChannelState channelState : channelStateList) {
                    IPeerNotificationChannel channel = channelState.associatedPeerNotificationChannel();
                    if (channel != null) {
                        channel.setAccessPolicy(networkAccessPolicy);
                    }
                }
            }
        }
    }

    
    @Override
    public void profileKeepAlivePeriodChanged(Profile oldProfile, Profile newProfile) {
        
        synchronized (this) {
            createPeerNotificationChannels();
            
            // each channel needs to be reset to the computed PNC keepalive period
            long keepAlivePingInterval = getPNCKeepalivePeriod(newProfile);
            
            List<PeerNotificationChannelState> channelStateList = channelStateMap.get(oldProfile);
            if (channelStateList != null) {
                for (PeerNotificationChannelState channelState : channelStateList) {
                    IPeerNotificationChannel  channel = channelState.associatedPeerNotificationChannel();
                    if (channel != null) {
                        channel.setKeepAlivePingInterval(keepAlivePingInterval);
                    }
                }
            }
        }
    }
    
    
    @Override
    public void clientIPAddressChanged(Profile oldProfile, Profile newProfile) {
        synchronized (this) {
            try {
                LOGGER.debug("clientIPAddressChanged invoked for profile \"" + oldProfile.getProfileName() + "\"..." ); 

                createPeerNotificationChannels();

                List<PeerNotificationChannelState> channelStateList = channelStateMap.get(oldProfile);
                if (channelStateList != null) {
                    // Resolved once and shared by all of the profile's channels.
                    final Collection<InetAddress> addressList = getClientListenIPsForProfile(newProfile);
                    for (PeerNotificationChannelState channelState : channelStateList) {
                        IPeerNotificationChannel channel = channelState.associatedPeerNotificationChannel();
                        if (channel != null) {
                            channel.setClientSideAddresses(addressList);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure, such as an unresolvable client IP, is only logged. The channels
                // keep their previous addresses.
                LOGGER.error("Error occurred while updating client IP address(es) for profile \"" + newProfile.getProfileName() + "\"", e);
            }
        }
    }
    
    
    @Override
    public void profileAdded(Profile newProfile) {
        
        synchronized (this) {
            
            LOGGER.debug("profileAdded invoked for new profile \"" + newProfile.getProfileName() + "\"..." ); 

            createPeerNotificationChannels();

            ProfileConfig profileConfig = newProfile.getProfileConfig();
            // A specific IP takes its address even from another profile. A wildcard profile claims
            // only free addresses and records conflicts for the rest.
            if (profileConfig.isPNCAddressSpecificIP()) {
                createSpecificIPPnc(newProfile);
            } 
            else {
                // The setting could be "All", "AllIPv4" or "AllIPv6". In each case we need to see if 
                // there are any listen addresses not already assigned.
                createPeerNotificationChannelsForProfile(newProfile);
            }
        }
    }
    
    
    @Override
    public void profileDeleted(Profile profileBeingDeleted) {
        
        synchronized (this) {
            createPeerNotificationChannels();
            releasePncs(profileBeingDeleted);
        }
    }
    
    
    @Override
    public void pncAddressChanged(Profile oldProfile, Profile newProfile) {
        
        synchronized (this) {
            createPeerNotificationChannels();
        
            // Same IP string means only the specific-versus-wildcard choice changed, so everything
            // is released and rebuilt. Otherwise the handling depends on the old mode.
            ProfileConfig oldConfig = oldProfile.getProfileConfig();
            ProfileConfig newConfig = newProfile.getProfileConfig();
            
            // First determine if the ip address has changed or just the radio button choice
            if (oldConfig.getPNCIPAddress().equals(newConfig.getPNCIPAddress())) {
                
                // This means the IP address didn't change: Only the radio button for 
                // "Build listen addresses from all interfaces" vs. "Build listen address from 
                // selected interface" changed. 
                
                releasePncs(oldProfile);

                if(oldConfig.isPNCAddressSpecificIP()) {
                    createSpecificIPPnc(newProfile);
                } 
                else {
                    createPeerNotificationChannelsForProfile(newProfile);
                }
            }
            else {
                if (oldConfig.isPNCAddressSpecificIP()) {
                    pncAddressChangedFromSpecificIP(oldProfile, newProfile);
                } 
                else {
                    pncAddressChangedFromAll(oldProfile, newProfile);
                }
            }
        }
    }


    @Override
    public void addPeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener listener) {
        channelStatusChangeManager.addPeerNotificationChannelStatusChangeListener(listener);
    }


    @Override
    public void removePeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener listener) {
        channelStatusChangeManager.removePeerNotificationChannelStatusChangeListener(listener);
    }

    
    @Override
    public void addSiteStatusChangeListener(SiteStatusChangeListener listener) {
        siteStatusChangeManager.addSiteStatusChangeListener(listener);
    }

    
    @Override
    public void removeSiteStatusChangeListener(SiteStatusChangeListener listener) {
        siteStatusChangeManager.removeSiteStatusChangeListener(listener);
    }
    
    
    protected abstract void logChannelState(PeerNotificationChannelState state);
    
    
    protected abstract Collection<Profile> getProfiles();
    
    
    protected abstract long getGlobalPNCKeepalivePeriod();
    
    
    protected abstract IPeerNotificationChannel createPeerNotificationChannel(
            InetSocketAddress listenAddress, 
            Collection<InetAddress> clientListenIPs, 
            long keepAlivePingInterval, 
            NetworkAccessPolicy networkAccessPolicy,
            StatisticsSinkFactory statisticsSinkFactory,
            SiteManager siteManager) throws IOException;
    
    
    /**
     * Create a PeerNotificationChannel for the specified profile 
     * when a particular listen address is combined with a specific IP address.
     * @param profile The profile.
     */
     protected void createSpecificIPPnc(Profile profile) {
        
        ProfileConfig config = profile.getProfileConfig();
        InetSocketAddress listenAddress = new InetSocketAddress(config.getPNCIPAddress(), config.getPNCPort());
        Profile previouslyAssignedProfile = listenAddressMap.get(listenAddress);
        // Nothing is done when this profile already owns the address, so repeated calls are
        // harmless.
        if (previouslyAssignedProfile == null) {
            createPnc(listenAddress, profile);
        } 
        else if (!previouslyAssignedProfile.equals(profile)) {
            // the conflict is not being created by the same profile. 

            // The previous assignment needs to be removed and the addresses assigned to the new profile.
            PeerNotificationChannelState alreadyAssignedChannelState = 
                removeChannelStateFromProfile(previouslyAssignedProfile, listenAddress);
            
            // Leave information in the short window of time where no channel is assigned to the listen address
            PeerNotificationChannelState inactiveChannelState = new PeerNotificationChannelState(
                    previouslyAssignedProfile, 
                    listenAddress, 
                    ListenerState.Status.LISTEN_ADDRESS_ALREADY_ASSIGNED);
            // The placeholder has no channel and is not put in listenAddressMap. It only reports
            // to the old owner that the address went to another profile.
            addChannelState(inactiveChannelState);
            
            attachStateObjectToProfile(profile, alreadyAssignedChannelState);
        }
    }

    
    /**
     * Release any PeerNotificationChannels allocated for the specified profile.
     * @param profileBeingReleased The profile.
     */
    protected void releasePncs(Profile profileBeingReleased) {
        
        ProfileConfig profileConfigBeingReleased = profileBeingReleased.getProfileConfig();
        
        // We need to determine if the listen address being released is completely wildcarded or if
        // it belongs to another profile. For example, if the profile being deleted has a port address
        // of 21 and the IP address is "AllIPv4". Is there another profile with "All", "AllIPv4" choices
        // for IP address assignment and port address 21. If so the address is just being reassigned to the
        // new "All" type listen address.
        Profile associatedWildCardProfile = null;
        // Only a specific-IP profile can hand its listeners over. Another profile on the same port
        // whose wildcard covers this address family takes them and they keep running. The first
        // match in getProfiles() order wins.
        if (profileConfigBeingReleased.isPNCAddressSpecificIP()) {
            
            for (Profile currentProfile : getProfiles()) {

                ProfileConfig currentProfileConfig = currentProfile.getProfileConfig();

                if ( (!currentProfile.equals(profileBeingReleased)) && (currentProfileConfig.getPNCPort() == profileConfigBeingReleased.getPNCPort()) ) {
                    
                    if (currentProfileConfig.getPNCIPAddress().equals("All")) {
                        associatedWildCardProfile = currentProfile;
                        break;
                    }
                    if (currentProfileConfig.getPNCIPAddress().equals("AllIPv4") && InetAddressUtils.isIPv4Address(profileConfigBeingReleased.getPNCIPAddress())) {
                        associatedWildCardProfile = currentProfile;
                        break;
                    }
                    if (currentProfileConfig.getPNCIPAddress().equals("AllIPv6") && InetAddressUtils.isIPv6Address(profileConfigBeingReleased.getPNCIPAddress())) {
                        associatedWildCardProfile = currentProfile;
                        break;
                    }
                }
            }
        }

        // A profile without an entry in channelStateMap has nothing to release. Otherwise its key
        // is left in place with an empty list, so it still shows in getStatistics().
        List<PeerNotificationChannelState> releasedStates = channelStateMap.get(profileBeingReleased);
        if (releasedStates == null) {
            return;
        }
        Iterator<PeerNotificationChannelState> it = releasedStates.iterator();
        while (it.hasNext()) {
            final PeerNotificationChannelState channelState = it.next();
            
            // The removed event is fired while the state still names the released profile, before
            // any reassignment changes the owner.
            fireChannelRemovedEvent(channelState);
            
            if (associatedWildCardProfile != null) {
                // Just reassign it rather than deleting it.
                attachStateObjectToProfile(associatedWildCardProfile, channelState);
            } 
            else {
                // Without a wildcard taker, the listener is stopped and an address this profile
                // owned becomes free for any profile.
                stopChannel(channelState);
                listenAddressMap.remove(channelState.listenAddress(), profileBeingReleased);
            }
            
            it.remove();
        }
    }
    
    
    /**
     * The address for a profile is being changed from a specific IP address to another setting.
     * @param oldProfile The profile in its old state.
     * @param newProfile  The profile in its new state.
     */
    protected void pncAddressChangedFromSpecificIP(Profile oldProfile, Profile newProfile) {
        ProfileConfig oldConfig = oldProfile.getProfileConfig();
        ProfileConfig newConfig = newProfile.getProfileConfig();
        
        int newPort = newConfig.getPNCPort();
        
        if (newConfig.isPNCAddressSpecificIP()) {
            // The address is simply changing from one IP to another. The servers listening on the old 
            // addresses can be closed and the addresses reassigned to the new profile unless the 
            // new address is already in use.
            releasePncs(oldProfile);
            createSpecificIPPnc(newProfile);
        }
        else {
            // We're just changing from a single address to a big list.
            if (oldConfig.getPNCPort() != newPort) {
                // All of the old listen addresses can be released, we can start from scratch
                releasePncs(oldProfile);
            }
            
            // With the port unchanged, the old specific-IP listener is not released. The call
            // below skips addresses whose owner equals this profile, so that listener survives.
            createPeerNotificationChannelsForProfile(newProfile);
        }
    }
    
        
    /**
     * Returns true for "All", or when the address family matches "AllIPv4" or "AllIPv6". Any other
     * tag gives false.
     */
    private boolean isSameAddressFamily(InetAddress address, String ipAddressAssignment) {
        if (ipAddressAssignment.equals("All")) {
            return true;
        }
        if (InetAddressUtils.isIPv4Address(address) && ipAddressAssignment.equals("AllIPv4")) {
            return true;
        }
        if (InetAddressUtils.isIPv6Address(address) && ipAddressAssignment.equals("AllIPv6")) {
            return true;
        }

        return false;
    }
    
    
    /**
     * The address for a profile is being changed from "All" or "AllIPv4" or "AllIPv6" to another setting.
     * @param oldProfile  The profile in its old state.
     * @param newProfile The profile in its new state.
     */
    protected void pncAddressChangedFromAll(Profile oldProfile, Profile newProfile) {
        
        // Any wildcard listener that doesn't match the new IP address preference is closed. A specific IP listener
        // with the correct port address may already exist assigned to the profile.
        if (newProfile.getProfileConfig().isPNCAddressSpecificIP()) {
            ProfileConfig newProfileConfig = newProfile.getProfileConfig();
            
            
            //-- If any existing listeners are not for the new address they can be closed.
            // A profile that never received a state has nothing to close.
            List<PeerNotificationChannelState> channelStates =
                    channelStateMap.getOrDefault(oldProfile, new LinkedList<PeerNotificationChannelState>());
            // Every listener except the one on exactly the new IP and port is stopped. A listener
            // is created below only when none remains, as when the port changed. An existing
            // wildcard listener on the new IP is simply kept.
            InetSocketAddress specificSocketAddress = new InetSocketAddress(newProfileConfig.getPNCIPAddress(), newProfileConfig.getPNCPort());
            Iterator<PeerNotificationChannelState> it = channelStates.iterator();
            while (it.hasNext()) {
                PeerNotificationChannelState channelState = it.next();
                
                if (!channelState.listenAddress().equals(specificSocketAddress)) {
                    // The channel is stopped before its address is removed from listenAddressMap,
                    // so the address is never free while still bound.
                    stopChannel(channelState);
                    listenAddressMap.remove(channelState.listenAddress(), oldProfile);
                    fireChannelRemovedEvent(channelState);
                    it.remove();
                }
            }
            
            //-- If the port number is the same, there may already be a listener with the right IP address assigned to the profile.
            if (channelStates.isEmpty()) {
                // no listener on the updated address remains assigned to the 
                // profile.
                createSpecificIPPnc(newProfile);
            }
        }
        else {
            // Any wildcard listener that doesn't match the IP preference is closed. If IP preference is 
            // "AllIPv4" then a listener of type "AllIPv6" is released. If IP preference is 
            // "AllIPv6" then a listener of type "AllIPv4" is released. If "All" then no existing
            // listeners are closed.
            // A profile that never received a state has nothing to close.
            List<PeerNotificationChannelState> channelStates =
                    channelStateMap.getOrDefault(oldProfile, new LinkedList<PeerNotificationChannelState>());
            String listenIPPreference = newProfile.getProfileConfig().getPNCIPAddress();
            
            Iterator<PeerNotificationChannelState> it = channelStates.iterator();
            while (it.hasNext()) {
                PeerNotificationChannelState channelState = it.next();
                
                // A listener is kept only if its family fits the new tag. "All" keeps everything,
                // while "AllIPv4" drops IPv6 listeners and "AllIPv6" drops IPv4 ones. The call
                // that follows adds only the addresses not yet owned.
                if (!isSameAddressFamily(channelState.listenAddress().getAddress(), listenIPPreference)) {
                    stopChannel(channelState);
                    listenAddressMap.remove(channelState.listenAddress(), oldProfile);
                    fireChannelRemovedEvent(channelState);
                    it.remove();
                }
            }

            // Now you can create listeners based on the new listen address selections.
            createPeerNotificationChannelsForProfile(newProfile);
        }
    }
    
    
    /**
     * Builds all channels lazily the first time any public method needs them. The only guard is an
     * empty map, so with no profiles, or none yielding a state, the build is tried again on every
     * call. Callers must already hold the lock.
     */
    protected void createPeerNotificationChannels() {
         
        if (channelStateMap.isEmpty()) {
            // the channels haven't been created yet.

            List<Profile> profiles = new LinkedList<Profile>(getProfiles());
            
            // The first pass is to create profiles that are assigned to specific IP addresses. For 
            // wildcard profiles (e.g., AllIPv6) we need to be certain that any associated specific 
            // IP PNCs are assigned to the profile before the current profile attempts to create a 
            // wildcard PNC and receives a conflict.
            Iterator<Profile> it = profiles.iterator();
            // Specific-IP profiles are handled first and removed from the list. The wildcard pass
            // then finds their addresses in listenAddressMap and records a conflict, instead of
            // binding first and taking the address away.
            while (it.hasNext()) {
                Profile profile = it.next();

                ProfileConfig profileConfig = profile.getProfileConfig();
                if (profileConfig.isPNCAddressSpecificIP()) {
                    InetSocketAddress listenAddress = new InetSocketAddress(profileConfig.getPNCIPAddress(), profileConfig.getPNCPort());
                    createPnc(listenAddress, profile);
                    it.remove();
                }
            }
            
            for (Profile profile : profiles) {
                createPeerNotificationChannelsForProfile(profile);
            }
        }
    }
    
    
    /**
     * The tag must be "All", "AllIPv4" or "AllIPv6". Any other tag makes the list null and the
     * loop fails. Addresses already owned by this profile are skipped, and addresses owned by
     * others get a conflict entry with no channel.
     */
    protected void createPeerNotificationChannelsForProfile(Profile profile) {
        ProfileConfig profileConfig = profile.getProfileConfig();
        int port = profileConfig.getPNCPort();
        
        List<InetAddress> addressList = getNetworkInterfaceIPList(profileConfig.getPNCIPAddress());
        for (InetAddress address : addressList) {
            InetSocketAddress listenAddress = new InetSocketAddress(address, port);
            Profile previouslyAssignedProfile = listenAddressMap.get(listenAddress);
            
            if (previouslyAssignedProfile == null) {
                // new listen address, create the PeerNotificationChannel
                createPnc(listenAddress, profile);
            } 
            else if (!previouslyAssignedProfile.equals(profile)) {
                //-- conflict. Create an error entry.
                PeerNotificationChannelState errorChannelState = new PeerNotificationChannelState(
                        profile, listenAddress, ListenerState.Status.LISTEN_ADDRESS_ALREADY_ASSIGNED);
                addChannelState(errorChannelState);
            }
        }
    }
    
    
    /**
     * Create a PeerNotificationChannel for the specified listen address 
     * @param listenAddress The listen address.
     * @param profile The profile the listen address belongs to.
     */
    protected void createPnc(InetSocketAddress listenAddress, Profile profile) {
        LOGGER.info("Profile \"" + profile.getProfileName() + "\" includes PNC listen address " + listenAddress);
        
        // The state doubles as the statistics sink factory passed to the channel, so statistics
        // reach the state that getStatistics() reads.
        PeerNotificationChannelState channelState = new PeerNotificationChannelState(profile, listenAddress, channelStatusChangeManager);
        SiteManager siteManager = new DefaultSiteManager(profile, listenAddress, siteStatusChangeManager, channelState);
        try {
            ProfileConfig profileConfig = profile.getProfileConfig();
            
            IPeerNotificationChannel channel = createPeerNotificationChannel(
                    listenAddress, 
                    getClientListenIPsForProfile(profile), 
                    getPNCKeepalivePeriod(profile), 
                    profileConfig.getPNCAccessPolicy(),
                    channelState,
                    siteManager);
            
            channelState.setAssociatedPeerNotificationChannel(channel);
            // A profile added after startChannels() starts listening at once and logs its state.
            // Before that, the channel waits for startChannels(), which logs every state.
            if (areChannelsStarted()) {
                startChannel(channelState);
                logChannelState(channelState);
            }
        } 
        catch (IOException e) {
            // Creation failure leaves the state without a channel. The address is still recorded
            // as owned and the state is still listed, so the failure shows in status and no other
            // profile claims the address.
            channelState.setStatus(ListenerState.Status.CREATION_FAILURE);
            LOGGER.error("Error occurred while creating peer notification channel", e);
        }
        
        listenAddressMap.put(listenAddress, profile);
        
        addChannelState(channelState);
    }
    
    
    /**
     * Synchronized for callers outside the lock. It is reentrant for the calls made inside it.
     */
    protected boolean areChannelsStarted() {
        synchronized (this) {
            return channelsStarted;
        }
    }
    
    
    protected void setChannelsStarted(boolean channelsStarted) {
        synchronized (this) {
            this.channelsStarted = channelsStarted;
        }
    }
    
    
    /**
     * The event carries a snapshot of the state at the time of the call.
     */
    protected void fireChannelAddedEvent(PeerNotificationChannelState channelState) {
        PeerNotificationChannelStatus status = new PeerNotificationChannelStatus(
                channelState.associatedProfile(), 
                channelState.listenAddress(), 
                channelState.status(), 
                getSiteCount(channelState));
        channelStatusChangeManager.fireChannelAddedEvent(status);
    }
    
    
    protected void fireChannelRemovedEvent(PeerNotificationChannelState channelState) {
        PeerNotificationChannelStatus status = new PeerNotificationChannelStatus(
                channelState.associatedProfile(), 
                channelState.listenAddress(), 
                channelState.status(), 
                getSiteCount(channelState));
        channelStatusChangeManager.fireChannelRemovedEvent(status);
    }
    
    
    protected void fireChannelUpdatedEvent(PeerNotificationChannelState channelState) {
        PeerNotificationChannelStatus status = new PeerNotificationChannelStatus(
                channelState.associatedProfile(), 
                channelState.listenAddress(), 
                channelState.status(), 
                getSiteCount(channelState));
        channelStatusChangeManager.fireChannelStatusChangeEvent(status);
    }
    
    
    /**
     * The channel is read only for ACTIVE states, because placeholder and failed states may have
     * no channel.
     */
    protected int getSiteCount(PeerNotificationChannelState channelState) {
        int siteCount = 0;
        if (channelState.status().equals(ListenerState.Status.ACTIVE)) {
            siteCount = channelState.associatedPeerNotificationChannel().getSiteCount();
        }
        return siteCount;
    }
    
    
    protected Collection<InetAddress> getClientListenIPsForProfile(Profile profile) throws UnknownHostException {

        Collection<InetAddress> inetAddressCollection = new LinkedList<InetAddress>();
        
        ProfileConfig profileConfig = profile.getProfileConfig();
        if (profileConfig.isClientAddressSpecificIP()) {
            inetAddressCollection.add(InetAddress.getByName(profileConfig.getClientIPAddress()));
        } 
        else {
            inetAddressCollection.addAll(getNetworkInterfaceIPList(profileConfig.getClientIPAddress()));
            
            // Add loopback address(es)
            if (profileConfig.getClientIPAddress().equals("AllIPv4")) {
                // Add ipv4 loop back address
                inetAddressCollection.add(InetAddress.getByName("127.0.0.1"));
            }
            else if (profileConfig.getClientIPAddress().equals("AllIPv6")) {
                // Add ipv6 loop back address
                inetAddressCollection.add(InetAddress.getByName("::1"));
            }
            else {
                // Add ipv4 loopback address
                inetAddressCollection.add(InetAddress.getByName("127.0.0.1"));
                // Add ipv6 loop back address
                inetAddressCollection.add(InetAddress.getByName("::1"));
            }
        }
        
        return inetAddressCollection;
    }
    
    
    /**
     * Enumerates the interfaces again on each call without touching the cache. Loopback addresses
     * are excluded.
     */
    public List<InetAddress> getAllNetworkInterfaceIPs() {
        List<InetAddress> allIPList = new LinkedList<InetAddress>();
        
        populateNetworkInterfaceIPList(allIPList, "All");
        
        return allIPList;
    }
    
    
    /**
     * Each tag's list is filled on first use and never refreshed, so interfaces that appear later
     * are not seen. If enumeration fails, the empty list is cached and not retried. The cached
     * list itself is returned, so callers must not change it. An unknown tag returns null.
     */
    public List<InetAddress> getNetworkInterfaceIPList(String pIPSelectionTag) {
        if (pIPSelectionTag.equals("All")) {
            if (networkInterfaceIPList == null) {
                networkInterfaceIPList = new LinkedList<InetAddress>();

                populateNetworkInterfaceIPList(networkInterfaceIPList, pIPSelectionTag);
            }
            
            return networkInterfaceIPList;
        } 
        else if (pIPSelectionTag.equals("AllIPv4")) {
            if (networkInterfaceIP4List == null) {
                networkInterfaceIP4List = new LinkedList<InetAddress>();

                populateNetworkInterfaceIPList(networkInterfaceIP4List, pIPSelectionTag);
            }
            
            return networkInterfaceIP4List;
        } 
        else if (pIPSelectionTag.equals("AllIPv6")) {
            if (networkInterfaceIP6List == null) {
                networkInterfaceIP6List = new LinkedList<InetAddress>();

                populateNetworkInterfaceIPList(networkInterfaceIP6List, pIPSelectionTag);
            }
            
            return networkInterfaceIP6List;
        } 
        else {
            LOGGER.error("Unknown IP selection tag " + pIPSelectionTag);
            return null;
        }
    }

    
    protected void populateNetworkInterfaceIPList(Collection<InetAddress> pList, String pIPSelectionTag) {

        LOGGER.trace("AbstractPeerNotificationChannelManager.populateNetworkInterfaceIPList(): BEGIN.");

        try {
            LOGGER.debug("Enumerating the network interfaces present on the machine. (pIPSelectionTag: " + pIPSelectionTag + ")");
            
            Enumeration<NetworkInterface> _networkInterfacesEnum = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces() returns null when the machine has no
            // interfaces.
            if (_networkInterfacesEnum == null) {
                LOGGER.warn("Failed to locate any network interfaces (_networkInterfacesEnum == null)");
                return;
            }
            
            int _entryCount = 0;
            while (_networkInterfacesEnum.hasMoreElements() == true) {
                // The counter is 1-based and only labels log lines. For example, "2-1" is the
                // first address of the second interface.
                _entryCount++;   

                NetworkInterface _networkInterface = _networkInterfacesEnum.nextElement();
                if (_networkInterface == null) {
                    LOGGER.debug(_entryCount + ": Encountered a null network interface. This network interface will be excluded. (_networkInterface: null)");
                    continue;
                }
                
                LOGGER.debug(_entryCount + ": Examining network interface: " + _networkInterface);
                
                List<InterfaceAddress> _interfaceAddresses = _networkInterface.getInterfaceAddresses();
                if (_interfaceAddresses == null) {
                    LOGGER.debug(_entryCount + ": Network interface has no interface addresses. This network interface will be excluded. (_interfaceAddresses: null)");
                    continue;
                }
                
                LOGGER.debug(_entryCount + ": Number of interface addresses: " + _interfaceAddresses.size());
                
                for (int _x = 0; _x < _interfaceAddresses.size(); _x++) {

                    InterfaceAddress _interfaceAddress = _interfaceAddresses.get(_x);

                    String _indexLogPrefix = _entryCount + "-" + (_x + 1);
                    
                    processInterfaceAddress(pList, pIPSelectionTag, _interfaceAddress, _indexLogPrefix);
                }
            }
        } 
        catch (IOException e) {
            // An enumeration error leaves the list with whatever was added before it.
            LOGGER.error("Error occurred while enumerating network interfaces", e);
        }
        
        LOGGER.trace("AbstractPeerNotificationChannelManager.populateNetworkInterfaceIPList(): END.");
    }

    
    protected void processInterfaceAddress(Collection<InetAddress> pList, String pIPSelectionTag, InterfaceAddress pInterfaceAddress, String pIndexLogPrefix) {

        LOGGER.trace("AbstractPeerNotificationChannelManager.processInterfaceAddress(): BEGIN.");

        if (pInterfaceAddress == null) {
            LOGGER.debug(pIndexLogPrefix + ": Interface address is null. This address will be excluded. (pInterfaceAddress: null)");
            // The early returns skip the END trace line.
            return;
        }
        
        LOGGER.debug(pIndexLogPrefix + ": Examining interface address: " + pInterfaceAddress);
        
        InetAddress _inetAddress = pInterfaceAddress.getAddress();
        if (_inetAddress == null) {
            LOGGER.debug(pIndexLogPrefix + ": Inet address is null. This address will be excluded. (_inetAddress: null)");
            return;
        }
        
        LOGGER.debug(pIndexLogPrefix + ": Examining inet address: " + _inetAddress);
        
        // Loopback is never a listen address. Client addresses add it back separately.
        if (_inetAddress.isLoopbackAddress()) {
            LOGGER.debug(pIndexLogPrefix + ": Inet address is a loopback address. This address will be excluded.");
            return;
        }

        if (pIPSelectionTag.equals("All")) {
            LOGGER.debug(pIndexLogPrefix + ": All ip addresses are enabled, including inet address: " + _inetAddress);
            pList.add(_inetAddress);        
        } 
        else if (pIPSelectionTag.equals("AllIPv4") && InetAddressUtils.isIPv4Address(_inetAddress)) {
            LOGGER.debug(pIndexLogPrefix + ": IPv4 addresses are enabled, including IPv4 inet address: " + _inetAddress);
            pList.add(_inetAddress);
        } 
        else if (pIPSelectionTag.equals("AllIPv6") && InetAddressUtils.isIPv6Address(_inetAddress)) {
            LOGGER.debug(pIndexLogPrefix + ": IPv6 addresses are enabled, including IPv6 inet address: " + _inetAddress);
            pList.add(_inetAddress);
        }
        else {
            LOGGER.debug(pIndexLogPrefix + ": Inet address did not match an enabled type, excluding inet address: " + _inetAddress);
        }
        
        LOGGER.trace("AbstractPeerNotificationChannelManager.processInterfaceAddress(): END.");
    }
    
    
    /**
     * Adds the specified channel state object to the state management cache.  A collection of 
     * state objects for each profile is maintained in the cache.
     * @param channelState  The new channel state object to add.
     */
    protected void addChannelState(PeerNotificationChannelState channelState) {
        
        Profile associatedProfile = channelState.associatedProfile();
            
        List<PeerNotificationChannelState> list = channelStateMap.get(associatedProfile);
        if (list == null) {
            list = new LinkedList<PeerNotificationChannelState>();
            // The list is stored under a new Profile built from the given one. Later lookups by
            // another instance depend on Profile equality.
            channelStateMap.put(new Profile(associatedProfile), list);
        }
        
        list.add(channelState);
        
        // The added event is fired after the state is in the list, so listeners that query the
        // manager see it.
        fireChannelAddedEvent(channelState);
    }
    
    
    /**
     * A keepalive period set on the profile overrides the global one.
     */
    protected long getPNCKeepalivePeriod(Profile profile) {
        
        final long globalPNCKeepalivePeriod = getGlobalPNCKeepalivePeriod();
        
        final ProfileConfig profileConfig = profile.getProfileConfig();
        if (profileConfig.isPNCKeepalivePeriodSpecified()) {
            return profileConfig.getPNCKeepalivePeriod();
        }
        return globalPNCKeepalivePeriod;
    }
    
    
    /**
     * Only an INACTIVE state is started. ACTIVE, failed or conflicting states are left alone, so a
     * bind failure is not retried by a later startChannels().
     */
    protected void startChannel(PeerNotificationChannelState channelState) {
        
        if (channelState.status() == ListenerState.Status.INACTIVE) {
            try {
                channelState.associatedPeerNotificationChannel().start();
                channelState.setStatus(ListenerState.Status.ACTIVE);
                fireChannelUpdatedEvent(channelState);
            } 
            catch (IOException e) {
                LOGGER.debug("Exception: " + e.getMessage());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                LOGGER.debug("StackTrace: " + sw.toString());
                // The failure detail goes only to the debug log; the status is what callers see.
                channelState.setStatus(ListenerState.Status.LISTEN_ADDRESS_BIND_FAILURE);
            }
        }
    }
    
    
    /**
     * Only an ACTIVE state is stopped. It returns to INACTIVE, so it can be started again.
     */
    protected void stopChannel(PeerNotificationChannelState channelState) {
        
        if (channelState.status() == ListenerState.Status.ACTIVE) {
            channelState.associatedPeerNotificationChannel().stop();
            channelState.setStatus(ListenerState.Status.INACTIVE);
            fireChannelUpdatedEvent(channelState);
            logChannelState(channelState);
        }
    }
    
    
    protected void getStatusForSites(Collection<SiteStatus> siteStatusCollection, Profile profile, IPeerNotificationChannel channel) {
        Collection<Site> siteCollection = channel.activeSites();
        for (Site site : siteCollection) {
            SiteStatus siteStatus = new SiteStatus(
                    profile, 
                    site.name(), 
                    site.serverHostName(), 
                    channel.listenAddress(), 
                    site.serverAddress().getAddress(), 
                    site.serverType(), 
                    site.getListenerStates());
            siteStatusCollection.add(siteStatus);
        }
    }
    
    
    /**
     * Removes the specified channel state object from the specified profile that was previously allocated for 
     * it. Given its unique communication address the specified profile will be the only one to have been allocated for it.
     * @param profile  The profile from which to remove the channel state information.
     * @param listenAddress The listen address within the channel state information to be removed.
     * @return The PNC state information that was removed.
     */
    protected PeerNotificationChannelState removeChannelStateFromProfile(
            Profile profile, 
            InetSocketAddress listenAddress) {
        
        // Returns null when the profile has no state for the address. It neither stops the channel
        // nor updates listenAddressMap; the caller reattaches the state.
        PeerNotificationChannelState removedState = null;
        
        List<PeerNotificationChannelState> channelStateList = channelStateMap.get(profile);
        if (channelStateList != null) {
        
            Iterator<PeerNotificationChannelState> it = channelStateList.iterator();
            while (it.hasNext()) {
                PeerNotificationChannelState channelState = it.next();
                if (channelState.listenAddress().equals(listenAddress)) {
                    removedState = channelState;
                    it.remove();
                    fireChannelRemovedEvent(channelState);
                    break;
                }
            }
        }
        
        return removedState;
    }
    
    
    /**
     * Associates the specified profile and channel state.
     * @param profile  The profile with which to associate the channel state.
     * @param channelState The channel state object.
     */
    protected void attachStateObjectToProfile(Profile profile, PeerNotificationChannelState channelState) {
        
        // The owner is set first, so the removed and added events below already carry the new
        // profile.
        channelState.setAssociatedProfile(profile);
        
        List<PeerNotificationChannelState> channelStateList = channelStateMap.get(profile);
        if (channelStateList == null) {
            // the profile was not in the map, create a new empty entry in case no channels get 
            // assigned to it.
            channelStateList = new LinkedList<PeerNotificationChannelState>();
            channelStateMap.put(new Profile(profile), channelStateList);
        } else {
            // This avoids a duplicate entry when the state is already in the profile's list. The
            // removed event fires even if it was not there.
            channelStateList.remove(channelState);
            fireChannelRemovedEvent(channelState);
        }
        
        channelStateList.add(channelState);
        fireChannelAddedEvent(channelState);
        if (channelState.status() != ListenerState.Status.LISTEN_ADDRESS_ALREADY_ASSIGNED) {
            listenAddressMap.put(channelState.listenAddress(), profile);
        }

        
        // Configure the channel based on the property settings of the profile
        IPeerNotificationChannel channel = channelState.associatedPeerNotificationChannel();
        // A state without a channel needs no configuring. The channel is reconfigured with the
        // new owner's access policy, keepalive and client addresses.
        if (channel == null) {
            return;
        }
        channel.setAccessPolicy(profile.getProfileConfig().getPNCAccessPolicy());
        channel.setKeepAlivePingInterval(getPNCKeepalivePeriod(profile));
        try {
            channel.setClientSideAddresses(getClientListenIPsForProfile(profile));
        } catch (IOException e) {
            // If the client addresses cannot be resolved, the channel keeps its previous ones and
            // the error is only logged.
            LOGGER.error("Error occurred while setting client listen addresses", e);
        }
    }
    
    
    /**
     * Runs under the lock so the snapshot and logging see a consistent set of states.
     */
    private void logChannelStates() {
        synchronized (this) {
            for (PeerNotificationChannelState status : getChannelStates()) {
                logChannelState(status);
            }
        }
    }
    
}
