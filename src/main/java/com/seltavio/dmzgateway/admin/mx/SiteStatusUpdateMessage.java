/*
 * Extends a site-status message with one extra field saying whether the site was added, updated or
 * deleted, stored as the enum's ordinal.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * Message to signal that a SiteStatus has changed (either addition, change, or removal)
 *
 */
@MessageId(68)
public class SiteStatusUpdateMessage extends SiteStatusMessage
{
    public static enum StatusUpdateType
    {
        ADD,
        UPDATE,
        DELETE;
    }

    public SiteStatusUpdateMessage()
    {
    }

    public SiteStatusUpdateMessage(SiteStatus status, StatusUpdateType updateType)
    {
        super(status);
        // Ordinals are the wire values: ADD 0, UPDATE 1, DELETE 2, so reordering the enum changes
        // their meaning.
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_SUTY, updateType.ordinal()));
    }

    public StatusUpdateType updateType()
    {
        // A stored value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return StatusUpdateType.values()[(int)getUnsignedInteger(FieldIdConstants.SRVCI_SUTY)];
    }

    @Override
    protected void validateMessage() throws IOException
    {
        // Base fields are checked first, then the update-type field.
        super.validateMessage();
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SUTY, TypeIdentifier.UINT);
    }
}
