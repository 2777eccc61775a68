package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

@MessageId(81)
public class ClientNotificationChangeResponseMessage extends AbstractResponseMessage
{
	public ClientNotificationChangeResponseMessage()
	{
	}

	/**
	 * Answers a ClientNotificationChangeRequestMessage identified by requestId, with an error
	 * message.
	 */
	public ClientNotificationChangeResponseMessage(long requestId, String errorMessage)
	{
		super(requestId, errorMessage);
	}
}
