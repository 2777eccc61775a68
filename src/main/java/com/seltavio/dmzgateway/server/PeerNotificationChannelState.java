package com.seltavio.dmzgateway.server;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.ChannelStatusChangeNotifier;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeManager;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;
import com.seltavio.dmzgateway.server.statistics.StatisticsSinkFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * State object that represents an active Peer Notification Channel.
 */
public class PeerNotificationChannelState extends com.seltavio.dmzgateway.common.status.ListenerState
implements StatisticsSinkFactory, ChannelStatusChangeNotifier {
   /**
    * The profile associated with this state.
    */
   private Profile profile;

   /**
    * The associated peer notification channel object.
    */
   private IPeerNotificationChannel peerNotificationChannel;

   /**
    * Map where values are the ServerStatistics objects created from this PNCSS.
    */
   private final Map< InetAddress, ServerStatistics > sinkMap = new HashMap< >();

   /**
    * May be null; emitChangeNotification then does nothing. Only the three-argument constructor
    * taking a manager sets it.
    */
   private PeerNotificationChannelStatusChangeManager channelStatusChangeManager;

   /**
    * Creates a new instance with the initial status <code>INACTIVE</code>.
    *
    * @param profile The profile associated with this object.
    * @param listenAddress The listen address associated with this object.
    * @param channelStatusChangeManager The manager notified of status changes, can be <code>null</code>.
    */
   PeerNotificationChannelState(final Profile profile, final InetSocketAddress listenAddress,
                                PeerNotificationChannelStatusChangeManager channelStatusChangeManager) {
      // Starts INACTIVE with no channel. setAssociatedPeerNotificationChannel attaches one later.
      super(listenAddress, com.seltavio.dmzgateway.common.status.ListenerState.Status.INACTIVE);
      this.profile = profile;
      this.channelStatusChangeManager = channelStatusChangeManager;
      peerNotificationChannel = null;
   }

   /**
    * Creates a new instance using the specified values.
    *
    * @param profile The profile associated with this object.
    * @param listenAddress The listen address associated with this object.
    * @param status The initial status for this instance.
    */
   PeerNotificationChannelState(final Profile profile,
                                final InetSocketAddress listenAddress,
                                final com.seltavio.dmzgateway.common.status.ListenerState.Status status) {
      super(listenAddress, status);
      this.profile = profile;
      peerNotificationChannel = null;
   }

   /**
    * Retrieves the profile associated with this object.
    *
    * @return The profile, can be <code>null</code>.
    */
   public Profile associatedProfile() {
      return profile;
   }

   /**
    * Sets the profile to be associated with this object.
    * <p>
    * Also sets the profile for all <code>ServerStatistics</code> objects that were created from
    * this instance.
    *
    * @param profile The profile, cannot be <code>null</code>.
    */
   void setAssociatedProfile(final Profile profile) {
      // The lock is the same one getSink holds while it reads the profile. A sink is therefore
      // either created with the new profile or already present in sinkMap and updated by the loop
      // below.
      synchronized (sinkMap) {
         this.profile = profile;

         for (final ServerStatistics ss : sinkMap.values()) {
            ss.setProfile(profile);
         }

         // No channel may be attached yet, in which case only the state and its statistics get the
         // new profile.
         if (peerNotificationChannel != null) {
            peerNotificationChannel.siteManager().setProfile(profile);
         }

      }
   }

   /**
    * Retrieves the peer notification channel associated with this state.
    *
    * @return The peer notification channel. Can be <code>null</code> if a peer notification channel
    *         has not been created with this state.
    */
   IPeerNotificationChannel associatedPeerNotificationChannel() {
      return peerNotificationChannel;
   }

   /**
    * Sets the peer notification channel to be associated with this object.
    *
    * @param peerNotificationChannel The peer notification channel, cannot be <code>null</code>.
    */
   void setAssociatedPeerNotificationChannel(
         final IPeerNotificationChannel peerNotificationChannel) {
      this.peerNotificationChannel = peerNotificationChannel;
   }


   /**
    * Retrieves the <code>StatisticsSink</code> to use for the specified client address.
    *
    * If the sink doesn't already exist, a new one is created.
    *
    * @param clientAddress The client address associated with the sink, cannot be <code>null</code>.
    * @return The sink. If one doesn't already exist, a new one is created.
    */
   @Override
   public StatisticsSink getSink(final InetAddress clientAddress) {
      ServerStatistics ss;
      // Lookup and insert happen under one lock, so concurrent callers for the same address share
      // a single ServerStatistics. Entries are never removed here; there is one per client address
      // for the life of this state.
      synchronized (sinkMap) {
         ss = sinkMap.get(clientAddress);
         if (ss == null) {
            ss = new ServerStatistics(associatedProfile(), clientAddress);
            sinkMap.put(clientAddress, ss);
         }
      }

      return ss;
   }

   /**
    * Returns all <code>ServerStatistics</code> objects created from this listener state.
    *
    * @return The list. Will never be <code>null</code>. Can be empty.
    */
   Collection<ServerStatistics> serverStatistics() {
      // The values are copied under the lock, so callers can iterate without holding it and
      // without seeing later inserts.
      final Collection<ServerStatistics> ss = new LinkedList<>();
      synchronized (sinkMap) {
         ss.addAll(sinkMap.values());
      }
      return ss;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public final boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }

      if (! (obj instanceof PeerNotificationChannelState)) {
         return false;
      }

      final PeerNotificationChannelState pncss = (PeerNotificationChannelState) obj;

      // Requires a non-null profile on this instance. Profile and listen address are compared
      // here, and the superclass adds its own fields.
      return associatedProfile().equals(pncss.associatedProfile())
      && (listenAddress().equals(pncss.listenAddress()))
      && super.equals(obj);
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Uses only profile and listen address, a subset of what equals compares, so equal states
      // always hash alike.
      return new HashCodeBuilder()
      .append(associatedProfile())
      .append(listenAddress())
      .toHashCode();
   }

   /*
    * (non-Javadoc)
    * @see com.seltavio.dmzgateway.common.status.ChannelStatusChangeNotifier#emitChangeNotification()
    */
   @Override
   public void emitChangeNotification() {
      if (channelStatusChangeManager != null) {
         // Expects a channel to be attached, since the site count is read from it at the moment of
         // emission.
         PeerNotificationChannelStatus source = new PeerNotificationChannelStatus(associatedProfile(), listenAddress(), status(), peerNotificationChannel.getSiteCount());
         channelStatusChangeManager.fireChannelStatusChangeEvent(source);
      }
   }
}
