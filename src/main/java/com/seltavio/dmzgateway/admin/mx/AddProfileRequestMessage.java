package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;
import com.seltavio.dmzgateway.common.profile.Profile;

/**
 * Message for requesting that a profile be added to the server.
 */
@MessageId(63)
public class AddProfileRequestMessage extends ProfileMessage {

	/**
	 * Create an empty message.  This public constructor is required so that
	 * the framework can create objects representing this message when it is 
	 * received.
	 */
	public AddProfileRequestMessage() {
	}

	/**
	 * Create a new message for adding a profile to the server.
	 * @param profile The new profile to add to the server
	 */
	public AddProfileRequestMessage(final Profile profile) {
		// The profile is encoded by the ProfileMessage base class.
		super(profile);
	}

}
