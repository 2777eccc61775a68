package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Message to be sent from the administration client to the server to set the enable or disable the activity logging
 */
@MessageId(66)
public class SetEnableActivityLoggingRequestMessage extends AbstractEnableActivityLoggingMessage
{
    public SetEnableActivityLoggingRequestMessage()
    {
    }

    /**
     * The flag is carried by AbstractEnableActivityLoggingMessage. True enables logging, false
     * disables it.
     */
    public SetEnableActivityLoggingRequestMessage(boolean enable)
    {
        super(enable);
    }
}
