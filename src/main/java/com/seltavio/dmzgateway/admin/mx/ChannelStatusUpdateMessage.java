package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

@MessageId(67)
public class ChannelStatusUpdateMessage extends ChannelStatusMessage {

	/**
	 * Whether the ChannelStatus is being added, deleted or updated
	 */
	public enum StatusUpdateType {
		/**
		 * These travel as ordinals, so the declaration order must stay the same on sender and
		 * receiver.
		 */
		ADD, UPDATE, DELETE
	}
	
	public ChannelStatusUpdateMessage() {
		
	}
	
	public ChannelStatusUpdateMessage(PeerNotificationChannelStatus channelStatus, StatusUpdateType updateType) {
		super(channelStatus);
		// The update type is added after the base status fields and sent as its ordinal.
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_SUTY, updateType.ordinal()));
	}
	
	/**
	 * Get the kind of update this message carries
	 * @return Either Add, Delete or Update in which case this represents the new state
	 */
	public StatusUpdateType updateType() {
		return StatusUpdateType.values()[(int) getUnsignedInteger(FieldIdConstants.SRVCI_SUTY)]; 
	}

	@Override
	protected void validateMessage() throws IOException {

		// The inherited channel fields are validated first, then the update type, which is also
		// required.
		super.validateMessage();
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SUTY, TypeIdentifier.UINT);
	}
}
