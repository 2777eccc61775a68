package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * Base class that holds the activity logging state field.
 */
public abstract class AbstractEnableActivityLoggingMessage extends GenericMessage {
	
	/**
	 * Construct a new empty message
	 */
	public AbstractEnableActivityLoggingMessage() {
		
	}
	
	/**
	 * Construct a new message containing the activity logging state field.
	 * @param activityLoggingIsEnabled The state of the activity logging
	 */
	public AbstractEnableActivityLoggingMessage(boolean activityLoggingIsEnabled) {
		
		// The boolean is sent as an unsigned integer field.
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ENAL, activityLoggingIsEnabled));
		
	}

	/**
	 * Get the state of the activity logging
	 * @return True if activity logging is enabled, false otherwise.
	 */
	public boolean isActivityLoggingEnabled() {
		
		// The cast depends on validateMessage having confirmed this field exists as a UINT.
		return ((UnsignedIntegerField) getField(FieldIdConstants.SRVCI_ENAL)).valueAsBoolean();
	}

	protected void validateMessage() throws IOException {

		// Unlike response fields, this state is required, so its absence fails validation.
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ENAL, TypeIdentifier.UINT);
		
	}

}
