package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

@MessageId(81)
public class ClientNotificationChangeResponseMessage extends AbstractResponseMessage
{
	public ClientNotificationChangeResponseMessage()
	{
	}

	/**
	 * Answers a ClientNotificationChangeRequestMessage with a result code and an error
	 * message.
	 */
	public ClientNotificationChangeResponseMessage(long result, String errorMessage)
	{
		super(result, errorMessage);
	}
}
