/*
 * Builds and checks a login message whose fields describe a site. The SiteProperties constructor
 * writes those fields out. validateMessage checks them and, when product id and version are both
 * present, rebuilds a SiteProperties from them. Site and host names go out twice, as 7-bit ASCII
 * and as wide strings, and when reading, the wide form is used whenever it exists. Both
 * constructors register the configuration field's type, which siteConfig and validateMessage rely
 * on when they cast that field.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.StringField;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.common.util.StringUtils;
import com.seltavio.dmzgateway.server.SiteConfiguration;
import com.seltavio.dmzgateway.server.SiteProperties;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MessageId(MessageIdConstants.GWM_LOGIN)
public class SiteLoginMessage extends GenericMessage
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SiteLoginMessage.class);
    /**
     * Set by the sending constructor or by validateMessage. It stays null for a no-arg message
     * until validateMessage runs on one that has both product id and version.
     */
    private SiteProperties siteProperties;

    /**
     * Maps the configuration field to SiteConfiguration so that getField can be cast back to that
     * class.
     */
    public SiteLoginMessage()
    {
        addFieldTypeMapping(FieldIdConstants.SRVCI_GCFG, SiteConfiguration.class);
    }

    public SiteLoginMessage(final SiteProperties siteProperties) throws IOException
    {
        // Runs the no-arg constructor first so the type mapping is in place before any field is
        // added.
        this();
        this.siteProperties = siteProperties;
        addField(this.siteProperties.getSiteConfiguration());
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, this.siteProperties.getSiteId()));
        // The ASCII form is paired with a wide form that carries the name unconverted;
        // validateMessage prefers the wide one when it is present.
        addField(new StringField(FieldIdConstants.SRVCI_SITE, StringUtils.to7BitAscii(this.siteProperties.getSiteName())));
        addField(new WideStringField(FieldIdConstants.SRVCI_SITW, this.siteProperties.getSiteName()));
        addField(new StringField(FieldIdConstants.SRVCI_NAME, StringUtils.to7BitAscii(this.siteProperties.getServerHostName())));
        addField(new WideStringField(FieldIdConstants.SRVCI_NAMW, this.siteProperties.getServerHostName()));
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_PRID, this.siteProperties.getProductId().getProductId()));
        addField(new StringField(FieldIdConstants.SRVCI_VERS, StringUtils.to7BitAscii(this.siteProperties.getProductVersion())));
    }

    public SiteProperties getSiteProperties()
    {
        return siteProperties;
    }

    /**
     * True only when both the product id and version fields are present. A message without them
     * still has its fields checked, but no SiteProperties is built from it.
     */
    public boolean isServerCompatible()
    {
        return fieldExists(FieldIdConstants.SRVCI_PRID) &&
               fieldExists(FieldIdConstants.SRVCI_VERS);
    }

    /**
     * Returns null when the configuration field is absent, rather than failing.
     */
    public SiteConfiguration siteConfig()
    {
        SiteConfiguration siteConfiguration = null;
        if (fieldExists(FieldIdConstants.SRVCI_GCFG))
        {
            siteConfiguration = (SiteConfiguration)getField(FieldIdConstants.SRVCI_GCFG);
        }
        return siteConfiguration;
    }


    protected void validateMessage() throws IOException
    {
        // The first four fields must exist with the given types. Product id and version are only
        // type-checked here, because their presence is what decides compatibility below.
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GCFG, TypeIdentifier.BIN);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GSID, TypeIdentifier.UINT);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SITE, TypeIdentifier.STR);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_NAME, TypeIdentifier.STR);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_PRID, TypeIdentifier.UINT);
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_VERS, TypeIdentifier.STR);

        if (isServerCompatible())
        {
            String siteName = getString(FieldIdConstants.SRVCI_SITE);
            // A wide site name, when sent, replaces the ASCII one once its type is confirmed as
            // STR2.
            if (fieldExists(FieldIdConstants.SRVCI_SITW))
            {
                FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_SITW, TypeIdentifier.STR2);
                siteName = getWideString(FieldIdConstants.SRVCI_SITW);
                LOGGER.debug("SiteLoginMessage.validateMessage(): Using wide character site name field value: " + siteName);
            }
            else
            {
                LOGGER.debug("SiteLoginMessage.validateMessage(): Using ASCII character site name field value: " + siteName);
            }
            String hostName = getString(FieldIdConstants.SRVCI_NAME);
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
            // The version is always read from the ASCII string field; unlike the names, it has no
            // wide counterpart to prefer.
            siteProperties = new SiteProperties(getUnsignedInteger(FieldIdConstants.SRVCI_GSID),
                                                 siteName,
                                                 hostName,
                                                 getUnsignedInteger(FieldIdConstants.SRVCI_PRID),
                                                 getString(FieldIdConstants.SRVCI_VERS),
                                                 (SiteConfiguration)getField(FieldIdConstants.SRVCI_GCFG));
        }
    }

}
