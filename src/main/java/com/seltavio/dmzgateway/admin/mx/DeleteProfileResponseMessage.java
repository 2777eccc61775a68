package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Used by the receiver of a {@link DeleteProfileRequestMessage} to indicate success or failure
 * to delete a {@link com.seltavio.dmzgateway.common.profile.Profile}.
 */
@MessageId(71)
public class DeleteProfileResponseMessage extends AbstractResponseMessage
{
	public DeleteProfileResponseMessage()
	{
	}

	/**
	 * result is the result code of the DeleteProfileRequestMessage it answers, and errorMessage
	 * reports the failure.
	 */
	public DeleteProfileResponseMessage(long result, String errorMessage)
	{
		super(result, errorMessage);
	}
}
