/*
 * Decodes a request carrying a new configuration for one site. The constructor maps GCFG to
 * SiteConfiguration so that getField returns the configuration already decoded. validateMessage
 * requires both the site id and the configuration, the latter as a BIN field.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.dmzgateway.server.SiteConfiguration;

import java.io.IOException;

/**
 * Updates the configuration of a specified site
 */
@MessageId(MessageIdConstants.GWM_IPACCESS)
public class SiteConfigurationChangeMessage extends GenericMessage {

    /**
     * Returns the identifier of the site whose configuration is being changed
     */
    public long siteId() {
        return getUnsignedInteger(FieldIdConstants.SRVCI_GSID);
    }

    /**
     * Returns the new site configuration
     */
    public SiteConfiguration siteConfig() {
        // Returns null when GCFG is absent, which cannot happen for a message that passed
        // validateMessage.
        return fieldExists(FieldIdConstants.SRVCI_GCFG) ? (SiteConfiguration) getField(FieldIdConstants.SRVCI_GCFG) : null;
    }

    public SiteConfigurationChangeMessage() {
        super();

        addFieldTypeMapping(FieldIdConstants.SRVCI_GCFG, SiteConfiguration.class);
    }

    protected void validateMessage() throws IOException {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GSID, TypeIdentifier.UINT);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GCFG, TypeIdentifier.BIN);
    }
}
