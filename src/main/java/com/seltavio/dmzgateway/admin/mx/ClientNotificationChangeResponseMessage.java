package com.seltavio.dmzgateway.admin.mx;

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
