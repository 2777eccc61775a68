package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;
import com.seltavio.dmzgateway.common.profile.Profile;

/**
 * Message to inform the configuration holder of the changes that have been made to the
 * Profile's information
 *
 */
@MessageId(76)
public class ProfileUpdateNotificationMessage extends ProfileMessage
{
    /**
     * Same field layout as ProfileMessage, sent under a different message id.
     */
    public ProfileUpdateNotificationMessage()
    {
    }

    /**
     * A null profile throws IllegalArgumentException in ProfileMessage.
     */
    public ProfileUpdateNotificationMessage(Profile profile)
    {
        super(profile);
    }
}
