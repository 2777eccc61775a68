package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;
import com.seltavio.dmzgateway.common.profile.Profile;

/**
 * Sent from the server to the client with notification that a {@link Profile} has been deleted.
 */
@MessageId(75)
public class ProfileDeleteNotificationMessage extends AbstractDeleteProfileMessage
{
	public ProfileDeleteNotificationMessage()
	{
	}

	/**
	 * Shares AbstractDeleteProfileMessage with DeleteProfileRequestMessage; only the message ID,
	 * 75 versus 64, differs.
	 */
	public ProfileDeleteNotificationMessage(Profile deletedProfile)
	{
		super(deletedProfile);
	}
}
