package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * Base class for generic response messages that carry a result code and an optional error message.
 */
public abstract class AbstractResponseMessage extends GenericMessage {

	/**
	 * The exception message when a null result message is provided
	 */
	private static final String NULL_MESSAGE_ERROR = "Null message specified.";
	
	/**
	 * Construct a new message with result code of 0, no error message
	 */
	public AbstractResponseMessage() {
		
		// A result of 0 means success, and no error message field is added.
		this(0);
	}
	
	/**
	 * Construct a new message with the provided result code
	 * @param result The result code generated for the transaction being responded to.
	 */
	public AbstractResponseMessage(long result) {
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, result));
	}
	
	/**
	 * Construct a new message with the provided result code and error message
	 * @param result The result code generated for the transaction being responded to.
	 * @param message The error message; must not be null.
	 */
	public AbstractResponseMessage(final long result, final String message) {
		
		this(result);
		
		// The result field is added first because this(result) must be the first statement; when
		// the check below throws, the message object is never returned.
		if (message == null) {
			
			throw new IllegalArgumentException(NULL_MESSAGE_ERROR);
			
		} 
		
		addField(new WideStringField(FieldIdConstants.SRVCI_EMSG, message));
	}

	/**
	 * Get the result code for this response message
	 * @return The result code from the execution, 0 indicates success
	 */
	public long getResult() {
		
		return getUnsignedInteger(FieldIdConstants.SRVCI_ERRR);
	}
	
	/**
	 * Get the error message if the response included one
	 * @return The error message, possibly empty if no error message
	 */
	public String getErrorMessage() {
		
		// An empty string stands for "no error message", so callers never get null here.
		String sz = "";
		
		if (fieldExists(FieldIdConstants.SRVCI_EMSG)) {
			sz =
				getWideString(FieldIdConstants.SRVCI_EMSG);
		}
		
		return sz;
		
	}
	
	protected void validateMessage() throws IOException {

		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ERRR, TypeIdentifier.UINT);
				
		// Only the type of the error message is checked, because responses built without a message
		// leave that field out.
		FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_EMSG, TypeIdentifier.STR2);
		
	}
	
}
