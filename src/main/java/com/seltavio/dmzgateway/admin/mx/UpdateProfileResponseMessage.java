package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Message to be sent in response to a {@link UpdateProfileRequestMessage}
 *
 */
@MessageId(72)
public class UpdateProfileResponseMessage extends AbstractResponseMessage
{
    public UpdateProfileResponseMessage()
    {
    }

    /**
     * The status code and text are stored and encoded by AbstractResponseMessage.
     */
    public UpdateProfileResponseMessage(long statusCode, String statusText)
    {
        super(statusCode, statusText);
    }
}
