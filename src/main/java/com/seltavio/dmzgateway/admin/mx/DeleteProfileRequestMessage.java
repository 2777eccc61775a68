/*
 * Requests deletion of a profile; AbstractDeleteProfileMessage handles the profile's fields, and
 * the empty constructor serves decoding.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;
import com.seltavio.dmzgateway.common.profile.Profile;

@MessageId(64)
public class DeleteProfileRequestMessage extends AbstractDeleteProfileMessage
{
	public DeleteProfileRequestMessage()
	{
	}

	public DeleteProfileRequestMessage(Profile profileToDelete)
	{
		super(profileToDelete);
	}
}
