/*
 * Builds and tracks peer notification channels from the server's profiles and global keepalive
 * setting, and reports each channel's state to the application log and the W3C log. The inherited
 * manager drives the work: start() runs startChannels(), which uses getProfiles(),
 * getGlobalPNCKeepalivePeriod() and createPeerNotificationChannel(), and channel state changes
 * come back through logChannelState(). Every channel built here shares one TemporaryPortRegistry
 * and one PortAssignmentManager, so channels contend for the same port reservations. stop() shuts
 * port assignment down before closing channels, then stops every connection broker.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.server.log.W3CStatusEnum;
import com.seltavio.dmzgateway.server.statistics.StatisticsSinkFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages each <code>PeerNotificationChannel</code> which is created from a <code>Profile</code>.
 */
public class PeerNotificationChannelManager extends AbstractPeerNotificationChannelManager {
   private static final String RESOURCE_BUNDLE =
         "com.seltavio.dmzgateway.server.PeerNotificationChannelManager";

   /**
    * ResourceBundle.getBundle throws MissingResourceException when the class loads if the bundle
    * is absent, and each getString below throws the same exception for a missing key.
    */
   private static ResourceBundle resourceBundle = ResourceBundle
         .getBundle(RESOURCE_BUNDLE);

   private static final Logger LOGGER =
         LoggerFactory.getLogger(PeerNotificationChannelManager.class);

   private final ProfileManager profileManager;

   /**
    * This registry and the port assignment manager below are the same instances for every channel
    * created here, because createPeerNotificationChannel passes these fields to each new channel.
    */
   private final TemporaryPortRegistry temporaryPortRegistry = new TemporaryPortRegistry();
   private final PortAssignmentManager portAssignmentManager = new PortAssignmentManager();
   private final ConnectionBrokerManager connectionBrokerManager = new DefaultConnectionBrokerManager();
   private final DMZGatewayServerConfig serverConfig;

   /**
    * Initializes a <code>PeerNotificationChannelManager</code> with its container-based
    * configuration objects.
    *
    * @param serverConfig Overall server configuration for this DMZ Gateway server.
    * @param profileManager Profile manager instance for this DMZ Gateway server.
    */
   public PeerNotificationChannelManager(final DMZGatewayServerConfig serverConfig,
         final ProfileManager profileManager) {
      super();

      this.serverConfig = serverConfig;
      this.profileManager = profileManager;

      // The broker manager is installed through a static setter on AbstractConnectionBroker, so it
      // takes effect at class level rather than per instance, and a second manager built later
      // replaces it.
      AbstractConnectionBroker.setConnectionBrokerManager(connectionBrokerManager);
   }

   /**
    * Start the peer notification channel manager.
    *
    * Creates channels, if appropriate.
    */
   public void start() {
      // Channels are started before the started message is logged, so the message follows channel
      // creation and any state logging it triggers.
      startChannels();
      final String startingMsg = resourceBundle.getString("PeerNotificationChannelManagerStarted");
      LOGGER.info(startingMsg);
      DMZGatewayServerInstance.getInstance().getW3CLog().logMessage(Level.INFO, W3CStatusEnum.SUCCESS, null,
         -1, null, null, -1, startingMsg, null, -1, null);
   }

   /**
    * Stop the peer notification channel manager.
    * <p>
    * Tears down all running channels, if any.
    */
   public void stop() {
      // After shutdown, PortAssignmentManager skips releases and refuses reservations, so ports
      // freed while channels close below start no notification threads for queued listeners.
      portAssignmentManager.shutdown();
      stopChannels();
      // Brokers are stopped only after the channels are down.
      connectionBrokerManager.stopAllBrokers();
      final String stoppingMsg = resourceBundle.getString("PeerNotificationChannelManagerStopped");
      LOGGER.info(stoppingMsg);
      DMZGatewayServerInstance.getInstance().getW3CLog().logMessage(Level.INFO, W3CStatusEnum.SUCCESS, null,
         -1, null, null, -1, stoppingMsg, null, -1, null);
   }

   @Override
   protected Collection<Profile> getProfiles() {
      return profileManager.getProfiles();
   }

   @Override
   protected long getGlobalPNCKeepalivePeriod() {
      return serverConfig.getGlobalPNCKeepalivePeriod();
   }

   @Override
   protected IPeerNotificationChannel createPeerNotificationChannel(
         final InetSocketAddress listenAddress,
         final Collection<InetAddress> clientListenIPs,
         final long channelKeepAlivePeriod, final NetworkAccessPolicy accessPolicy,
         StatisticsSinkFactory statsSinkFac, final SiteManager siteManager)
         throws IOException {
      // Any IOException from building the channel propagates to the caller unchanged.
      return new PeerNotificationChannel(accessPolicy, listenAddress,
            clientListenIPs, temporaryPortRegistry, portAssignmentManager,
            statsSinkFac, siteManager, channelKeepAlivePeriod);
   }

   @Override
   protected void logChannelState(PeerNotificationChannelState channelState) {
      String message = null;
      Level level = null;
      W3CStatusEnum status = null;
      // Each case formats its message with the profile name as argument 0 and the listen address
      // as argument 1. The already-assigned case logs at WARN, the bind and creation failures log
      // at ERROR, and those three record FAILURE. ACTIVE, INACTIVE and CLOSED log at INFO with
      // SUCCESS.
      switch (channelState.status()) {
         case ACTIVE:
            message = MessageFormat.format(resourceBundle.getString("PNCStatus_ACTIVE"), channelState.associatedProfile().getProfileName(), channelState.listenAddress());
            LOGGER.info(message);
            level = Level.INFO;
            status = W3CStatusEnum.SUCCESS;
            break;
         case LISTEN_ADDRESS_ALREADY_ASSIGNED:
            message = MessageFormat.format(resourceBundle.getString("PNCStatus_LISTEN_ADDRESS_ALREADY_ASSIGNED"), channelState.associatedProfile().getProfileName(), channelState.listenAddress());
            LOGGER.warn(message);
            level = Level.WARN;
            status = W3CStatusEnum.FAILURE;
            break;
         case LISTEN_ADDRESS_BIND_FAILURE:
            message = MessageFormat.format(resourceBundle.getString("PNCStatus_LISTEN_ADDRESS_BIND_FAILURE"), channelState.associatedProfile().getProfileName(), channelState.listenAddress());
            LOGGER.error(message);
            level = Level.ERROR;
            status = W3CStatusEnum.FAILURE;
            break;
         case INACTIVE:
            message = MessageFormat.format(resourceBundle.getString("PNCStatus_INACTIVE"), channelState.associatedProfile().getProfileName(), channelState.listenAddress());
            LOGGER.info(message);
            level = Level.INFO;
            status = W3CStatusEnum.SUCCESS;
            break;
         case CLOSED:
            message = MessageFormat.format(resourceBundle.getString("PNCStatus_CLOSED"), channelState.associatedProfile().getProfileName(), channelState.listenAddress());
            LOGGER.info(message);
            level = Level.INFO;
            status = W3CStatusEnum.SUCCESS;
            break;
         case CREATION_FAILURE:
            message = MessageFormat.format(resourceBundle.getString("PNCStatus_CREATION_FAILURE"), channelState.associatedProfile().getProfileName(), channelState.listenAddress());
            LOGGER.error(message);
            level = Level.ERROR;
            status = W3CStatusEnum.FAILURE;
            break;
         // Any other status leaves message, level and status null, and those nulls are still
         // passed to the W3C log call below.
         default:
            // Purposefully do nothing.
            break;
      }
      // Write the message to the W3C Log.
      DMZGatewayServerInstance.getInstance().getW3CLog().logMessage(level, status, null, -1, null,
            channelState.listenIpAddress().toString(), channelState.listenPort(), message, null, -1,
            null);
   }
}
