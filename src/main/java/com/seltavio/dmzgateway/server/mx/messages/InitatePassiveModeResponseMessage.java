package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_ERRR;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRIP;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRPT;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.IPv4AddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.UnsignedIntegerField;

import java.net.InetAddress;

/**
 * Passive mode initiation-response message -- indicates whether passive
 * mode setup was successful.
 * 
 */
@MessageId(MessageIdConstants.GWM_PASV)
public class InitatePassiveModeResponseMessage extends GenericMessage
{
    /**
     * Default constructor; the error field is preset to a failure code.
     */
    public InitatePassiveModeResponseMessage()
    {
        // Until ERRR is replaced, a message built this way reports CATASTROPHIC.
        addField(new UnsignedIntegerField(SRVCI_ERRR,
                GatewayErrorConstants.CATASTROPHIC));
    }
    
    /**
     * Constructor providing mandatory message fields to be specified. 
     * 
     * @param address
     *            The IP address supplied in the initiation request.
     * @param port
     *            The port the gateway is listening on--may be different than
     *            what was suggested, if another port was selcted by the
     *            gateway.
     */
    public InitatePassiveModeResponseMessage(
            final InetAddress address,
            final int port)
    {
        // set the fields from the supplied values
        addField(new IPv4AddressField(SRVCI_GRIP, address));
        // The port goes into an unsigned integer field here, not a port or short field.
        addField(new UnsignedIntegerField(SRVCI_GRPT, port));
        // This constructor does not chain to the default one, so ERRR is added once, as SUCCESS.
        addField(new UnsignedIntegerField(SRVCI_ERRR, GatewayErrorConstants.SUCCESS));
    }
}
