package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * A response to the request to add a profile to the list of profiles on the server
 * @see AddProfileRequestMessage
 */
@MessageId(70)
public class AddProfileResponseMessage extends AbstractResponseMessage {

	/**
	 * Construct an empty response message for parsing from raw data.
	 */
	public AddProfileResponseMessage() {
		
	}
	
	/**
	 * Construct a result message
	 * @param result The result code from the add request
	 * @param message The error message if there was an error
	 */
	public AddProfileResponseMessage(long result, String message) {
		// A null message throws IllegalArgumentException in the base constructor.
		super(result, message);
	}

}
