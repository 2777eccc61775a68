/*
 * Carries one profile's name and connection settings between an administration console and the
 * Gateway as typed fields. The Profile constructor flattens the profile into fields. The no-arg
 * constructor prepares an empty message; its validateMessage checks those fields and rebuilds a
 * fresh Profile from them, replacing the profile field. The keepalive period travels only when the
 * config marks it specified, so it is the one optional field. profile() returns whichever Profile
 * was set last.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * Message that is used for updating profile information from an administration
 * console to the Gateway
 *
 */
@MessageId(52)
public class ProfileMessage extends GenericMessage
{
    private static final String NULL_PROFILE_ERROR = "Null profile specified.";
    /**
     * Set by the Profile constructor or rebuilt by validateMessage; for a no-arg message it stays
     * null until validation runs.
     */
    private Profile profile;

    public ProfileMessage()
    {
        // Ties the access-policy field id to NetworkAccessPolicyField, which validateMessage
        // relies on when it casts that field.
        addFieldTypeMapping(FieldIdConstants.SRVCI_ACCP, NetworkAccessPolicyField.class);
    }

    public ProfileMessage(Profile profile)
    {
        if (profile == null)
        {
            throw new IllegalArgumentException(NULL_PROFILE_ERROR);
        }

        this.profile = profile;

        addField(new WideStringField(FieldIdConstants.SRVCI_PRNM, profile.getProfileName()));

        ProfileConfig config = profile.getProfileConfig();

        addField(new WideStringField(FieldIdConstants.SRVCI_PNCI, config.getPNCIPAddress()));
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_PNCP, config.getPNCPort()));
        addField(new WideStringField(FieldIdConstants.SRVCI_CLIP, config.getClientIPAddress()));
        // Keepalive is added only when specified, so receivers must treat it as optional.
        if (config.isPNCKeepalivePeriodSpecified())
        {
            addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_PNGI,
                                              config.getPNCKeepalivePeriod()));
        }
        addField(new NetworkAccessPolicyField(FieldIdConstants.SRVCI_ACCP,
                                              config.getPNCAccessPolicy()));
    }

    public Profile profile()
    {
        return profile;
    }

    protected void validateMessage() throws IOException
    {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PRNM, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PNCI, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PNCP, TypeIdentifier.UINT);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_CLIP, TypeIdentifier.STR2);
        // Only the type is checked here, not presence, since the keepalive field may be absent.
        FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_PNGI, TypeIdentifier.UINT);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ACCP, TypeIdentifier.BIN);

        profile = new Profile();
        ProfileConfig config = profile.getProfileConfig();
        config.setProfileName(getWideString(FieldIdConstants.SRVCI_PRNM));
        config.setPNCIPAddress(getWideString(FieldIdConstants.SRVCI_PNCI));
        // The unsigned value comes back as a long and is narrowed to int for the port, e.g. 8080
        // stays 8080.
        config.setPNCPort((int)getUnsignedInteger(FieldIdConstants.SRVCI_PNCP));
        config.setClientIPAddress(getWideString(FieldIdConstants.SRVCI_CLIP));
        if (fieldExists(FieldIdConstants.SRVCI_PNGI))
        {
            config.setPNCKeepalivePeriod(getUnsignedInteger(FieldIdConstants.SRVCI_PNGI));
        }
        config.setPNCAccessPolicy(((NetworkAccessPolicyField)getField(FieldIdConstants.SRVCI_ACCP))
                                          .accessPolicy());
    }
}
