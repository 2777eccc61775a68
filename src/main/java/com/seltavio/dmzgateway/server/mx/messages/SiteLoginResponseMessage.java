package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.StringField;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.common.util.StringUtils;
import com.seltavio.dmzgateway.admin.mx.AbstractResponseMessage;

@MessageId(MessageIdConstants.GWM_LOGIN)
public class SiteLoginResponseMessage extends AbstractResponseMessage
{
    private static final String  NULL_MESSAGE_ERROR = "Null message specified.";

    /**
     * Success reply: error code 0 plus the gateway version, reduced to 7-bit ASCII.
     */
    public SiteLoginResponseMessage(final String gatewayVersion)
    {
        addField( new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.SUCCESS));
        addField(new StringField(FieldIdConstants.SRVCI_VERS, StringUtils.to7BitAscii(gatewayVersion)));
    }

    public SiteLoginResponseMessage()
    {
        //just call the empty super constructor
    }

    /**
     * Error reply. A null errorMessage is rejected, and the message is sent as a wide string next to
     * errorId, the form AbstractResponseMessage validates and reads.
     */
    public SiteLoginResponseMessage(final long errorId, final String errorMessage)
    {
        super(1L);
        if (errorMessage == null)
        {
            throw new IllegalArgumentException(NULL_MESSAGE_ERROR);
        }
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, errorId));
        addField(new WideStringField(FieldIdConstants.SRVCI_EMSG, errorMessage));
    }

}
