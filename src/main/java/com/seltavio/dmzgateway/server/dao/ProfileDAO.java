package com.seltavio.dmzgateway.server.dao;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;

import java.text.MessageFormat;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * This DAO purpose is to translate the {@link Profile} object to and from primitive data structures for
 * persisting configuration.
 */
public final class ProfileDAO
{
    // The configuration keys for Profile.
    private static final String CONFIG_PROFILE_NAME_KEY         = "ProfileName";
    /**
     * These key names are stored per profile, under that profile's own configuration node.
     */
    private static final String CONFIG_PNC_IP_ADDRESS           = "ServerIP";
    private static final String CONFIG_PNC_PORT                 = "ServerPort";
    private static final String CONFIG_CLIENT_IP_ADDRESS        = "ClientIP";
    private static final String CONFIG_PNC_KEEPALIVE_PERIOD     = "PNCKeepalivePeriod";
    private static final String CONFIG_NETWORK_ACCESS_POLICY_KEY = "NetworkAccessPolicy";

    /**
     * Constructor private to disallow instances. This class is a static container only.
     */
    private ProfileDAO()
    {
    }

    /**
     * Loads the configuration from the specified <code>pConfiguration</code> creating a new {@link Profile}
     * object.
     *
     * @param pConfiguration The configuration to load from.
     *
     * @return Profile The new Profile created from the given <code>pConfiguration</code>.
     *
     * @throws ConfigurationException Is thrown if an error occurs with the given <code>pConfiguration</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pConfiguration == null</code>.
     */
    public static Profile fromConfiguration(HierarchicalConfiguration pConfiguration) throws ConfigurationException
    {
        if (pConfiguration == null) {
            throw new IllegalArgumentException("pConfiguration == null");
        }

        // Preload defaults.
        Profile result = new Profile();

        // Create a new ProfileConfig.
        ProfileConfig profileConfig = new ProfileConfig();
        // The config is attached to the Profile before its fields are filled. If any check fails,
        // the exception propagates and the Profile is never returned.
        result.setProfileConfig(profileConfig);

        // Attempt to load and initialize the ProfileConfig with the given configuration.
        StringBuilder error = new StringBuilder();

        // Load and initialize the profile name.
        String profileName = pConfiguration.getString(CONFIG_PROFILE_NAME_KEY);

        error.delete(0, error.length());
        // A missing key reaches the validator unchanged. It is null unless the configuration is
        // set to throw on missing keys.
        if (!ProfileConfig.validateProfileName(profileName, error))
        {
            throw new ConfigurationException(MessageFormat.format(
                    "Invalid value for key \"{0}\". Error: {1}", CONFIG_PROFILE_NAME_KEY, error.toString()));
        }

        profileConfig.setProfileName(profileName);

        // Load and initialize the PNC IP Address.
        String pncIPAddress = pConfiguration.getString(CONFIG_PNC_IP_ADDRESS);

        error.delete(0, error.length());
        if (!ProfileConfig.validatePNCIPAddress(pncIPAddress, error))
        {
            throw new ConfigurationException(MessageFormat.format(
                    "Invalid value for key \"{0}\". Error: {1}", CONFIG_PNC_IP_ADDRESS, error.toString()));
        }

        profileConfig.setPNCIPAddress(pncIPAddress);

        // Load and initialize the PNC Port.
        int pncPort = pConfiguration.getInt(CONFIG_PNC_PORT);

        error.delete(0, error.length());
        // ServerPort has no default: getInt without a default value throws when the key is
        // missing, before this check runs.
        if (!ProfileConfig.validatePNCPort(pncPort, error))
        {
            throw new ConfigurationException(MessageFormat.format(
                    "Invalid value for key \"{0}\". Error: {1}", CONFIG_PNC_PORT, error.toString()));
        }

        profileConfig.setPNCPort(pncPort);

        // Load and initialize the Client IP Address.
        String clientIPAddress = pConfiguration.getString(CONFIG_CLIENT_IP_ADDRESS);

        error.delete(0, error.length());
        if (!ProfileConfig.validateClientIPAddress(clientIPAddress, error))
        {
            throw new ConfigurationException(MessageFormat.format(
                    "Invalid value for key \"{0}\". Error: {1}", CONFIG_CLIENT_IP_ADDRESS, error.toString()));
        }

        profileConfig.setClientIPAddress(clientIPAddress);

        // Load and initialize the optional PNC Keepalive Period.
        boolean throwExceptionOnMissing = pConfiguration.isThrowExceptionOnMissing();

        // Turn OFF exceptions on missing so we can check for its existence
        pConfiguration.setThrowExceptionOnMissing(false);

        // Check to see if the PNC Keepalive Period was specified.
        String period = pConfiguration.getString(CONFIG_PNC_KEEPALIVE_PERIOD);

        // Reset the throw exception on missing
        pConfiguration.setThrowExceptionOnMissing(throwExceptionOnMissing);

        // Throw-on-missing was switched off only for the existence probe above and restored
        // straight away, so the caller's setting survives. A null period here means the key is
        // absent.
        if (period == null)
        {
            // No PNC Keepalive Period was specified.
            profileConfig.setPNCKeepalivePeriodSpecified(false);
        }
        else
        {
            // PNC Keepalive Period was specified so initialize it.
            long keepalivePeriod = pConfiguration.getLong(CONFIG_PNC_KEEPALIVE_PERIOD);

            error.delete(0, error.length());
            // The value is read again as a long, so non-numeric text fails in getLong rather than
            // in the validator.
            if (!ProfileConfig.validatePNCKeepalivePeriod(keepalivePeriod, error))
            {
                throw new ConfigurationException(MessageFormat.format(
                        "Invalid value for key \"{0}\". Error: {1}", CONFIG_PNC_KEEPALIVE_PERIOD, error.toString()));
            }

            profileConfig.setPNCKeepalivePeriod(keepalivePeriod);
            // The specified flag is set only after the period validates. An unspecified period
            // keeps ProfileConfig's default value.
            profileConfig.setPNCKeepalivePeriodSpecified(true);
        }

        // Get the PNC Access Policy configuration and create a corresponding object within the ProfileConfig.
        HierarchicalConfiguration pncAccessPolicy = pConfiguration.configurationAt(CONFIG_NETWORK_ACCESS_POLICY_KEY);
        // configurationAt needs exactly one NetworkAccessPolicy node. A missing or repeated node
        // throws IllegalArgumentException.
        profileConfig.setPNCAccessPolicy(NetworkAccessPolicyDAO.fromConfiguration(pncAccessPolicy));


        return result;
    }

    /**
     * Saves the given <code>pProfile</code> to <code>pConfiguration</code>.
     *
     * @param pConfiguration The configuration to save the given <code>pProfile</code> to.
     * @param pProfile The Profile to save to <code>pConfiguration</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pConfiguration == null || pProfile == null</code>.
     */
    public static void toConfiguration(HierarchicalConfiguration pConfiguration, Profile pProfile)
    {
        if (pConfiguration == null) {
            throw new IllegalArgumentException("pConfiguration == null");
        }

        if (pProfile == null) {
            throw new IllegalArgumentException("pProfile == null");
        }

        // Save the configuration for the ProfileConfig of the given profile.
        ProfileConfig profileConfig = pProfile.getProfileConfig();

        pConfiguration.setProperty(CONFIG_PROFILE_NAME_KEY, profileConfig.getProfileName());
        pConfiguration.setProperty(CONFIG_PNC_IP_ADDRESS, profileConfig.getPNCIPAddress());
        pConfiguration.setProperty(CONFIG_PNC_PORT, profileConfig.getPNCPort());
        pConfiguration.setProperty(CONFIG_CLIENT_IP_ADDRESS, profileConfig.getClientIPAddress());
        // An unspecified keepalive is left out of the saved config, so it reloads as unspecified.
        if (profileConfig.isPNCKeepalivePeriodSpecified())
        {
            pConfiguration.setProperty(CONFIG_PNC_KEEPALIVE_PERIOD, profileConfig.getPNCKeepalivePeriod());
        }

        // Save the NetworkAccessPolicy configuration for the PNC.
        pConfiguration.setProperty(CONFIG_NETWORK_ACCESS_POLICY_KEY, "");
        // The setProperty above makes sure the node exists, so configurationAt finds exactly one
        // node to write into.
        HierarchicalConfiguration pncAccessPolicy = pConfiguration.configurationAt(CONFIG_NETWORK_ACCESS_POLICY_KEY);
        NetworkAccessPolicyDAO.toConfiguration(pncAccessPolicy, profileConfig.getPNCAccessPolicy());
    }

}
