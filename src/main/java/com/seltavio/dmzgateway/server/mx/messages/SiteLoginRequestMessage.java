/*
 * Validates a received login message with the same message id and checks as SiteLoginMessage, but
 * offers no way to build one for sending. As a result, siteProperties is only ever set by
 * validateMessage. Site and host names come from the wide fields when present and from the ASCII
 * ones otherwise. A SiteProperties is built only when product id and version both exist.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.dmzgateway.server.SiteConfiguration;
import com.seltavio.dmzgateway.server.SiteProperties;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MessageId(MessageIdConstants.GWM_LOGIN)
public class SiteLoginRequestMessage extends GenericMessage
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SiteLoginRequestMessage.class);
    /**
     * Stays null until validateMessage runs on a message for which isServerCompatible is true.
     */
    private SiteProperties siteProperties;

    public SiteLoginRequestMessage()
    {
        // Maps the configuration field to SiteConfiguration, which the cast in validateMessage
        // depends on.
        addFieldTypeMapping(FieldIdConstants.SRVCI_GCFG, SiteConfiguration.class);
    }

    public SiteProperties getSiteProperties()
    {
        return siteProperties;
    }

    public boolean isServerCompatible()
    {
        return fieldExists(FieldIdConstants.SRVCI_PRID) &&
               fieldExists(FieldIdConstants.SRVCI_VERS);
    }

    protected void validateMessage() throws IOException
    {
        // Site id, site name, host name and configuration are required. Product id and version are
        // only type-checked, because their presence is what isServerCompatible tests.
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GCFG, TypeIdentifier.BIN);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GSID, TypeIdentifier.UINT);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SITE, TypeIdentifier.STR);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_NAME, TypeIdentifier.STR);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_PRID, TypeIdentifier.UINT);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_VERS, TypeIdentifier.STR);

        // Without product id and version, the message passes the checks above but leaves
        // siteProperties unchanged.
        if (isServerCompatible())
        {
            String siteName = getString(FieldIdConstants.SRVCI_SITE);
            if (fieldExists(FieldIdConstants.SRVCI_SITW))
            {
                FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_SITW, TypeIdentifier.STR2);
                siteName = getWideString(FieldIdConstants.SRVCI_SITW);
                LOGGER.debug("SiteLoginRequestMessage.validateMessage(): Using wide character site name field value: " + siteName);
            }
            else
            {
                LOGGER.debug("SiteLoginRequestMessage.validateMessage(): Using ASCII character site name field value: " + siteName);
            }
            String hostName = getString(FieldIdConstants.SRVCI_NAME);
            // As with the site name, a wide host name overrides the ASCII one once its type is
            // verified.
            if (fieldExists(FieldIdConstants.SRVCI_NAMW))
            {
                FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_NAMW, TypeIdentifier.STR2);
                hostName = getWideString(FieldIdConstants.SRVCI_NAMW);
                LOGGER.debug("SiteLoginRequestMessage.validateMessage(): Using wide character host name field value: " + hostName);
            }
            else
            {
                LOGGER.debug("SiteLoginRequestMessage.validateMessage(): Using ASCII character host name field value: " + hostName);
            }
            siteProperties = new SiteProperties(getUnsignedInteger(FieldIdConstants.SRVCI_GSID),
                                                 siteName,
                                                 hostName,
                                                 getUnsignedInteger(FieldIdConstants.SRVCI_PRID),
                                                 getString(FieldIdConstants.SRVCI_VERS),
                                                 (SiteConfiguration)getField(FieldIdConstants.SRVCI_GCFG));
        }
    }

}
