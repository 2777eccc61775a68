/*
 * Decodes a request telling the recipient to connect out to a client endpoint, with addresses
 * carried as IPv4 fields. The constructor registers type mappings so that GRIP and GLIP decode as
 * IPv4AddressField. validateMessage then requires the remote address and port, and only
 * type-checks the optional local port and IP. Callers read remoteAddress, and test the
 * isLocal...Specified methods before reading the local values.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.IPv4AddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Instructs the recipient to make a connection to a specified client endpoint
 */
@MessageId(MessageIdConstants.GWM_PORT)
public class InitiateActiveModeMessage extends GenericMessage
    implements InitiateActiveModeMessageIfc {

    public InitiateActiveModeMessage() {
        addFieldTypeMapping(FieldIdConstants.SRVCI_GRIP, IPv4AddressField.class);
        addFieldTypeMapping(FieldIdConstants.SRVCI_GLIP, IPv4AddressField.class);
    }

    @Override
    public InetSocketAddress remoteAddress() {
        // The remote port is read as an unsigned integer and narrowed to int, while the Ex variant
        // reads it as an unsigned short.
        IPv4AddressField ipField = (IPv4AddressField) getField(FieldIdConstants.SRVCI_GRIP);
        return new InetSocketAddress(ipField.value(),
            (int) getUnsignedInteger(FieldIdConstants.SRVCI_GRPT));
    }

    @Override
    public boolean isLocalPortSpecified() {
        return fieldExists(FieldIdConstants.SRVCI_GLPT);
    }

    @Override
    public boolean isLocalIPSpecified() {
        return fieldExists(FieldIdConstants.SRVCI_GLIP);
    }

    @Override
    public int localPort() {
        // Returns -1 when no local port was sent: a missing GLPT gives -1, and a GLPT of 2021
        // gives 2021.
        return isLocalPortSpecified() ?
            (int) getUnsignedInteger(FieldIdConstants.SRVCI_GLPT) : -1;
    }

    @Override
    public InetAddress localIPAddress() {
        // Unlike localPort, this has no fallback value, so callers check isLocalIPSpecified first.
        IPv4AddressField ipField = (IPv4AddressField) getField(FieldIdConstants.SRVCI_GLIP);
        return ipField.value();
    }

    protected void validateMessage() throws IOException {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GRIP, TypeIdentifier.UINT);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GRPT, TypeIdentifier.UINT);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_GLPT, TypeIdentifier.UINT);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_GLIP, TypeIdentifier.UINT);
    }
}
