package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * The base class that holds the wide string field for the profile name of the profile to delete
 */
public abstract class AbstractDeleteProfileMessage extends GenericMessage {

	/**
	 * Construct a new empty message.
	 */
	public AbstractDeleteProfileMessage() {
		
	}
	
	/**
	 * Construct a new message from the profile object.
	 * @param profile The profile to be deleted from the server.
	 */
	public AbstractDeleteProfileMessage(Profile profile) {
		// The name goes in SRVCI_PRNM, the same field the rename message uses for the old name.
		addField(new WideStringField(FieldIdConstants.SRVCI_PRNM, profile.getProfileName()));
	}
	
	/**
	 * Get the name of the profile to be deleted. 
	 * @return The name of the profile as it sits on the server. 
	 */
	public String profileName() {
		// This reads the field only; it is known to be present only after validateMessage has
		// passed.
		return getWideString(FieldIdConstants.SRVCI_PRNM);
	}

	protected void validateMessage() throws IOException {

		// A received delete message is rejected unless the profile name is present as a wide
		// string.
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PRNM, TypeIdentifier.STR2);
		
	}

}
