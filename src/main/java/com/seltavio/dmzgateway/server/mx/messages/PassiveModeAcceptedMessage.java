package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.IPv4AddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.UnsignedIntegerField;

import java.net.InetSocketAddress;

/**
 * Indicates success or failure of a passive mode request
 */
@MessageId(MessageIdConstants.GWM_PASV_ACCEPTED)
public class PassiveModeAcceptedMessage extends GenericMessage {

    /**
     * Constructs a positive passive mode message
     */
    public PassiveModeAcceptedMessage(InetSocketAddress endPoint) {
        super();
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.SUCCESS));
        // A code of 0 marks success. This form sends the address only, without the port of
        // endPoint.
        addField(new IPv4AddressField(FieldIdConstants.SRVCI_GRIP, endPoint.getAddress()));
    }

    /**
     * Constructs a negative passive mode message
     */
    public PassiveModeAcceptedMessage() {

        super();
        // Failure form: it carries only the error code, with no address.
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.CATASTROPHIC));
    }

}
