package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Message to be sent to request that a profile's name be changed
 *
 */
@MessageId(62)
public class RenameProfileRequestMessage extends AbstractRenameProfileMessage
{
    /**
     * Field handling is inherited from AbstractRenameProfileMessage.
     */
    public RenameProfileRequestMessage()
    {
    }

    /**
     * Old name first, then new name, in the order the base class takes them.
     */
    public RenameProfileRequestMessage(String oldProfileName, String newProfileName)
    {
        super(oldProfileName, newProfileName);
    }
}
