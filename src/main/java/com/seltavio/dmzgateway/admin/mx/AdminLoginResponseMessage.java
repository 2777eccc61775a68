package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The response to a login request message. 
 * Information includes the IP addresses allowed, profile limit and 
 * activity logging state. 
 */
@MessageId(51)
public class AdminLoginResponseMessage extends AbstractResponseMessage {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdminLoginResponseMessage.class);
	
	/**
	 * Construct an empty response message for parsing from data. 
	 */
	public AdminLoginResponseMessage() {
		
		
		// This lets a received SRVCI_IPLS field parse as a StringListField so getIPList can
		// iterate over it.
		addFieldTypeMapping(FieldIdConstants.SRVCI_IPLS, StringListField.class);
	}

	/**
	 * Construct a new login response with the supplied data. 
	 * @param isConnectionReadOnly The state of the connection, read-only is true,
	 * read-write is false.
	 * @param allowedAddresses A collection of allowed IPs.
	 * @param profileLimit The number of profiles that are allowed to be created on this server
	 * @param enableActivityLogging The state of the activity logging. If true, activity logging should be turned on.
	 */
	public AdminLoginResponseMessage(
			boolean isConnectionReadOnly,
			Collection<InetAddress> allowedAddresses,
			int profileLimit,
			boolean enableActivityLogging) {
		
		// The booleans and the limit are all sent as unsigned integer fields.
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ARNO, isConnectionReadOnly));
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_PRLI, profileLimit));
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ALEN, enableActivityLogging));
		
		List<String> addressStrings = new LinkedList<String>();
		
		// Addresses are sent as text and parsed back in getIPList.
		for (InetAddress address : allowedAddresses) {
			addressStrings.add(address.getHostAddress());
		}
		
		addField(new StringListField(FieldIdConstants.SRVCI_IPLS, addressStrings));

	}

	/**
	 * Construct a new message with the result and error message fields set
	 * @param result The result of the login request
	 * @param message The error message if there was an error
	 */
	public AdminLoginResponseMessage(long result, String message) {
		super(result, message);
	}
	
	/**
	 * Get the maximum number of profiles the client is allowed to create.
	 * @return The profile limit of the client, or 0 if the message carries none.
	 */
	public int getProfileLimit() {
		// This returns 0 when the field is absent, as it is in responses built with only a result
		// and a message.
		int profileLimit = 0;
		
		if (fieldExists(FieldIdConstants.SRVCI_PRLI)) {
			profileLimit = ((UnsignedIntegerField)
				getField(FieldIdConstants.SRVCI_PRLI, TypeIdentifier.UINT)).valueAsInt();
		}
		
		return profileLimit;
		
	}
	
	/**
	 * Get the state of the connection.
	 * @return True if the connection is read-only, false otherwise.
	 */
	public boolean isConnectionReadOnly() {
		
		// This defaults to read-only when the field is absent, so an error response never grants
		// write access.
		boolean isConnectionReadOnly = true;

		if (fieldExists(FieldIdConstants.SRVCI_ARNO)) {
			
			isConnectionReadOnly =
				((UnsignedIntegerField) 
					getField(FieldIdConstants.SRVCI_ARNO, TypeIdentifier.UINT)).valueAsBoolean();
			
		}
		
		return isConnectionReadOnly;
		
	}

	/**
	 * Get a value to indicate whether activity logging is enabled.
	 * @return The state of activity logging; true if enabled, false otherwise.
	 */
	public boolean isActivityLoggingEnabled() {
		
		// The default is false when a response, such as an error response, leaves out this field.
		boolean isActivityLoggingEnabled = false;
		
		if (fieldExists(FieldIdConstants.SRVCI_ALEN)) {
			
			isActivityLoggingEnabled =
				((UnsignedIntegerField) 
					getField(FieldIdConstants.SRVCI_ALEN, TypeIdentifier.UINT)).valueAsBoolean();
		}		
		
		return isActivityLoggingEnabled;
	}

	/**
	 * Get the list of allowed IP addresses for this client
	 * @return A collection of those IP addresses
	 */
	public Collection<InetAddress> getIPList() {
		
		LinkedList<InetAddress> addressList = new LinkedList<InetAddress>();
		if (!fieldExists(FieldIdConstants.SRVCI_IPLS)) {
			return addressList;
		}
		StringListField field = (StringListField)getField(FieldIdConstants.SRVCI_IPLS);
		
		// One try block covers the whole loop, so a failed parse stops it and returns only the
		// addresses parsed so far. getByName throws UnknownHostException, which is an IOException.
		try {
			
			for (String addressString : field) {
				addressList.add(InetAddress.getByName(addressString));
			}
					
		} catch (IOException e) {
			LOGGER.error("Recieved IOException while processing InetAddress list.", e);
		}
		
		return addressList;
	}
	
	@Override
	protected void validateMessage() throws IOException {

		// The base class checks the result code and the error message. The fields below only have
		// their type checked, because error responses leave them out.
		super.validateMessage();
		
		FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_ARNO, TypeIdentifier.UINT);
		FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_PRLI, TypeIdentifier.UINT);
		FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_ALEN, TypeIdentifier.UINT);
		FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_IPLS, TypeIdentifier.BIN);
		
	}
	
	
}
