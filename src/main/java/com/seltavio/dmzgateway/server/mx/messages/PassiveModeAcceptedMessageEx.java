/*
 * Builds the extended reply to a passive-mode request. The positive form carries a SUCCESS code
 * plus the endpoint's address and port, with the port sent as an unsigned short. The negative form
 * carries only a CATASTROPHIC code, so receivers must check the error field before reading the
 * address or port.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.InetAddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.UnsignedShortField;

import java.net.InetSocketAddress;

/**
 * Indicates success or failure of a passive mode request
 */
@MessageId(MessageIdConstants.GWM_PASV_ACCEPTED_EX)
public class PassiveModeAcceptedMessageEx extends GenericMessage {

    /**
     * Constructs a positive passive mode message
     */
    public PassiveModeAcceptedMessageEx(InetSocketAddress endPoint) {
        super();
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.SUCCESS));
        addField(new InetAddressField(FieldIdConstants.SRVCI_GRIP, endPoint.getAddress()));
        addField(new UnsignedShortField(FieldIdConstants.SRVCI_GRPT, endPoint.getPort()));
    }

    /**
     * Constructs a negative passive mode message
     */
    public PassiveModeAcceptedMessageEx() {

        super();
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.CATASTROPHIC));
    }

}
