package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * The base class that holds the wide string fields for the old and new profile name
 */
public abstract class AbstractRenameProfileMessage extends GenericMessage {

	/**
	 * Construct an empty message.
	 */
	public AbstractRenameProfileMessage() {
		
	}

	/**
	 * Construct a new message from the provided old name and new name. 
	 * @param oldName The old profile name
	 * @param newName The new profile name
	 */
	public AbstractRenameProfileMessage(String oldName, String newName) {
		// The old name shares field id SRVCI_PRNM with the delete message, and the new name uses
		// SRVCI_NPRN.
		addField(new WideStringField(FieldIdConstants.SRVCI_PRNM, oldName));
		addField(new WideStringField(FieldIdConstants.SRVCI_NPRN, newName));
	}
	
	/**
	 * Get the old name of the profile
	 * @return The old name of the profile
	 */
	public String oldProfileName() {
		return getWideString(FieldIdConstants.SRVCI_PRNM);
	}

	/**
	 * Get the new name of the profile
	 * @return The new name of the profile
	 */
	public String newProfileName() {
		// Like oldProfileName, this can only be trusted to find the field after validation has
		// passed.
		return getWideString(FieldIdConstants.SRVCI_NPRN);
	}

	protected void validateMessage() throws IOException {

		// Both names are required; a rename that lacks either one fails validation.
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PRNM, TypeIdentifier.STR2);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_NPRN, TypeIdentifier.STR2);
		
	}

}
