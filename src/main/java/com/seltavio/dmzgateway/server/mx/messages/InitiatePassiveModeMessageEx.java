/*
 * Decodes the extended request to listen for a passive-mode connection, reading the remote address
 * as an InetAddressField, which validateMessage requires to be of BIN type. The optional port
 * range GRPI..GRPA is read on first use and kept in startPort and endPort. For example, a GRPI of
 * 50000 is read once and then returned from the cache.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.InetAddressField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Instructs the recipient to listen for a passive mode connection,
 * optionally within a given port range
 */
@MessageId(MessageIdConstants.GWM_PASV_EX)
public class InitiatePassiveModeMessageEx extends GenericMessage
    implements InitiatePassiveModeMessageIfc {

    private int startPort = -1;
    private int endPort = -1;

    public InitiatePassiveModeMessageEx() {
        super();

        addFieldTypeMapping(FieldIdConstants.SRVCI_GRIP, InetAddressField.class);
    }

    @Override
    public InetAddress remoteAddress() {
        return ((InetAddressField) getField(FieldIdConstants.SRVCI_GRIP)).value();
    }

    @Override
    public boolean isPortRangeSpecified() {
        // Requires both bounds: with only GRPA sent this is false, although toPort still returns
        // that value.
        return fieldExists(FieldIdConstants.SRVCI_GRPI) && fieldExists(FieldIdConstants.SRVCI_GRPA);
    }

    @Override
    public int fromPort() {
        return getFromPort();
    }

    @Override
    public int toPort() {
        return getToPort();
    }

    private int getFromPort() {
        // The range bounds are not type-checked by validateMessage, so they are first read as
        // unsigned integers here, on the first call.
        if (startPort == -1 && fieldExists(FieldIdConstants.SRVCI_GRPI)) {
            startPort = (int) getUnsignedInteger(FieldIdConstants.SRVCI_GRPI);
        }

        return startPort;
    }

    private int getToPort() {
        if (endPort == -1 && fieldExists(FieldIdConstants.SRVCI_GRPA)) {
            endPort = (int) getUnsignedInteger(FieldIdConstants.SRVCI_GRPA);
        }

        return endPort;
    }

    protected void validateMessage() throws IOException {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GRIP, TypeIdentifier.BIN);
    }
}
