package com.seltavio.dmzgateway.server.dao;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This DAO purpose is to translate the {@link ProfileManager} object to and from primitive data structures for
 * persisting configuration.
 */
public final class ProfileManagerDAO
{
    // The logger.
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileManagerDAO.class);

    // The configuration keys for ProfileManager.
    private static final String CONFIG_PROFILES_KEY = "Profiles";
    /**
     * Profiles are stored as indexed children, e.g. Profiles.Profile(0), Profiles.Profile(1).
     */
    private static final String CONFIG_PROFILE_KEY  = "Profile";

    /**
     * Constructor private to disallow instances. This class is a static container only.
     */
    private ProfileManagerDAO()
    {
    }

    /**
     * Loads the configuration from the specified <code>pConfiguration</code> creating a new {@link ProfileManager}
     * object.
     *
     * @param pConfiguration The configuration to load from.
     *
     * @return ProfileManager The new ProfileManager created from the given <code>pConfiguration</code>.
     *
     * @throws ConfigurationException Is thrown if an error occurs with the given <code>pConfiguration</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pConfiguration == null</code>.
     */
    public static ProfileManager fromConfiguration(HierarchicalConfiguration pConfiguration) throws ConfigurationException
    {
        if (pConfiguration == null) {
            throw new IllegalArgumentException("pConfiguration == null");
        }

        // Create a new ProfileManager.
        ProfileManager result = new ProfileManager();

        // Determine the number of Profiles that could potentially be loaded from the configuration.
        int length = pConfiguration.getMaxIndex(CONFIG_PROFILES_KEY + '.' + CONFIG_PROFILE_KEY) + 1;

        LOGGER.info("Loading " + length + " Profile(s) from configuration.");

        // Zero Profile children gives a length of 0. Instead of failing, a single default Profile
        // is added, and this is logged at error level.
        if (length <= 0)
        {
            // There are no Profiles to load.
            LOGGER.error("No profiles were found in the configuration, a default profile will be created.");
            result.addProfile(new Profile());
        }
        else if (length > result.getProfileLimit())
        {
            // There are more configured Profiles than the profile list can hold.
            throw new ConfigurationException("The " + length + " configured Profiles exceeds the limit of " + result.getProfileLimit());
        }
        else
        {
            // Process each Profile found.
            StringBuffer path = new StringBuffer();
            for (int i = 0; i < length; i++)
            {
                // Build the property key and get a reference to the configuration of the profile.
                path.delete(0, path.length());
                path.append(CONFIG_PROFILES_KEY);
                path.append('.');
                path.append(CONFIG_PROFILE_KEY);
                path.append('(');
                path.append(i);
                path.append(')');

                LOGGER.info("Loading Profile at configuration key: " + path.toString());

                // The indexed key selects exactly one node, so configurationAt returns that
                // profile's subtree.
                SubnodeConfiguration profileConfiguration = pConfiguration.configurationAt(path.toString());

                // Only ConfigurationException is logged here with the failing key path and then
                // rethrown unchanged. Other exceptions pass through without this log entry.
                try
                {
                    // Create a new Profile from the configuration and add it to the ProfileManager.
                    Profile newProfile = ProfileDAO.fromConfiguration(profileConfiguration);

                    LOGGER.info("Loaded Profile \"" + newProfile.getProfileName() + "\"");
                    LOGGER.debug("Loaded ProfileConfig: " + newProfile.getProfileConfig().toString());

                    // Ensure the Profile definition is not a duplicate, valid Profile name and PNC listener pair.
                    if (result.isDuplicateProfile(newProfile))
                    {
                        // Each new Profile is compared only with those already added, so the later
                        // of two clashing entries is the one reported. A single bad entry fails
                        // the whole load.
                        throw new ConfigurationException(
                                "Encountered duplicate Profile definition: \"" + newProfile.getProfileName() + "\"");
                    }
                    else if (result.isDuplicateServerListenerDefinition(newProfile))
                    {
                        throw new ConfigurationException(
                                "Encountered duplicate Server IP:Port combination at Profile definition: \"" +
                                        newProfile.getProfileName()  + "\"");
                    }

                    // Profiles are added in index order, after both duplicate checks pass.
                    result.addProfile(newProfile);
                }
                catch (ConfigurationException e)
                {
                    LOGGER.error("Failed to load profile for id \"" + path.toString() + "\"", e);
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Saves the given <code>pProfileManager</code> to <code>pConfiguration</code>.
     *
     * @param pConfiguration The configuration to save the given <code>pProfileManager</code> to.
     * @param pProfileManager The ProfileManager to save to <code>pConfiguration</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pConfiguration == null || pProfileManager == null</code>.
     */
    public static void toConfiguration(HierarchicalConfiguration pConfiguration, ProfileManager pProfileManager)
    {
        if (pConfiguration == null) {
            throw new IllegalArgumentException("pConfiguration == null");
        }

        if (pProfileManager == null) {
            throw new IllegalArgumentException("pProfileManager == null");
        }

        LOGGER.debug("Saving profiles to configuration.");

        // Process each Profile.
        Collection<Profile> profiles = pProfileManager.getProfiles();
        // The snapshot is taken while holding the collection's monitor, the same way
        // NetworkAccessPolicyDAO saves its exception lists.
        synchronized (profiles)
        {
            // Sort them before we save them.
            List<Profile> list = new ArrayList<>(profiles);
            // Sorting by Profile's natural ordering gives a stable order, and the profiles are
            // saved at indexes 0 to size minus 1.
            Collections.sort(list);

            StringBuffer profilePath = new StringBuffer();
            for (int i = 0; i < list.size(); i++)
            {
                // Build the configuration key path for the index.
                profilePath.delete(0, profilePath.length());
                profilePath.append(CONFIG_PROFILES_KEY);
                profilePath.append('.');
                profilePath.append(CONFIG_PROFILE_KEY);
                profilePath.append('(');
                profilePath.append(i);
                profilePath.append(')');

                // Clear out any previous configuration at the index, then get the configuration for the Profile.
                pConfiguration.setProperty(profilePath.toString(), "");
                // The setProperty above creates the indexed node if it is absent, so
                // configurationAt can select it.
                SubnodeConfiguration profileConfiguration = pConfiguration.configurationAt(profilePath.toString());

                Profile profile = list.get(i);
                ProfileDAO.toConfiguration(profileConfiguration, profile);
            }
        }
    }

}
