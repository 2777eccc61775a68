/*
 * Describes one site as the Gateway sees it: profile name, site name, server host name, server IP,
 * server type, the PNC address split into IP text and port, and a list of listener states. The
 * SiteStatus constructor flattens these into fields, and the accessors read them back one by one.
 * The no-arg constructor prepares a message whose listener list must decode as
 * ListenerStateListField. validateMessage demands all eight fields, and the accessors depend on
 * that.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;
import java.util.Collection;

/**
 * Message for sending information about the {@link SiteStatus} and the Profile that is associated
 * with the site.
 *
 */
@MessageId(59)
public class SiteStatusMessage extends GenericMessage
{
    public SiteStatusMessage()
    {
        // listenerStates() casts the listener field to ListenerStateListField; this mapping ties
        // the field id to that class.
        addFieldTypeMapping(FieldIdConstants.SRVCI_LSTE, ListenerStateListField.class);
    }

    public SiteStatusMessage(SiteStatus status)
    {
        addField(new WideStringField(FieldIdConstants.SRVCI_PRNM,
                                     status.associatedProfile().getProfileName()));
        addField(new WideStringField(FieldIdConstants.SRVCI_SITE, status.siteName()));
        addField(new WideStringField(FieldIdConstants.SRVCI_NAME, status.serverHostName()));
        addField(new WideStringField(FieldIdConstants.SRVCI_SADR,
                                     status.serverAddress().getHostAddress()));
        addField(new WideStringField(FieldIdConstants.SRVCI_STYP, status.serverType()));
        addField(new WideStringField(FieldIdConstants.SRVCI_PNCI,
                                     status.pncAddress().getAddress().getHostAddress()));
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_PNCP,
                                          status.pncAddress().getPort()));
        // Listener states go into one field as a list rather than one field per listener.
        addField(new ListenerStateListField(FieldIdConstants.SRVCI_LSTE, status.listenerStates()));
    }

    public String profileName()
    {
        return getWideString(FieldIdConstants.SRVCI_PRNM);
    }

    public String siteName()
    {
        return getWideString(FieldIdConstants.SRVCI_SITE);
    }

    public String serverName()
    {
        return getWideString(FieldIdConstants.SRVCI_NAME);
    }

    public String serverIP()
    {
        return getWideString(FieldIdConstants.SRVCI_SADR);
    }

    public String serverType()
    {
        return getWideString(FieldIdConstants.SRVCI_STYP);
    }

    public String pncIP()
    {
        return getWideString(FieldIdConstants.SRVCI_PNCI);
    }

    public int pncPort()
    {
        // The unsigned value is read as a long and narrowed to int for the port.
        return (int)getUnsignedInteger(FieldIdConstants.SRVCI_PNCP);
    }

    public Collection<ListenerState> listenerStates()
    {
        return ((ListenerStateListField)getField(FieldIdConstants.SRVCI_LSTE)).listenerStates();
    }

    protected void validateMessage() throws IOException
    {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PRNM, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SITE, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_NAME, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SADR, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_STYP, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PNCI, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PNCP, TypeIdentifier.UINT);
        // The listener-state list is expected as a binary-typed field.
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_LSTE, TypeIdentifier.BIN);
    }
}
