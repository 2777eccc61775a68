/*
 * Decodes the extended request telling the recipient to connect out to a client endpoint, where
 * addresses use InetAddressField and ports are unsigned shorts. The constructor's type mappings
 * make GRIP and GLIP decode as InetAddressField, matching the BIN type that validateMessage checks
 * for. remoteAddress combines the required address and port, and the optional local IP and port
 * are guarded by the isLocal...Specified methods.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.InetAddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Instructs the recipient to make a connection to a specified client endpoint
 */
@MessageId(MessageIdConstants.GWM_PORT_EX)
public class InitiateActiveModeMessageEx extends GenericMessage
    implements InitiateActiveModeMessageIfc {

    public InitiateActiveModeMessageEx() {
        addFieldTypeMapping(FieldIdConstants.SRVCI_GRIP, InetAddressField.class);
        addFieldTypeMapping(FieldIdConstants.SRVCI_GLIP, InetAddressField.class);
    }

    @Override
    public InetSocketAddress remoteAddress() {
        InetAddressField ipField = (InetAddressField) getField(FieldIdConstants.SRVCI_GRIP);
        return new InetSocketAddress(ipField.value(), getUnsignedShort(FieldIdConstants.SRVCI_GRPT));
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
        // Yields -1 when GLPT is absent, so -1 means no local port was requested.
        return isLocalPortSpecified() ? getUnsignedShort(FieldIdConstants.SRVCI_GLPT) : -1;
    }

    @Override
    public InetAddress localIPAddress() {
        // There is no fallback here as there is in localPort, so check isLocalIPSpecified before
        // calling.
        InetAddressField ipField = (InetAddressField) getField(FieldIdConstants.SRVCI_GLIP);
        return ipField.value();
    }

    protected void validateMessage() throws IOException {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GRIP, TypeIdentifier.BIN);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GRPT, TypeIdentifier.USHORT);
        // The local fields are optional and only type-checked when present, while the remote
        // address and port must exist.
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_GLPT, TypeIdentifier.USHORT);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_GLIP, TypeIdentifier.BIN);
    }
}
