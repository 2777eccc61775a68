/*
 * Builds the extended reply to a passive-mode request as a message of fields. The no-argument form
 * carries only a CATASTROPHIC error code, while the other form carries the listening host and port
 * plus a SUCCESS code, so a reader tells the two cases apart by the error field.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.InetAddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.UnsignedShortField;

import java.net.InetAddress;

@MessageId(MessageIdConstants.GWM_PASV_EX)
public class InitatePassiveModeResponseMessageEx extends GenericMessage {

    public InitatePassiveModeResponseMessageEx() {
        super();
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.CATASTROPHIC));
    }

    public InitatePassiveModeResponseMessageEx(InetAddress serverHost, int serverPort) {
        super();
        addField(new InetAddressField(FieldIdConstants.SRVCI_GRIP, serverHost));
        addField(new UnsignedShortField(FieldIdConstants.SRVCI_GRPT, serverPort));
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, GatewayErrorConstants.SUCCESS));
    }

}
