package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Message to be sent in response to a {@link RenameProfileRequestMessage}
 *
 */
@MessageId(69)
public class RenameProfileResponseMessage extends AbstractResponseMessage
{
    public RenameProfileResponseMessage()
    {
    }

    /**
     * The status code and text are stored and encoded by AbstractResponseMessage.
     */
    public RenameProfileResponseMessage(long statusCode, String statusText)
    {
        super(statusCode, statusText);
    }
}
