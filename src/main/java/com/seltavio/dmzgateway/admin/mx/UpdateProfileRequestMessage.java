package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;
import com.seltavio.dmzgateway.common.profile.Profile;

/**
 * Message to send to the Server to inform of the changes that need to be made to the
 * Profile's information
 *
 */
@MessageId(65)
public class UpdateProfileRequestMessage extends ProfileMessage
{
    /**
     * Same field layout as ProfileMessage, sent to the server under its own message id.
     */
    public UpdateProfileRequestMessage()
    {
    }

    /**
     * A null profile throws IllegalArgumentException in ProfileMessage.
     */
    public UpdateProfileRequestMessage(Profile profile)
    {
        super(profile);
    }
}
