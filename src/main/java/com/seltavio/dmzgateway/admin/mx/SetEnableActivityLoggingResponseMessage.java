package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * Message to be sent in response to a {@link SetEnableActivityLoggingRequestMessage}
 */
@MessageId(78)
public class SetEnableActivityLoggingResponseMessage extends AbstractResponseMessage
{
    public SetEnableActivityLoggingResponseMessage()
    {
    }

    /**
     * The status code and text are stored and encoded by AbstractResponseMessage.
     */
    public SetEnableActivityLoggingResponseMessage(long statusCode, String statusText)
    {
        super(statusCode, statusText);
    }
}
