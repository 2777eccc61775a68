package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;
import com.seltavio.dmzgateway.common.profile.Profile;

/**
 * Sent to client sessions in response to adding a profile.
 */
@MessageId(74)
public class ProfileAddNotificationMessage extends ProfileMessage
{
	public ProfileAddNotificationMessage()
	{
	}

	/**
	 * Profile content is carried by ProfileMessage; this type only fixes message ID 74.
	 */
	public ProfileAddNotificationMessage(Profile profile)
	{
		super(profile);
	}
}
