/*
 * Extended form of the manual IP access message, identified by GWM_IPACCESS_MANUAL_EX. It reads
 * and validates GSID and IPAM exactly as IPAccessManualMessage does, but maps IPAM to
 * IPAccessManualConfigurationEx. It exposes the result through IPAccessManualMessageIfc, so
 * callers need not know which variant arrived.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GSID;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_IPAM;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.dmzgateway.server.IPAccessManualConfigurationEx;
import com.seltavio.dmzgateway.server.IPAccessManualConfigurationIfc;

import java.io.IOException;

/**
 * Extended IP access manual message. Carries the extended manual IP access configuration for a site.
 */
@MessageId(MessageIdConstants.GWM_IPACCESS_MANUAL_EX)
public class IPAccessManualMessageEx extends GenericMessage implements IPAccessManualMessageIfc
{
    /**
     * Defines the message instance.
     */
    public IPAccessManualMessageEx()
    {
        // Whatever getField returns for IPAM is cast in config to IPAccessManualConfigurationIfc,
        // so the class mapped here must implement that interface or the cast throws
        // ClassCastException.
        addFieldTypeMapping(SRVCI_IPAM,
                            IPAccessManualConfigurationEx.class);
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

        if (fieldExists(SRVCI_IPAM))
        {
            ipAccessConfig =
                (IPAccessManualConfigurationIfc) getField(SRVCI_IPAM);
        }

        return ipAccessConfig;
    }

    protected void validateMessage() throws IOException
    {
        FieldValidator.verifyFieldExists(this,
                                         SRVCI_GSID,
                                         TypeIdentifier.UINT);

        // IPAM is required as BIN even though config returns null when it is missing, so null
        // reaches callers only for messages that did not pass this check.
        FieldValidator.verifyFieldExists(this,
                                         SRVCI_IPAM,
                                         TypeIdentifier.BIN);
    }
}
