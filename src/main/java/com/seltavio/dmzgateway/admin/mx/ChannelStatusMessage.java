package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * The base class for all of the channel status messages, used to report the status of
 * a single PNC profile.
 */
@MessageId(57)
public class ChannelStatusMessage extends GenericMessage {

	/**
	 * This empty message is filled in by parsing received data.
	 */
	public ChannelStatusMessage() {
		
	}
	
	public ChannelStatusMessage(PeerNotificationChannelStatus channelStatus) {
		addField(new WideStringField(FieldIdConstants.SRVCI_PRNM, channelStatus.associatedProfile().getProfileName()));
		// The listen address is sent as text, so listenIP returns a string, not an InetAddress.
		addField(new WideStringField(FieldIdConstants.SRVCI_PNCI, channelStatus.listenIpAddress().getHostAddress()));
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_PNCP, channelStatus.listenPort()));
		// The status is sent as its ordinal. Reordering the ListenerState.Status constants changes
		// the meaning of messages on both ends.
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_LSTA, channelStatus.status().ordinal()));
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_SCNT, channelStatus.activeSiteCount()));
	}

	/**
	 * Returns the profile name
	 * @return The associated profile name of the channel
	 */
	public String profileName() {
		return getWideString(FieldIdConstants.SRVCI_PRNM);
	}
	
	/**
	 * Returns the IP address of the channel
	 * @return The IP address of the channel, as a string
	 */
	public String listenIP() {
		return getWideString(FieldIdConstants.SRVCI_PNCI);
	}
	
	/**
	 * The port number the channel is listening on
	 * @return The port number that the channel is listening on
	 */
	public int listenPort() {
		return (int) getUnsignedInteger(FieldIdConstants.SRVCI_PNCP);
	}
	
	/**
	 * Get the current status of the channel
	 * @return The status of the channel.
	 */
	public ListenerState.Status status() {
		// This indexes values() by the received ordinal; a value outside the range throws
		// ArrayIndexOutOfBoundsException.
		return ListenerState.Status.values()[(int) getUnsignedInteger(FieldIdConstants.SRVCI_LSTA)];
	}
	
	/**
	 * Get the number of active sites the channel is supporting.
	 * @return The number of active sites in the channel 
	 */
	public int siteCount() {
		return (int) getUnsignedInteger(FieldIdConstants.SRVCI_SCNT);
	}

	/**
	 * All five fields are required; any one that is missing or mistyped fails validation.
	 */
	protected void validateMessage() throws IOException {

		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PRNM, TypeIdentifier.STR2);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PNCI, TypeIdentifier.STR2);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PNCP, TypeIdentifier.UINT);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_LSTA, TypeIdentifier.UINT);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SCNT, TypeIdentifier.UINT);
	}
}
