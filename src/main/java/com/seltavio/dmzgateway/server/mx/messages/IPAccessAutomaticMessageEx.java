/*
 * Extended form of the automatic IP ban list message, identified by GWM_IPACCESS_AUTOMATIC_EX. It
 * reads and validates the same GSID and IPAA fields as IPAccessAutomaticMessage but maps IPAA to
 * IPAccessAutomaticConfigurationEx. It returns the configuration through the same
 * IPAccessAutomaticMessageIfc, so callers need not know which variant arrived.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GSID;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_IPAA;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.dmzgateway.server.IPAccessAutomaticConfigurationEx;
import com.seltavio.dmzgateway.server.IPAccessAutomaticConfigurationIfc;

import java.io.IOException;

/**
 * Extended IP access automatic message. Carries the extended automatic IP ban list configuration
 * for a site.
 */
@MessageId(MessageIdConstants.GWM_IPACCESS_AUTOMATIC_EX)
public class IPAccessAutomaticMessageEx extends GenericMessage implements IPAccessAutomaticMessageIfc
{
    /**
     * Defines the message instance.
     */
    public IPAccessAutomaticMessageEx()
    {
        // This mapping is the only difference in field handling from the non-extended message. The
        // cast in getIPBanListConfiguration needs the stored value to implement
        // IPAccessAutomaticConfigurationIfc.
        addFieldTypeMapping(SRVCI_IPAA,
                IPAccessAutomaticConfigurationEx.class);
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.mx.messages.IPAccessAutomaticMessageIfc#siteId()
     */
    public long siteId()
    {
        return getUnsignedInteger(SRVCI_GSID);
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.mx.messages.IPAccessAutomaticMessageIfc#getIPBanListConfiguration()
     */
    public IPAccessAutomaticConfigurationIfc getIPBanListConfiguration()
    {
        IPAccessAutomaticConfigurationIfc ipAccessAutoConfig = null;

        // When the IPAA field is absent, the method returns null instead of calling getField,
        // which matches the interface's contract.
        if (fieldExists(SRVCI_IPAA))
        {
            ipAccessAutoConfig =
                    (IPAccessAutomaticConfigurationIfc) getField(SRVCI_IPAA);
        }

        return ipAccessAutoConfig;
    }

    protected void validateMessage() throws IOException
    {
        FieldValidator.verifyFieldExists(this,
                SRVCI_GSID,
                TypeIdentifier.UINT);

        FieldValidator.verifyFieldExists(this,
                SRVCI_IPAA,
                TypeIdentifier.BIN);
    }
}
