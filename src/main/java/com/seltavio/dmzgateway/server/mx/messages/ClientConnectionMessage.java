package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GLIP;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GLPT;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRID;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRIP;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.IPv4AddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.PortField;
import com.seltavio.common.mx.UnsignedIntegerField;

import java.net.InetSocketAddress;

/**
 * Message dispatched when a client connection has been established on the
 * DMZ Gateway service.
 * 
 */
@MessageId(MessageIdConstants.GWM_CLIENT)
public class ClientConnectionMessage extends GenericMessage
{
    /**
     * Default constructor required for the message factory.
     */
    public ClientConnectionMessage()
    {
        
    }
    
    /**
     * Constructor providing mandatory message fields to be specified.
     * 
     * @param connectedLocalAddress
     *            IP address of the local host that received the connection.
     * @param connectedRemoteAddress
     *            IP address of the client that initiated the connection.
     * @param connectionId
     *            The connection ID assigned to the connection by the DMZ
     *            Gateway service.
     */
    public ClientConnectionMessage(
            final InetSocketAddress connectedLocalAddress,
            final InetSocketAddress connectedRemoteAddress,
            final int connectionId)
    {
        // set the fields from the supplied values
        addField(new IPv4AddressField(SRVCI_GRIP, connectedRemoteAddress.getAddress()));
        // Addresses are written with IPv4AddressField. ClientConnectionMessageEx carries the same
        // data with InetAddressField.
        addField(new IPv4AddressField(SRVCI_GLIP, connectedLocalAddress.getAddress()));
        // Only the local port is sent here. The remote port is absent, unlike in
        // ClientConnectionMessageEx, which adds GRPT.
        addField(new PortField(SRVCI_GLPT, connectedLocalAddress.getPort()));
        // connectionId is an int handed to an unsigned integer field.
        addField(new UnsignedIntegerField(SRVCI_GRID, connectionId));
    }
}
