/*
 * Represents the message that carries a site's manual IP access configuration, with a site ID in
 * GSID and a configuration object in IPAM. The constructor maps IPAM to
 * IPAccessManualConfiguration, siteId and config read the fields back, and validateMessage
 * requires both. IPAccessManualMessageEx implements the same IPAccessManualMessageIfc, so callers
 * can handle either variant through the interface.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GSID;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_IPAM;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.dmzgateway.server.IPAccessManualConfiguration;
import com.seltavio.dmzgateway.server.IPAccessManualConfigurationIfc;

import java.io.IOException;

/**
 * IP access manual message. Carries the manual IP access configuration for a site.
 */
@MessageId(MessageIdConstants.GWM_IPACCESS_MANUAL)
public class IPAccessManualMessage extends GenericMessage implements IPAccessManualMessageIfc
{
    /**
     * Defines the message instance.
     */
    public IPAccessManualMessage()
    {
        addFieldTypeMapping(SRVCI_IPAM,
                            IPAccessManualConfiguration.class);
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessageIfc#siteId()
     */
    public long siteId()
    {
        return getUnsignedInteger(SRVCI_GSID);
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessageIfc#config()
     */
    public IPAccessManualConfigurationIfc config()
    {
        IPAccessManualConfigurationIfc ipAccessConfig = null;

        // Callers get null when IPAM is absent, a case the interface documentation does not
        // mention. A message that passes validateMessage always has the field.
        if (fieldExists(SRVCI_IPAM))
        {
            ipAccessConfig =
                (IPAccessManualConfigurationIfc) getField(SRVCI_IPAM);
        }

        return ipAccessConfig;
    }

    protected void validateMessage() throws IOException
    {
        // Both fields are required, GSID as UINT and IPAM as BIN, so a message that lacks either,
        // or holds one under another type, fails validation.
        FieldValidator.verifyFieldExists(this,
                                         SRVCI_GSID,
                                         TypeIdentifier.UINT);

        FieldValidator.verifyFieldExists(this,
                                         SRVCI_IPAM,
                                         TypeIdentifier.BIN);
    }
}
