package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GLIP;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GLPT;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRID;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRIP;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRPT;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.InetAddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.UnsignedShortField;

import java.net.InetSocketAddress;

/**
 * Message dispatched when a client connection has been established on the
 * DMZ Gateway service.  This is the extended version that can handle messages
 * spanning IPv6 address spaces.
 */
@MessageId(MessageIdConstants.GWM_CLIENT_EX)
public class ClientConnectionMessageEx extends GenericMessage
{
    /**
     * Default constructor required for the message factory.
     */
    public ClientConnectionMessageEx()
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
    public ClientConnectionMessageEx(
            final InetSocketAddress connectedLocalAddress,
            final InetSocketAddress connectedRemoteAddress,
            final int connectionId)
    {
        // set the fields from the supplied values
        addField(new InetAddressField(SRVCI_GRIP, connectedRemoteAddress.getAddress()));
        // The remote port is included as GRPT. Ports run from 0 to 65535, so they fit an unsigned
        // short.
        addField(new UnsignedShortField(SRVCI_GRPT, connectedRemoteAddress.getPort()));

        // InetAddressField is used instead of IPv4AddressField, matching this class's stated
        // support for IPv6 addresses.
        addField(new InetAddressField(SRVCI_GLIP, connectedLocalAddress.getAddress()));
        addField(new UnsignedShortField(SRVCI_GLPT, connectedLocalAddress.getPort()));

        addField(new UnsignedIntegerField(SRVCI_GRID, connectionId));
    }
}
