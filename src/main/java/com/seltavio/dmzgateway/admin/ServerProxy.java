package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.admin.mx.ClientOption;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeProducer;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeProducer;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.EnumSet;

/** interface used by GUI to access server data/functionality */
public interface ServerProxy
    extends SiteStatusChangeProducer,
            PeerNotificationChannelStatusChangeProducer
{
    //= INSTANCE METHODS =========================================================

    void connectTo(final EnumSet<ClientOption> options) throws IOException;

    /**
     * Unlike connectTo, disconnecting declares no checked exception.
     */
    void disconnectFrom();

    boolean isConnected();

    /**
     * Listeners registered with addReadOnlyStatusChangeListener receive changes to this value as a
     * boolean.
     */
    boolean isReadOnly();

    void addConnectionStatusChangeListener(final ConnectionStatusChangeListener connectionStatusChangeListener);

    void removeConnectionStatusChangeListener(final ConnectionStatusChangeListener connectionStatusChangeListener);

    void addReadOnlyStatusChangeListener(final ReadOnlyStatusChangeListener readOnlyStatusChangeListener);

    void removeReadOnlyStatusChangeListener(final ReadOnlyStatusChangeListener readOnlyStatusChangeListener);

    void addConfigurationChangeListener(final ConfigurationChangeListener configurationChangeListener);

    void removeConfigurationChangeListener(final ConfigurationChangeListener configurationChangeListener);

    Collection<Profile> profiles();

    /**
     * Profile add, delete, rename and update all declare IOException, so each can fail after the
     * user has made their changes.
     */
    void addProfile(final Profile profile) throws IOException;

    void deleteProfile(final Profile profile) throws IOException;

    //rename profile
    void renameProfile(final Profile profile, final String newName) throws IOException;

    // update profile
    void updateProfile(final Profile profile) throws IOException;

    /** get maximum number of profiles supported */
    int getProfileLimit();

    /** Lets the caller find out if the server has activity logging currently enabled or not.
     *
     * @return {@code true} if activity logging is already enabled, {@code false} otherwise
     */
    boolean isActivityLoggingEnabled();

    /** Sets the flag to either enable or disable activity logging for all of the profiles.
     *
     * @param enabled enable (true) or disable (false) activity logging
     * @throws java.io.IOException if an error occurs while turning the flag on or off
     */
    void enableActivityLogging(final boolean enabled) throws IOException;

    /**
     * Lets the caller retrieve the IP addresses of the server
     *
     * @return a collection of InetAddress instances
     */
    Collection<InetAddress> serverIPs();
    
    /**
     * The status getters declare no checked exception, whereas getStatistics can throw
     * IOException.
     */
    Collection<PeerNotificationChannelStatus> getStatusOfPeerNotificationChannels();

    Collection<ProfileStatistics> getStatistics() throws IOException;

    /** get status of all sites on the Gateway server. */
    Collection<SiteStatus> getStatusOfSites();

    //= INNER CLASSES ============================================================

    public interface ConnectionStatusChangeListener
    {
        /**
         * Separates an orderly server shutdown from a connection that was lost without one.
         */
        public enum Reason {SERVER_SHUTDOWN, CONNECTION_DROPPED}
        void connectionLost(Reason reason);
    }

    /** notification of profile configuration changes */
    public interface ConfigurationChangeListener
    {
        /** notification that a profile has been renamed */
        void profileRenamed(String oldName, String newName);

        /** notification that a profile has been added/created */
        void profileAdded(Profile profile);

        /** notification that a profile has been deleted */
        void profileDeleted(String profileName);

        /** notification that a profile has been updated */
        void profileUpdated(Profile profile);
        
        /** notification that the activity logging (enabled, disabled) status has changed */
        void activityLoggingStatusChanged(final boolean newStatus);
    }

    public interface ReadOnlyStatusChangeListener
    {
        /**
         * Gives the same boolean that ProfilePanel.setReadOnly takes.
         */
        void readOnlyStatusChanged(boolean readOnly);
    }

}
