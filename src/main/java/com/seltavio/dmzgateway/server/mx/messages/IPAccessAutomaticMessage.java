/*
 * Represents the message that carries a site's automatic IP ban list, with a site ID in the GSID
 * field and a configuration object in the IPAA field. The constructor maps IPAA to
 * IPAccessAutomaticConfiguration. The two accessors read the fields back, and validateMessage
 * requires both fields. IPAccessAutomaticMessageEx implements the same
 * IPAccessAutomaticMessageIfc, so callers can take either variant through that interface.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GSID;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_IPAA;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.dmzgateway.server.IPAccessAutomaticConfiguration;
import com.seltavio.dmzgateway.server.IPAccessAutomaticConfigurationIfc;

import java.io.IOException;

/**
 * IP access automatic message. Carries the automatic IP ban list configuration for a site.
 */
@MessageId(MessageIdConstants.GWM_IPACCESS_AUTOMATIC)
public class IPAccessAutomaticMessage extends GenericMessage implements IPAccessAutomaticMessageIfc
{
    /**
     * Defines the message instance.
     */
    public IPAccessAutomaticMessage()
    {
        addFieldTypeMapping(SRVCI_IPAA,
                            IPAccessAutomaticConfiguration.class);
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

        if (fieldExists(SRVCI_IPAA))
        {
            // The value from getField is cast to the interface, so whatever the IPAA field holds
            // must implement IPAccessAutomaticConfigurationIfc, or a ClassCastException is thrown.
            ipAccessAutoConfig =
                (IPAccessAutomaticConfigurationIfc) getField(SRVCI_IPAA);
        }

        return ipAccessAutoConfig;
    }

    protected void validateMessage() throws IOException
    {
        // GSID must be present as UINT and IPAA as BIN, so a message that lacks either field, or
        // carries one under another type, fails here.
        FieldValidator.verifyFieldExists(this,
                                         SRVCI_GSID,
                                         TypeIdentifier.UINT);

        FieldValidator.verifyFieldExists(this,
                                         SRVCI_IPAA,
                                         TypeIdentifier.BIN);
    }
}
