package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Message to be sent to notify the administration client that a Profile's name has changed
 *
 */
@MessageId(73)
public class ProfileRenameNotificationMessage extends AbstractRenameProfileMessage
{
    /**
     * Has no fields of its own. Both names live in AbstractRenameProfileMessage.
     */
    public ProfileRenameNotificationMessage()
    {
    }

    /**
     * Passes both names unchanged to the shared rename base class.
     */
    public ProfileRenameNotificationMessage(String oldProfileName, String newProfileName)
    {
        super(oldProfileName, newProfileName);
    }
}
