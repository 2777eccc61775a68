package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Message received by the server to log in an admin client. 
 */
@MessageId(50)
public class AdminLoginRequestMessage extends GenericMessage {

	/**
	 * Construct an empty message. 
	 */
	public AdminLoginRequestMessage() {
	
		// This mapping makes a received SRVCI_ACOP field parse as a ClientOptionsField; optionSet
		// casts to that type and depends on it.
		addFieldTypeMapping(FieldIdConstants.SRVCI_ACOP, ClientOptionsField.class);
	}

	/**
	 * Construct a login request with the specified version number and client options
	 * @param csVersionMajor The major version number sent by the client
	 * @param csVersionMinor The minor version number sent by the client
	 * @param options The set of options sent by the client.
	 * @see ClientOption
	 */
	public AdminLoginRequestMessage(int csVersionMajor, int csVersionMinor, EnumSet<ClientOption> options) {
		
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_VMAJ, csVersionMajor));
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_VMIN, csVersionMinor));
		// The options travel as a binary field, which is why validateMessage expects BIN for it.
		addField(new ClientOptionsField(FieldIdConstants.SRVCI_ACOP, options));
	}
	
	/**
	 * Get the minor version number of the client
	 * @return The minor version number of the client
	 */
	public int minorVersionNumber() {
		return (int) getUnsignedInteger(FieldIdConstants.SRVCI_VMIN);
	}
	
	/**
	 * Get the major version number of the client
	 * @return The major version number of the client
	 */
	public int majorVersionNumber() {
		return (int) getUnsignedInteger(FieldIdConstants.SRVCI_VMAJ);
	}
	
	/**
	 * Get the options sent by the client
	 * @return The options sent by the client 
	 * @see ClientOption
	 */
	public EnumSet<ClientOption> optionSet() {
		// The cast works only on messages built by a constructor that set up the
		// ClientOptionsField type.
		return ((ClientOptionsField) getField(FieldIdConstants.SRVCI_ACOP)).optionSet();
	}
	
	protected void validateMessage() throws IOException {
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_VMAJ, TypeIdentifier.UINT);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_VMIN, TypeIdentifier.UINT);
		// All three fields are required, so a login request missing the version or the options
		// fails validation.
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ACOP, TypeIdentifier.BIN);
	}	

}
