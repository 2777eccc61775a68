/*
 * Runs a loopback-only listener for administration clients and routes their requests to the
 * @MessageHandler methods for the message types registered in the constructor. A connection must
 * log in first, which adds a Client record to the shared clients list. The first writable client
 * to log in becomes the master channel, and only the master may rename, add, delete or update
 * profiles or change activity logging. Each such change is saved through the configuration manager
 * and then broadcast to clients that subscribed to configuration notifications. Channel and site
 * status callbacks from the peer notification channel manager are fanned out in the same way,
 * always locking the clients list before an individual Client. A close, read error or write error
 * on a channel releases its Client and may pass mastership to another writable client.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousServerChannel;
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
import com.seltavio.dmzgateway.admin.mx.ClientNotificationChangeRequestMessage;
import com.seltavio.dmzgateway.admin.mx.ClientNotificationChangeResponseMessage;
import com.seltavio.dmzgateway.admin.mx.ClientNotificationEnableOption;
import com.seltavio.dmzgateway.admin.mx.ClientNotificationType;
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
import com.seltavio.dmzgateway.common.profile.ProfileChangeManager;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.common.profile.ProfileProxy;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeListener;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeListener;
import com.seltavio.dmzgateway.server.mx.MxProtocolHandler;
import com.seltavio.dmzgateway.server.mx.messages.GatewayErrorConstants;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AdministrationChannel class implements the server side of the administration channel, through which clients can
 * configure aspects of the server, such as proxy profiles and activity logging, and also retrieve the configuration
 * and status of the server as a whole.
 */
public class AdministrationChannel extends AbstractAsyncChannelManager
	implements PeerNotificationChannelStatusChangeListener, SiteStatusChangeListener
{

	/**
	 * One logger shared by every instance; the log overrides below format each message with the
	 * "Admin Channel: %s" prefix before handing it to this logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdministrationChannel.class);
	/**
	 * Supplies the localized text for failure responses by key; keys such as NoSuchProfileMessage
	 * are format strings that take the profile name.
	 */
	private final ResourceLoader resourceLoader = new ResourceLoader(AdministrationChannel.class);

	/**
	 * The path is relative, so the file is created in and deleted from the process's working
	 * directory; writeAdminPortFile stores the bound port in it as a 4-byte big-endian int.
	 */
	private static final String ADMIN_PORT_FILE = "port.dat";
	private static final String LOG_MESSAGE_FORMAT_STRING = "Admin Channel: %s";
	/**
	 * Together with the minor minimum below, isClientSupported accepts a client whose major is at
	 * least 1 and whose minor is at least 0; for example, 1.0 and 2.3 pass and 0.9 fails.
	 */
	private static final int MINIMUM_SUPPORTED_CLIENT_VERSION_NUMBER_MAJOR = 1;
	private static final int MINIMUM_SUPPORTED_CLIENT_VERSION_NUMBER_MINOR = 0;

	private final DMZGatewayServer server;
	private final ProfileManager profileManager;
	private final DMZGatewayServerConfig serverConfig;
	private final ConfigurationManager configurationManager;
	private final AbstractPeerNotificationChannelManager peerNotificationChannelManager;

	/**
	 * Created by start and closed by stop; it stays null until the first successful start.
	 */
	private AsynchronousServerChannel serverChannel;
	private final InetSocketAddress listenAddr;
	/**
	 * Logged-in clients in login order, guarded by synchronizing on the list itself; releaseClient
	 * relies on this order to promote the earliest remaining writable client.
	 */
	private final List<Client> clients = new LinkedList<Client>();
	/**
	 * Channel of the single client allowed to make configuration changes, or null when no writable
	 * client is logged in; it is read and written only while holding the clients lock.
	 */
	private AsynchronousIOChannel masterChannel;
	/**
	 * Guarded by this object's monitor in start and stop, so a repeated start or stop does
	 * nothing.
	 */
	private boolean isStarted;

	/**
	 * Holds a proxy for each current profile; it is seeded from profileManager in the constructor
	 * and kept in step with profileManager by the rename, add, delete and update handlers.
	 */
	private final ProfileChangeManager profileChangeManager = new ProfileChangeManager();

	/**
	 * Maps each ClientNotificationType ordinal to the ClientOption that subscribes a client to
	 * that notification type; Client.enableNotifications indexes it with the ordinal.
	 */
	private static final ClientOption[] NOTIFICATIONOPTIONS;

	static
	{
		// Sized from the enum, so every notification type has a slot; a type with no assignment
		// below would leave its slot null.
		NOTIFICATIONOPTIONS =
			new ClientOption[ClientNotificationType.values().length];

		// Slots are indexed by ordinal, so this mapping follows the declaration order of
		// ClientNotificationType rather than the order of these assignments.
		NOTIFICATIONOPTIONS[ClientNotificationType.ChannelStatusChange.ordinal()] =
			ClientOption.IncludeChannelStatusChangeNotifications;
		NOTIFICATIONOPTIONS[ClientNotificationType.SiteStatusChange.ordinal()] =
			ClientOption.IncludeSiteStatusChangeNotifications;
		NOTIFICATIONOPTIONS[ClientNotificationType.ConfigurationChange.ordinal()] =
			ClientOption.IncludeConfigurationChangeNotifications;
	}

	public AdministrationChannel(DMZGatewayServer server,
		ConfigurationManager configurationManager, InetSocketAddress listenAddr)
	{
		// Collaborators are taken from the server once and kept for the life of this channel.
		this.server = server;
		this.serverConfig = server.getConfiguration();
		this.peerNotificationChannelManager = server.getPeerNotificationChannelManager();
		this.profileManager = server.getProfileManager();
		this.configurationManager = configurationManager;
		this.listenAddr = listenAddr;

		// Registers the request types that have a @MessageHandler method below; because this runs
		// in the constructor, it is always done before start accepts any connection.
		registerMessage(AdminLoginRequestMessage.class);
		registerMessage(GetProfilesRequestMessage.class);
		registerMessage(GetStatusOfChannelsRequestMessage.class);
		registerMessage(GetStatusOfSitesRequestMessage.class);
		registerMessage(GetStatisticsRequestMessage.class);
		registerMessage(RenameProfileRequestMessage.class);
		registerMessage(AddProfileRequestMessage.class);
		registerMessage(DeleteProfileRequestMessage.class);
		registerMessage(UpdateProfileRequestMessage.class);
		registerMessage(SetEnableActivityLoggingRequestMessage.class);
		registerMessage(ClientNotificationChangeRequestMessage.class);

		// Profile changes made through profileChangeManager by the handlers are passed on to the
		// peer notification channel manager, which is registered as a listener here.
		this.profileChangeManager.addChangeListener(peerNotificationChannelManager);
		this.profileChangeManager.setProfiles(profileManager.getProfiles());

		// These registrations route channel and site status callbacks into
		// sendChannelStatusUpdateMessages and sendSiteStatusUpdateMessages.
		peerNotificationChannelManager.addPeerNotificationChannelStatusChangeListener(this);
		peerNotificationChannelManager.addSiteStatusChangeListener(this);

		setMaxMessagesToProcess(MxProtocolHandler.UNLIMITED);
	}

	//
	// Public methods
	//

	/**
	 * Starts the administration channel server.
	 *
	 * @exception IOException Thrown if an I/O error occurs.
	 */
	public void start()
		throws IOException
	{
		// Synchronizing on this makes start and stop mutually exclusive, and the isStarted check
		// makes a second start a no-op.
		synchronized (this)
		{
			if (!isStarted)
			{
				serverChannel = AsynchronousServerChannel.create(listenAddr);
				// The first accept is posted before the port file is written; acceptCompleted
				// posts each later accept.
				serverChannel.initiateAccept(this);
				logDebug("Started administration channel listener at address " + serverChannel.address());
				// The port written comes from the address the listener actually bound, read back
				// from serverChannel, not from listenAddr; an IOException from the write
				// propagates to the caller before isStarted is set.
				writeAdminPortFile(serverChannel.address().getPort());
				isStarted = true;
			}
		}
	}

	/**
	 * Stops the administration channel server.
	 */
	public void stop()
	{
		synchronized (this)
		{
			if (isStarted)
			{
				// The log shows listenAddr, the configured address, which may differ from the
				// address the listener actually bound.
				logDebug("Stopped administration channel listener at address " + listenAddr);

				try
				{
					// The port file is removed before the listener closes; an IOException from
					// either step is logged, and isStarted is still cleared afterwards.
					eraseAdminPortFile();
					serverChannel.close();
				}
				catch (IOException e)
				{
					logError("Error occurred shutting down listener at address " + listenAddr, e);
				}

				isStarted = false;
			}
		}
	}

	/**
	 * Called when an accept operation completes; only loopback connections are accepted, and another accept is
	 * initiated afterwards.
	 *
	 * @param status The status of the completed accept operation.
	 */
	public void acceptCompleted(AcceptCompletionStatus status)
	{
		// Success path: the peer's address is checked before anything is read from the connection.
		if (status.result() == IOCompletionStatus.Result.SUCCESS)
		{
			InetSocketAddress address = status.channel().remoteAddress();

			if (address.getAddress().isLoopbackAddress())
			{
				logDebug("Accepted connection on administration channel from remote address " + address + ".");
				initiateRead(status.channel());
			}
			else
			{
				logError("Refused connection to administration channel from remote address " + address + ".");
				closeChannel(status.channel());
			}
		}
		else
		{
			// A failed accept is only logged; the accept is still re-armed below.
			logError("Accept failure occurred at local address " + status.serverChannel().address() + " :",
				status.getError());
		}

		// The accept is re-armed after every completion, success or failure, so one bad connection
		// does not stop the listener.
		status.serverChannel().initiateAccept(this);
	}

	/**
	 * Handles an admin client login request message
	 *
	 * @param ch channel
	 * @param msg admin client login request message
	 */
	@MessageHandler
	public void loginMessageReceived(AsynchronousIOChannel ch, AdminLoginRequestMessage msg)
	{
		logDebug("Login request message received; sending response...");

		// Unsupported versions are rejected before any Client is recorded for the channel.
		if (isClientSupported(msg.majorVersionNumber(), msg.minorVersionNumber()))
		{
			// addClient runs before the response is built, so isMasterChannel can see whether this
			// login just became master; the response's first argument is true when this channel is
			// not the master.
			addClient(ch, msg);
			sendMessage(ch, new AdminLoginResponseMessage(!isMasterChannel(ch),
				peerNotificationChannelManager.getAllNetworkInterfaceIPs(),
				profileManager.getProfileLimit(), serverConfig.isVerboseLoggingEnabled()));
		}
		else
		{
			logWarn("Version of client (" + msg.majorVersionNumber() + "." + msg.minorVersionNumber() +
				") at remote address " + ch.remoteAddress() + " is unsupported; logon denied.");
			// Rejection sends a NOTSUPPORTED response and then closes the channel; no Client
			// exists for it, so releaseClient has nothing to remove when it closes.
			sendMessage(ch, new AdminLoginResponseMessage(
				GatewayErrorConstants.NOTSUPPORTED,
				resourceLoader.getString("UnsupportedClientVersionMessage")));
			closeChannel(ch);
		}
	}

	/**
	 * Handles an admin client get profiles request message
	 *
	 * @param ch channel
	 * @param msg profiles request message
	 */
	@MessageHandler
	public void getProfilesRequestMessageReceived(AsynchronousIOChannel ch, GetProfilesRequestMessage msg)
	{
		// A null result means getClient has already sent an error response of the count-message
		// type, so the handler has nothing left to do.
		Client client = getClient(ch, MulitpleMessageResponseCountMessage.class);

		if (client != null)
		{
			// Broadcasts also lock the client before sending, so holding the lock here keeps
			// notifications from landing between the count header and the profile messages that
			// follow it.
			synchronized (client)
			{
				// Note that we do this before getting the profiles in order to ensure that we can't possibly issue
				// a change notification for a profile after the profile is created in the current get context, but
				// before we indicate to the client that they can start receiving notifications.

				client.recordGetRequestReceived(ClientNotificationType.ConfigurationChange);

				Collection<Profile> profiles = profileManager.getProfiles();

				logDebug("Received get profiles request; sending " + profiles.size() + " profile(s)...");
				// The count header's first argument is 0 and its second is the number of
				// ProfileMessages that follow; for example, three profiles give a count of 3
				// followed by three ProfileMessages, and with no profiles only a header with 0 is
				// sent.
				sendMessage(ch, new MulitpleMessageResponseCountMessage(0, profiles.size()));

				for (Profile profile : profiles)
				{
					logDebug("Sending profile \"" + profile.getProfileName() + "\"");
					sendMessage(ch, new ProfileMessage(profile));
				}
			}
		}
	}

	/**
	 * Handles an admin client get status of channels request message
	 *
	 * @param ch channel
	 * @param msg get status of channels request message
	 */
	@MessageHandler
	public void getStatusOfChannelsRequestMessageReceived(AsynchronousIOChannel ch,
		GetStatusOfChannelsRequestMessage msg)
	{
		// Same pattern as the profiles handler: the client is checked for login, the get is
		// recorded under the client lock, then a count header is sent followed by the items.
		Client client = getClient(ch, MulitpleMessageResponseCountMessage.class);

		if (client != null)
		{
			synchronized (client)
			{
				// Note that we do this before getting the channel statuses in order to ensure that we can't possibly
				// issue a change notification for a channel after we record it in the client's state, but before the
				// client actually receives the channel during a get operation.

				client.recordGetRequestReceived(ClientNotificationType.ChannelStatusChange);

				// The snapshot is taken after the get is recorded, so any status change from this
				// point on reaches the client as a notification, provided it is subscribed.
				Collection<PeerNotificationChannelStatus> channelStatuses =
					peerNotificationChannelManager.getStatusOfChannels();

				logDebug("Received get status of channels request; sending " + channelStatuses.size() +
					" status message(s)...");
				sendMessage(ch, new MulitpleMessageResponseCountMessage(0, channelStatuses.size()));

				for (PeerNotificationChannelStatus channelStatus : channelStatuses)
				{
					logDebug("Sending channel status message...");
					sendMessage(ch, new ChannelStatusMessage(channelStatus));
				}
			}
		}
	}

	/**
	 * Handles an admin client get status of sites request message
	 *
	 * @param ch channel
	 * @param msg get status of sites request message
	 */
	@MessageHandler
	public void getStatusOfSitesRequestMessageReceived(AsynchronousIOChannel ch,
		GetStatusOfSitesRequestMessage msg)
	{
		Client client = getClient(ch, MulitpleMessageResponseCountMessage.class);

		if (client != null)
		{
			synchronized (client)
			{
				// Note that we do this before getting the site statuses in order to ensure that we can't possibly
				// issue a change notification for a site after we record it in the client's state, but before the
				// client actually receives the site during a get operation.

				client.recordGetRequestReceived(ClientNotificationType.SiteStatusChange);

				// The snapshot is taken after the get is recorded under the client lock, mirroring
				// the channel-status handler.
				Collection<SiteStatus> siteStatuses = peerNotificationChannelManager.getStatusForAllSites();

				logDebug("Received get status of sites request; sending " + siteStatuses.size() +
					" status message(s)...");
				sendMessage(ch, new MulitpleMessageResponseCountMessage(0, siteStatuses.size()));

				for (SiteStatus siteStatus : siteStatuses)
				{
					sendMessage(ch, new SiteStatusMessage(siteStatus));
				}
			}
		}
	}

	/**
	 * Handles an admin client get statistics request message
	 *
	 * @param ch channel
	 * @param msg getStatistics request message
	 */
	@MessageHandler
	public void getStatisticsRequestMessageReceived(AsynchronousIOChannel ch,
		GetStatisticsRequestMessage msg)
	{
		// Statistics have no notification type, so no get is recorded and the client is not locked
		// here.
		Client client = getClient(ch, MulitpleMessageResponseCountMessage.class);

		if (client != null)
		{
			// Messages are collected into a list first so the exact count can be sent ahead of
			// them; each ProfileStatistics is iterated for its ServerStatistics, so two profiles
			// with 2 and 1 servers give a count of 3.
			List<ServerStatisticsMessage> statisticsMessages = new LinkedList<ServerStatisticsMessage>();

			for (ProfileStatistics profileStatistics : peerNotificationChannelManager.getStatistics())
			{
				for (ServerStatistics serverStatistics : profileStatistics)
				{
					statisticsMessages.add(new ServerStatisticsMessage(serverStatistics));
				}
			}

			logDebug("Received get statistics request; sending " +
				statisticsMessages.size() + " server statistics message(s)...");
			sendMessage(ch, new MulitpleMessageResponseCountMessage(0, statisticsMessages.size()));

			for (ServerStatisticsMessage statisticsMessage : statisticsMessages)
			{
				sendMessage(ch, statisticsMessage);
			}
		}
	}

	/**
	 * Handles an admin client rename profile request message
	 *
	 * @param ch channel
	 * @param msg rename profile request message
	 */
	@MessageHandler
	public void renameProfileRequestMessageReceived(AsynchronousIOChannel ch,
		RenameProfileRequestMessage msg)
	{
		// Both names are read before the master check, so the debug line is logged even for
		// requests that are later rejected.
		String oldProfileName = msg.oldProfileName();
		String newProfileName = msg.newProfileName();

		logDebug("Received RenameProfileRequestMessage; old name = \"" + oldProfileName +
			"\", new name = \"" + newProfileName + "\"");

		// When this returns false, masterChannelCheck has already sent a
		// RenameProfileResponseMessage carrying the failure code.
		if (masterChannelCheck(ch, RenameProfileResponseMessage.class))
		{
			// The old name is looked up in profileChangeManager; a miss is answered with
			// INVALIDARGUMENT and the NoSuchProfileMessage text.
			ProfileProxy profileProxy = profileChangeManager.getProxy(oldProfileName);

			if (profileProxy == null)
			{
				String errMsg = String.format(resourceLoader.getString("NoSuchProfileMessage"), oldProfileName);
				logError("Rename profile failure: " + errMsg);
				sendMessage(ch, new RenameProfileResponseMessage(GatewayErrorConstants.INVALIDARGUMENT, errMsg));
			}
			else if (!profileChangeManager.isProfileNameUnique(newProfileName))
			{
				String errMsg = String.format(resourceLoader.getString("ProfileNameInUseMessage"), newProfileName);
				logError("Rename profile failure: " + errMsg);
				sendMessage(ch, new RenameProfileResponseMessage(GatewayErrorConstants.INVALIDARGUMENT, errMsg));
			}
			else
			{
				// Remove, rename, re-add: the profile leaves profileManager under its old name and
				// returns under its new one, with the rename applied through profileChangeManager
				// in between.
				profileManager.removeProfile(profileProxy);
				profileChangeManager.renameProfile(profileProxy, newProfileName);
				profileManager.addProfile(profileProxy.getProfile());
				// The configuration is saved before the success response; the notification then
				// goes to every subscribed client, the requesting master included.
				configurationManager.saveConfiguration(server);
				sendMessage(ch, new RenameProfileResponseMessage());
				sendConfigurationChangeNotification(
					new ProfileRenameNotificationMessage(oldProfileName, newProfileName));
			}
		}
	}

	/**
	 * Handles an admin client add profile request message
	 *
	 * @param ch channel
	 * @param msg add profile request message
	 */
	@MessageHandler
	public void addProfileRequestMessageReceived(AsynchronousIOChannel ch, AddProfileRequestMessage msg)
	{
		// The profile is taken from the message and logged before the master check runs.
		Profile newProfile = msg.profile();

		logDebug("Received AddProfileRequestMessage; new profile = \"" + newProfile.getProfileName() + "\"");

		if (masterChannelCheck(ch, AddProfileResponseMessage.class))
		{
			// A false return from profileManager.addProfile is the only failure case here and is
			// answered with INVALIDARGUMENT and the profile name.
			if (!profileManager.addProfile(newProfile))
			{
				String errMsg = String.format(resourceLoader.getString("ProfileNotAddedMessage"),
					newProfile.getProfileName());
				logError("Add profile failure: " + errMsg);
				sendMessage(ch, new AddProfileResponseMessage(GatewayErrorConstants.INVALIDARGUMENT, errMsg));
			}
			else
			{
				// profileChangeManager learns of the profile only after profileManager has
				// accepted it, so a rejected add leaves both unchanged.
				profileChangeManager.createProfile(newProfile.getProfileConfig());
				configurationManager.saveConfiguration(server);
				sendMessage(ch, new AddProfileResponseMessage());
				logInfo("sent AddProfileResponseMessage");
				sendConfigurationChangeNotification(new ProfileAddNotificationMessage(newProfile));
				logInfo("sent ProfileAddNotificationMessage");
			}
		}
	}

	/**
	 * Handles an admin client delete profile request message
	 *
	 * @param ch channel
	 * @param msg delete profile request message
	 */
	@MessageHandler
	public void deleteProfileRequestMessageReceived(AsynchronousIOChannel ch,
		DeleteProfileRequestMessage msg)
	{
		logDebug("Received DeleteProfileRequestMessage; profile = \"" + msg.profileName() + "\"");

		if (masterChannelCheck(ch, DeleteProfileResponseMessage.class))
		{
			// The profile is looked up by name in profileChangeManager; a miss leaves everything
			// unchanged and is answered with INVALIDARGUMENT.
			ProfileProxy profileProxy = profileChangeManager.getProxy(msg.profileName());

			if (profileProxy == null)
			{
				String errMsg = String.format(resourceLoader.getString("NoSuchProfileMessage"), msg.profileName());
				logError("Delete profile failure: " + errMsg);
				sendMessage(ch, new DeleteProfileResponseMessage(GatewayErrorConstants.INVALIDARGUMENT, errMsg));
			}
			else
			{
				// Deletion runs in the reverse order of add, first through profileChangeManager
				// and then from profileManager, both using the proxy found above.
				profileChangeManager.deleteProfile(profileProxy);
				profileManager.removeProfile(profileProxy.getProfile());
				configurationManager.saveConfiguration(server);
				sendMessage(ch, new DeleteProfileResponseMessage());
				// The notification is built from the proxy after the profile has been removed from
				// both managers.
				sendConfigurationChangeNotification(new ProfileDeleteNotificationMessage(profileProxy));
			}
		}
	}

	/**
	 * Handles an admin client update profile request message
	 *
	 * @param ch channel
	 * @param msg update profile request message
	 */
	@MessageHandler
	public void updateProfileRequestMessageReceived(AsynchronousIOChannel ch, UpdateProfileRequestMessage msg)
	{
		Profile updatedProfile = msg.profile();

		logDebug("Received UpdateProfileRequestMessage; profile = \"" + updatedProfile.getProfileName() + "\"");

		if (masterChannelCheck(ch, UpdateProfileResponseMessage.class))
		{
			// The existing proxy is found from the received Profile object rather than from a bare
			// name.
			ProfileProxy profileProxy = profileChangeManager.getProxy(updatedProfile);

			if (profileProxy == null)
			{
				String errMsg = String.format(resourceLoader.getString("NoSuchProfileMessage"), updatedProfile.getProfileName());
				logError("Update profile failure: " + errMsg);
				sendMessage(ch, new UpdateProfileResponseMessage(GatewayErrorConstants.INVALIDARGUMENT, errMsg));
			}
			else
			{
				// The new settings are copied into the existing proxy in place, then reported
				// through profileChangeManager; unlike rename, add and delete, no profileManager
				// call is made here.
				profileProxy.assignFrom(updatedProfile);
				profileChangeManager.updateProfile(profileProxy);
				configurationManager.saveConfiguration(server);
				sendMessage(ch, new UpdateProfileResponseMessage());
				sendConfigurationChangeNotification(new ProfileUpdateNotificationMessage(updatedProfile));
			}
		}
	}

	/**
	 * Handles an admin client set enable activity logging request message
	 *
	 * @param ch channel
	 * @param msg set enable activity logging request message
	 */
	@MessageHandler
	public void setEnableActivityLoggingRequestMessageReceived(
		AsynchronousIOChannel ch, SetEnableActivityLoggingRequestMessage msg)
	{
		logDebug("Received SetEnableActivityLoggingRequestMessage; enable activity logging = " +
			msg.isActivityLoggingEnabled());

		if (masterChannelCheck(ch, SetEnableActivityLoggingResponseMessage.class))
		{
			// The flag changes in memory and is then saved; later logins see it in
			// AdminLoginResponseMessage, and current subscribers receive a notification.
			serverConfig.setVerboseLoggingEnabled(msg.isActivityLoggingEnabled());
			configurationManager.saveConfiguration(server);
			sendMessage(ch, new SetEnableActivityLoggingResponseMessage());
			sendConfigurationChangeNotification(new ActivityLoggingStatusChangeNotificationMessage(
				msg.isActivityLoggingEnabled()));
		}
	}

	/**
	 * Handles an admin client notification management request message
	 *
	 * @param ch channel
	 * @param msg notification management request message
	 */
	@MessageHandler
	public void clientNotificationChangeRequestMessageReceived(AsynchronousIOChannel ch,
		ClientNotificationChangeRequestMessage msg)
	{
		logDebug("Received clientNotificationChangeRequestMessage; notification(s) specified = " +
			msg.typeSet() + "; enable option = " + msg.enableOption());

		// Any logged-in client may change its own notification settings; being the master is not
		// required.
		Client client = getClient(ch, ClientNotificationChangeResponseMessage.class);

		if (client != null)
		{
			client.enableNotifications(msg.typeSet(), msg.enableOption());
			sendMessage(ch, new ClientNotificationChangeResponseMessage());
		}
	}

	//
	// Protected methods
	//

	/**
	 * Retrieves a client from a channel, or responds with a specified error message if the client is not registered
	 * with the server (which indicates that they have not successfully logged in).
	 *
	 * @param ch channel
	 * @param c failure response class
	 *
	 * @return null if client is not registered.
	 */
	protected Client getClient(AsynchronousIOChannel ch, Class<? extends AbstractResponseMessage> c)
	{
		// A channel that has not logged in has no Client, which is how requests sent before login
		// are detected.
		Client client = clientFromChannel(ch);

		if (client == null)
		{
			logWarn("Request received from client at " + ch.remoteAddress() + " who is not logged in.");
			// The failure reply is built from the caller's response class, so each request type
			// fails with its own response type.
			sendFailedResponse(ch, c, GatewayErrorConstants.NOTINITIALIZED,
				resourceLoader.getString("NotLoggedInMessage"));
		}

		return client;
	}

	/**
	 * Performs a check to determine if a specified channel is both "logged in" and is the master channel. If it is not
	 * both logged in and the master channel, as response message is sent from the specified class enumeration
	 * identifying the failure condition that occurred. Note that the "response" class is a parameter, since several
	 * messages indicate failure by means of different response messages.
	 *
	 * @param ch channel
	 * @param c class of message to send in response
	 *
	 * @return true if the channel is logged in and is the master channel.
	 */
	protected boolean masterChannelCheck(AsynchronousIOChannel ch,
		Class<? extends AbstractResponseMessage> c)
	{
		// Returns false after exactly one failure response: NOTINITIALIZED (sent by getClient)
		// when the channel is not logged in, or ACCESSDENIED when it is logged in but not the
		// master.
		boolean isMaster = false;

		if (getClient(ch, c) != null)
		{
			isMaster = isMasterChannel(ch);

			if (!isMaster)
			{
				sendFailedResponse(ch, c, GatewayErrorConstants.ACCESSDENIED,
					resourceLoader.getString("OperationDeniedMessage"));
				logWarn("Configuration change operation attempted by read-only client @ address " +
					ch.remoteAddress());
			}
		}

		return isMaster;
	}

	/**
	 * Send a failed response message to a client as a result of a particular condition -- such as a client not being
	 * logged in or communicating on a read-only channel.
	 *
	 * @param ch channel
	 * @param responseClass response class that must correspond to the error code.
	 * @param errorCode error code
	 * @param errMsg error message
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
		justification = "I'm fine with it catching RuntimeException here.")
	protected void sendFailedResponse(AsynchronousIOChannel ch,
		Class<? extends AbstractResponseMessage> responseClass, long errorCode, String errMsg)
	{
		try
		{
			// Reflection needs a public (long, String) constructor on responseClass; without one,
			// getConstructor throws and the catch below means no response is sent.
			sendMessage(ch, responseClass.getConstructor(long.class, String.class).newInstance(errorCode, errMsg));
		}
		catch (Exception ex)
		{
			// Any exception, including runtime ones from the constructor or from sendMessage, is
			// logged and swallowed, so the calling handler carries on.
			logError("Error occurred attempting to send not logged in responsed:", ex);
		}
	}

	//
	// PeerNotificationChannelStatusChangeListener implementation
	//

	/**
	 * Notification of an added peer notification channel; causes the new channel status to be sent to all registered
	 * clients of this server.
	 *
	 * @param peerNotificationChannelStatus peer notification channel status
	 */
	public void channelAdded(PeerNotificationChannelStatus peerNotificationChannelStatus)
	{
		// All three channel callbacks delegate to one broadcast method and differ only in the
		// update type carried in the message.
		sendChannelStatusUpdateMessages(peerNotificationChannelStatus,
			ChannelStatusUpdateMessage.StatusUpdateType.ADD);
	}

	/**
	 * Notification of a removed peer notification channel; causes the removed channel status to be sent to all
	 * registered clients of this server
	 *
	 * @param peerNotificationChannelStatus peer notification channel status
	 */
	public void channelRemoved(PeerNotificationChannelStatus peerNotificationChannelStatus)
	{
		sendChannelStatusUpdateMessages(peerNotificationChannelStatus,
			ChannelStatusUpdateMessage.StatusUpdateType.DELETE);
	}

	/**
	 * Notification of an changed status of a peer notification channel; causes the channel's changed status to be sent
	 * to all registered clients of this server.
	 *
	 * @param peerNotificationChannelStatus peer notification channel status
	 */
	public void channelStatusChanged(PeerNotificationChannelStatus peerNotificationChannelStatus)
	{
		sendChannelStatusUpdateMessages(peerNotificationChannelStatus,
			ChannelStatusUpdateMessage.StatusUpdateType.UPDATE);
	}

	//
	// SiteStatusChangeListener implementation
	//

	/**
	 * Site added notification; sends a site update message to all registered clients indicating the new site.
	 *
	 * @param status site status
	 */
	public void siteAdded(SiteStatus status)
	{
		// All three site callbacks delegate to sendSiteStatusUpdateMessages, passing ADD, DELETE
		// or UPDATE.
		sendSiteStatusUpdateMessages(status, SiteStatusUpdateMessage.StatusUpdateType.ADD);
	}

	/**
	 * Site removed notification; sends a site update message to all registered clients indicating the removed site.
	 *
	 * @param status site status
	 */
	public void siteRemoved(SiteStatus status)
	{
		sendSiteStatusUpdateMessages(status, SiteStatusUpdateMessage.StatusUpdateType.DELETE);
	}

	/**
	 * Site status changed notification; sends a site update message to all registered clients indicating the changed
	 * site status information.
	 *
	 * @param status site status
	 */
	public void siteStatusChanged(SiteStatus status)
	{
		sendSiteStatusUpdateMessages(status, SiteStatusUpdateMessage.StatusUpdateType.UPDATE);
	}

	/**
	 * Checks to determine if a client is "supported"; that is, if the client can successfully talk to this server.
	 *
	 * @param majorVersion client major version number
	 * @param minorVersion client minor version number
	 *
	 * @return true if the client major and minor version numbers identify a supported client.
	 */
	protected boolean isClientSupported(int majorVersion, int minorVersion)
	{
		// Major and minor are compared independently against their minimums; for example, 1.0 and
		// 3.0 pass, and 0.5 fails on the major number.
		return majorVersion >= MINIMUM_SUPPORTED_CLIENT_VERSION_NUMBER_MAJOR &&
			minorVersion >= MINIMUM_SUPPORTED_CLIENT_VERSION_NUMBER_MINOR;
	}

	/**
	 * Override of the parent class' implementation. It closes the channel and also makes sure to release any state
	 * information that is being tracked for the client that previously communicated on the channel.
	 *
	 * @param ch channel
	 */
	protected void channelClosed(AsynchronousIOChannel ch)
	{
		// releaseClient runs before the close, so no broadcast targets this channel afterwards and
		// mastership can pass to another writable client.
		logDebug("Remote admin client at address " + ch.remoteAddress().getHostName() + " disconnected.");
		releaseClient(ch);
		closeChannel(ch);
	} 

	/**
	 * If a read error occurs on the specified channel, the client state information is released before the parent class
	 * sends the appropriate messages to deal with the error.
	 *
	 * @param ch channel
	 * @param error error
	 */
	@Override
	protected void readErrorOccurred(AsynchronousIOChannel ch, Throwable error)
	{
		// The client is released first, so the parent's error handling runs with this channel
		// already out of the clients list and masterChannel.
		releaseClient(ch);
		super.readErrorOccurred(ch, error);
	}

	/**
	 * If a write error occurs on the specified channel, the client state information is released before the parent
	 * class sends the appropriate messages to deal with the error.
	 *
	 * @param ch channel
	 * @param error error
	 */
	@Override
	protected void writeErrorOccurred(AsynchronousIOChannel ch, Throwable error)
	{
		// Same order as the read-error case: the Client and any mastership are released before the
		// parent handles the error.
		releaseClient(ch);
		super.writeErrorOccurred(ch, error);
	}

	/**
	 * Returns the default logger that the instance is using; as defined by the parent class.
	 *
	 * @return logger
	 */
	protected Logger getLogger()
	{
		return LOGGER;
	}

	/**
	 * Logs a warning message using a format string that prepends "Admin Channel:" to all messages logged by this class.
	 *
	 * @param msg log messages.
	 */
	@Override
	protected void logWarn(String msg)
	{
		// Goes through getLogger(), while the other overrides use LOGGER directly; in this class
		// both refer to the same logger.
		getLogger().warn(String.format(LOG_MESSAGE_FORMAT_STRING, msg));
	}

	/**
	 * Logs an informational message using a format string that prepends "Admin Channel:" to all messages logged by this
	 * class.
	 *
	 * @param msg log messages.
	 */
	@Override
	protected void logInfo(String msg)
	{
		LOGGER.info(String.format(LOG_MESSAGE_FORMAT_STRING, msg));
	}

	/**
	 * Logs an error message using a format string that prepends "Admin Channel:" to all messages logged by this class.
	 *
	 * @param msg log messages.
	 * @param t throwable
	 */
	@Override
	protected void logError(String msg, Throwable t)
	{
		LOGGER.error(String.format(LOG_MESSAGE_FORMAT_STRING, msg), t);
	}

	/**
	 * Logs an error message using a format string that prepends "Admin Channel:" to all messages logged by this class.
	 *
	 * @param msg log messages.
	 */
	@Override
	protected void logError(String msg)
	{
		LOGGER.error(String.format(LOG_MESSAGE_FORMAT_STRING, msg));
	}

	/**
	 * Logs a debugging message using a format string that prepends "Admin Channel:" to all messages logged by this
	 * class.
	 *
	 * @param msg log messages.
	 */
	@Override
	protected void logDebug(String msg)
	{
		// The level check skips String.format when debug is off, though callers still build their
		// concatenated message string.
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format(LOG_MESSAGE_FORMAT_STRING, msg));
		}
	}

	/**
	 * Logs a tracing message using a format string that prepends "Admin Channel:" to all messages logged by this class.
	 *
	 * @param msg log messages.
	 */
	@Override
	protected void logTrace(String msg)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(String.format(LOG_MESSAGE_FORMAT_STRING, msg));
		}
	}

	/**
	 * Writes the port number the administration channel is listening on to the admin port file.
	 *
	 * @param port port number
	 *
	 * @exception IOException Thrown if an error occurs writing the port file.
	 */
	protected void writeAdminPortFile(int port)
		throws IOException
	{
		DataOutputStream out = null;

		try
		{
			// FileOutputStream truncates any existing file, and writeInt stores the port as four
			// big-endian bytes; for example, port 8080 is written as 00 00 1F 90.
			out = new DataOutputStream(new FileOutputStream(ADMIN_PORT_FILE));
			out.writeInt(port);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					// A close failure is ignored so that it cannot replace an exception thrown by
					// writeInt; a write failure still propagates to start.
					out.close();
				}
				catch (Exception ignored)
				{
					// close failures are ignored
				}
			}
		}
	}

	/**
	 * Erases the admin port file when the channel is shut down.
	 */
	protected void eraseAdminPortFile()
	{
		File portFile = new File(ADMIN_PORT_FILE);

		// delete also returns false when the file does not exist; either way only a warning is
		// logged and stop continues.
		if (!portFile.delete())
		{
			logWarn("Unable to delete admin port file \"" + portFile.getAbsolutePath() + "\"");
		}
	}

	/**
	 * Sends a channel status update message to all clients that currently have a notification callback registered with
	 * this administration server.
	 *
	 * @param peerNotificationChannelStatus peer notification channel status
	 * @param updateType Indicates if the update was because the channel was added, updated, or deleted.
	 */
	protected void sendChannelStatusUpdateMessages(PeerNotificationChannelStatus peerNotificationChannelStatus,
		ChannelStatusUpdateMessage.StatusUpdateType updateType)
	{
		logDebug("Sending channel status update message of type " + updateType);

		// The clients list is locked first and then each Client, the same order used for site and
		// configuration broadcasts.
		synchronized (clients)
		{
			// One message object is built and sent to every interested client.
			ChannelStatusUpdateMessage message =
				new ChannelStatusUpdateMessage(peerNotificationChannelStatus, updateType);

			for (Client client : clients)
			{
				// Requires both the subscription option and the retrieved flag; a client that
				// subscribed with EnableAfterFirstGetRequest receives nothing here until its first
				// get-status-of-channels request.
				if (client.wantsChannelNotifications())
				{
					// This synchronized construct should restrict the client, since the client is the only
					// object that could be interested in synchronizing on an object that an administration
					// channel would prefer to synchronize on without contention.

					synchronized (client)
					{
						sendMessage(client.channel(), message);
					}
				}
			}
		}
	}

	/**
	 * Sends a site status update message to all clients that currently have a notification callback registered with
	 * this administration server.
	 *
	 * @param siteStatus site status
	 * @param updateType Indicates if the update was because the site was added, updated, or deleted.
	 */
	protected void sendSiteStatusUpdateMessages(SiteStatus siteStatus,
		SiteStatusUpdateMessage.StatusUpdateType updateType)
	{
		logDebug("Sending site status update message of type " + updateType);

		synchronized (clients)
		{
			// Built once and reused for every client that wants site notifications.
			SiteStatusUpdateMessage message = new SiteStatusUpdateMessage(siteStatus, updateType);

			for (Client client : clients)
			{
				// Same two-part test as channel notifications, applied to the site notification
				// type.
				if (client.wantsSiteNotifications())
				{
					// This synchronized construct should restrict the client, since the client is the only
					// object that could be interested in synchronizing on an object that an administration
					// channel would prefer to synchronize on without contention.

					synchronized (client)
					{
						sendMessage(client.channel(), message);
					}
				}
			}
		}
	}

	/**
	 * Send a configuration change notification (such as a profile add, update, rename, or delete) to the clients
	 * that want configuration change notifications.
	 *
	 * @param message configuration change notification message
	 */
	protected void sendConfigurationChangeNotification(Message message)
	{
		// Same locking order as the status broadcasts; the message is built by the calling handler
		// after the configuration has been saved.
		synchronized (clients)
		{
			for (Client client : clients)
			{
				if (client.wantsConfigurationNotifications())
				{
					synchronized (client)
					{
						sendMessage(client.channel(), message);
					}
				}
			}
		}
	}

	/**
	 * Registers the specified admin client with the server, noting the channel through which a client's messages are
	 * received.
	 *
	 * @param ch channel
	 * @param msg admin login request message
	 *
	 * @return the newly "logged in" client
	 */
	protected Client addClient(AsynchronousIOChannel ch, AdminLoginRequestMessage msg)
	{
		// The Client keeps the option set from the login message, and enableNotifications later
		// changes the set the Client holds.
		Client client = new Client(ch, msg.optionSet());

		logInfo("Logged in client at remote address " + ch.remoteAddress() + "; options = " + msg.optionSet());

		synchronized (clients)
		{
			clients.add(client);

			// The first writable login takes mastership; later writable logins stay non-master
			// until the master leaves, and a read-only client never becomes master.
			if (masterChannel == null && !client.isReadOnly())
			{
				masterChannel = ch;
			}
		}

		return client;
	}

	/**
	 * Determines if the specified channel is the master channel -- the only channel allowed to make server
	 * configuration changes.
	 *
	 * @param ch channel
	 *
	 * @return true if the specified channel is the master channel.
	 */
	protected boolean isMasterChannel(AsynchronousIOChannel ch)
	{
		boolean result;

		synchronized (clients)
		{
			// While masterChannel is null this is false for every channel, so configuration
			// requests are refused until a writable client logs in.
			result = ch.equals(masterChannel);
		}

		return result;
	}

	/**
	 * Returns the client state information corresponding to a specified channel,
	 *
	 * @param ch channel
	 *
	 * @return admin client state information, or null if no client state information is associated with the channel.
	 */
	protected Client clientFromChannel(AsynchronousIOChannel ch)
	{
		Client result = null;

		synchronized (clients)
		{
			// A linear search that returns the first Client whose channel equals ch.
			for (Client c : clients)
			{
				if (c.channel().equals(ch))
				{
					result = c;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Cleans up state information for the client associated with the specified channel once the channel has been
	 * closed, when a read error occurs, or when a write error occurs.
	 *
	 * @param ch channel
	 */
	protected void releaseClient(AsynchronousIOChannel ch)
	{
		// Holding the lock across lookup, removal and promotion keeps the mastership handover
		// atomic with respect to logins and broadcasts; clientFromChannel re-locks the same
		// monitor, which Java allows.
		synchronized (clients)
		{
			Client client = clientFromChannel(ch);
			// For a channel that never logged in, client is null and remove leaves the list
			// unchanged.
			clients.remove(client);

			// The earliest-logged-in remaining writable client is promoted and told through a
			// read-only status message with false; if none is left, masterChannel stays null until
			// the next writable login.
			if (ch.equals(masterChannel))
			{
				masterChannel = null;

				for (Client c : clients)
				{
					if (!c.isReadOnly())
					{
						masterChannel = c.channel();
						sendMessage(masterChannel, new ClientReadOnlyStatusChangeNotificationMessage(false));
						break;
					}
				}
			}
		}
	}

	/**
	 * Defines a registered server administration client, and the state information corresponding to that client.
	 */
	private class Client
	{

		private final AsynchronousIOChannel channel;
		/**
		 * Holds both the login options, such as ReadOnly, and the notification subscriptions that
		 * enableNotifications adds and removes.
		 */
		private final EnumSet<ClientOption> options;
		/**
		 * One flag per ClientNotificationType ordinal; a notification of that type is delivered
		 * only while its flag is true and its matching option is present.
		 */
		private boolean[] statusRetrieved = new boolean[ClientNotificationType.values().length];

		public Client(AsynchronousIOChannel channel, EnumSet<ClientOption> options)
		{
			this.channel = channel;
			this.options = options;
			Arrays.fill(statusRetrieved, false);
		}

		/**
		 * Returns the channel associated with the client.
		 *
		 * @return client channel
		 */
		public AsynchronousIOChannel channel()
		{
			return channel;
		}

		/**
		 * Enables or disables notifications of particular types for the current client. A client can enable
		 * notifications immediately, enable them only after the client gets the current value of the corresponding
		 * objects, disable them, or disable them until the next get request. So, the client should only receive
		 * notifications in the following scenarios:
		 * 	1) Client has enabled notifications via subscription, and Enable is set, or
		 * 	2) Client has enabled notifications via subscription, and the object has been retrieved once via get.
		 *
		 * @param notificationTypes notification types
		 * @param enableOption enable option
		 */
		public void enableNotifications(Collection<ClientNotificationType> notificationTypes,
			ClientNotificationEnableOption enableOption)
		{
			for (ClientNotificationType notificationType : notificationTypes)
			{
				logDebug("Set " + enableOption + " option for notification type " + notificationType);

				// The ordinal indexes both statusRetrieved and NOTIFICATIONOPTIONS, so the two
				// always refer to the same notification type.
				int off = notificationType.ordinal();

				switch (enableOption)
				{
					// Subscribes and marks the type as retrieved, so notifications start at once
					// without a get.
					case Enable:
					{
						options.add(NOTIFICATIONOPTIONS[off]);
						statusRetrieved[off] = true;
						break;
					}

					// Subscribes but clears the flag, so notifications are held back until
					// recordGetRequestReceived sets it on the next get of this type.
					case EnableAfterFirstGetRequest:
					{
						options.add(NOTIFICATIONOPTIONS[off]);
						statusRetrieved[off] = false;
						break;
					}

					// Removes the subscription and leaves the flag alone; a later Enable or
					// EnableAfterFirstGetRequest sets the flag explicitly anyway.
					case Disable:
					{
						options.remove(NOTIFICATIONOPTIONS[notificationType.ordinal()]);
						break;
					}

					// Keeps the subscription but clears the flag; for example, for
					// ConfigurationChange, notifications stop until the next get-profiles request
					// sets the flag again.
					case DisableUntilNextGetRequest:
					{
						statusRetrieved[off] = false;
						break;
					}
				}
			}
		}

		/**
		 * Records when a get request has been received for a particular notification type. This information helps the
		 * server avoid the problem of sending a client notifications for an object that might not have been created
		 * yet from the client's perspective.
		 *
		 * @param type notification type.
		 */
		public void recordGetRequestReceived(ClientNotificationType type)
		{
			// The get handlers call this while holding the client lock and before taking their
			// snapshot, so no change slips between the snapshot and the first notification.
			statusRetrieved[type.ordinal()] = true;
		}

		/**
		 * Determines if the client is a read-only client.
		 *
		 * @return true if the client is read-only
		 */
		public boolean isReadOnly()
		{
			// Read-only status comes only from the login options; a read-only client is never
			// chosen as master by addClient or releaseClient.
			return options.contains(ClientOption.ReadOnly);
		}

		/**
		 * Determines if the client wants to receive peer notification channel status change notifications.
		 *
		 * @return true if the client wants to receive peer notification channel status change notifications.
		 */
		public boolean wantsChannelNotifications()
		{
			// Both the retrieved flag and the subscription option must hold; either one alone is
			// not enough.
			return statusRetrieved[ClientNotificationType.ChannelStatusChange.ordinal()] &&
				options.contains(ClientOption.IncludeChannelStatusChangeNotifications);
		}

		/**
		 * Determines if the client wants to receive destination site status change notifications.
		 *
		 * @return true if the client wants to receive site status change notifications.
		 */
		public boolean wantsSiteNotifications()
		{
			// Same two-part test as wantsChannelNotifications, applied to the site status slot and
			// option.
			return statusRetrieved[ClientNotificationType.SiteStatusChange.ordinal()] &&
				options.contains(ClientOption.IncludeSiteStatusChangeNotifications);
		}

		/**
		 * Determines if the client wants to receive configuration changed notifications.
		 *
		 * @return true if the client wants to receive configuration changed notifications.
		 */
		public boolean wantsConfigurationNotifications()
		{
			// Same two-part test, for configuration notifications.
			return statusRetrieved[ClientNotificationType.ConfigurationChange.ordinal()] &&
				options.contains(ClientOption.IncludeConfigurationChangeNotifications);
		}
	}
}
