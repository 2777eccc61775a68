package com.seltavio.dmzgateway.server.upgrade;

import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.InetAddressFilterFactory;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.server.ConfigurationManager;
import com.seltavio.dmzgateway.server.DMZGatewayServerConfig;
import com.seltavio.dmzgateway.server.dao.DMZGatewayServerConfigDAO;
import com.seltavio.dmzgateway.server.dao.ProfileManagerDAO;

import java.io.File;
import java.util.Collection;

import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration upgrader converting legacy (version 0) configurations to the
 * DMZ Gateway 2.0 configuration format.
 */
public class DMZ20Upgrader implements ConfigurationUpgraderIfc
{

	/** Logging for DMZ20Upgrader. */
	private static final Logger LOGGER = LoggerFactory.getLogger(DMZ20Upgrader.class);

	/**
	 * Version 0.0 is also what UpgradeManager reads when the ConfigurationVersion key is missing,
	 * so unversioned files start with this upgrader.
	 */
	@Override
	public double getUpgradesFrom()
	{
		return 0.0;
	}

	/**
	 * This must equal the upgrades-from value of the next upgrader (NullUpgrader at 1.0) for
	 * UpgradeManager's chain to continue.
	 */
	@Override
	public double getUpgradesTo()
	{
		return 1.0;
	}

	/**
	 * Builds a new configuration from server defaults plus the profiles parsed from the legacy
	 * configuration. It then replaces the environment's configuration, so legacy settings not read
	 * here are not carried over.
	 */
	@Override
	public boolean upgradeConfiguration(final UpgradeEnvironment environment)
	{
		DMZGatewayServerConfig serverConfig = new DMZGatewayServerConfig();
		serverConfig.loadDefaults();

		// The presence of the migration file enables verbose logging.
		final File migrationFile = new File(environment.getConfigurationDirectory(),
			"VerboseLoggingEnabled_migrate.txt");
		// The flag file is only read here. It is deleted in upgradeComplete, which runs after the
		// upgraded file is saved, so a failed upgrade leaves it in place for the next attempt.
		final boolean verboseLoggingEnabled = migrationFile.exists();
		serverConfig.setVerboseLoggingEnabled(verboseLoggingEnabled);

		// Profiles are read from the legacy configuration, so this must run before
		// setConfiguration replaces it. A null result aborts the whole upgrade.
		final ProfileManager profileManager = upgradeProfileConfiguration(environment);
		if (profileManager == null)
		{
			return false;
		}

		final XMLConfiguration config = new XMLConfiguration();
		// UpgradeManager overwrites this key with the final version before the file is saved.
		config.setProperty(ConfigurationManager.CONFIG_VERSION_NUMBER_KEY, 2.0);
		config.setEncoding(ConfigurationManager.CONFIGURATION_FILE_ENCODING);
		DMZGatewayServerConfigDAO.toConfiguration(config, serverConfig);
		ProfileManagerDAO.toConfiguration(config, profileManager);

		environment.setConfiguration(config);

		return true;
	}

	@Override
	public boolean upgradeComplete(final UpgradeEnvironment environment)
	{
		// Remove any existing verbose logging flag migration file.
		final File migrationFile = new File(environment.getConfigurationDirectory(),
			"VerboseLoggingEnabled_migrate.txt");
		// A missing flag file counts as success; only a failed delete reports false.
		if ((migrationFile.exists()) && (!migrationFile.delete()))
		{
			LOGGER.error("Failed to delete migration file \"" + migrationFile.getAbsolutePath() + "\"");
			return false;
		}

		return true;
	}

	/**
	 * Method responsible for upgrading the profile configuration.
	 * 
	 * @param environment The run environment holding the configuration data to
	 *            upgrade.
	 * @return ProfileManager instance populated from the upgraded profile data,
	 *         or <code>null</code> on failure.
	 */
	private ProfileManager upgradeProfileConfiguration(final UpgradeEnvironment environment)
	{
		// Parsing stops at the first invalid value. The caller gets null, never a partly filled
		// manager.
		XMLConfiguration configuration = environment.getConfiguration();
		final ProfileManager profileManager = new ProfileManager();
		// The count is the number of ConfigName attributes under GWConfig. Zero falls back to
		// default profiles instead of failing.
		final int profileCount = configuration.getList("GWConfig.ConfigName[@string]").size();
		if (profileCount <= 0)
		{
			LOGGER.info("Failed to locate any profiles in configuration. Using defaults.");
			profileManager.loadDefaults();
			return profileManager;
		}

		// The live collection of Profile instances held by the profileManager.
		Collection<Profile> profileCollection = profileManager.getProfiles();

		StringBuilder errorBuilder = new StringBuilder();
		String configKey, configValue;

		// Parse every Profile contained in the XMLConfiguration instance.
		// Profiles start at index 0 and are all identified by GWConfig.
		for (int configIndex = 0; configIndex < profileCount; configIndex++)
		{
			// Indexed key for the configIndex-th GWConfig element, e.g.
			// GWConfig(2).ConfigName[@string].
			String baseKey = "GWConfig(" + configIndex + ")";
			Profile profile = new Profile();
			ProfileConfig profileConfig = profile.getProfileConfig();
			NetworkAccessPolicy accessPolicy = profileConfig.getPNCAccessPolicy();

			// Upgrade the ConfigName key value.
			configKey = baseKey + ".ConfigName[@string]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			// The builder is shared by every validation, so it is cleared first to keep earlier
			// messages out of this error text.
			errorBuilder.delete(0, errorBuilder.length());
			if (!ProfileConfig.validateProfileName(configValue, errorBuilder))
			{
				LOGGER.error("Invalid value for key \"" + configKey + "\". Error: " + errorBuilder.toString());
				return null;
			}
			profileConfig.setProfileName(configValue);

			// Upgrade the IP key value. 0.0.0.0 becomes All.
			configKey = baseKey + "[@IP]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			// The constant comes first, so a null value falls through to validation instead of
			// throwing here.
			if ("0.0.0.0".equals(configValue))
			{
				profileConfig.setPNCIPAddress("All");
			}
			else
			{
				errorBuilder.delete(0, errorBuilder.length());
				if (!ProfileConfig.validatePNCIPAddress(configValue, errorBuilder))
				{
					LOGGER.error("Invalid value for key \"" + configKey + "\". Error: " + errorBuilder.toString());
					return null;
				}
				profileConfig.setPNCIPAddress(configValue);
			}

			// Upgrade the Port key value.
			configKey = baseKey + "[@Port]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			int port;
			try
			{
				// A null value is also rejected with NumberFormatException, so a missing Port is
				// reported here.
				port = Integer.parseInt(configValue);
			}
			catch (NumberFormatException nfe)
			{
				LOGGER.error("Invalid value for key \"" + configKey + "\"", nfe);
				return null;
			}

			errorBuilder.delete(0, errorBuilder.length());
			if (!ProfileConfig.validatePNCPort(port, errorBuilder))
			{
				LOGGER.error("Invalid value for key \"" + configKey + "\". Error: " + errorBuilder.toString());
				return null;
			}
			profileConfig.setPNCPort(port);

			// Upgrade the ClientIP key value. Like the IP key value, 0.0.0.0
			// becomes All.
			configKey = baseKey + "[@ClientIP]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			if ("0.0.0.0".equals(configValue))
			{
				profileConfig.setClientIPAddress("All");
			}
			else
			{
				errorBuilder.delete(0, errorBuilder.length());
				if (!ProfileConfig.validateClientIPAddress(configValue, errorBuilder))
				{
					LOGGER.error("Invalid value \"" + configValue + "\" for key \"" + configKey + "\". Error: "
						+ errorBuilder.toString());
					return null;
				}
				profileConfig.setClientIPAddress(configValue);
			}

			// Upgrade the "IPAccess[@AllowedDefault]" key value.
			configKey = baseKey + ".IPAccess[@AllowedDefault]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			// Only the exact strings 1 and 0 are accepted; a missing attribute or any other value
			// fails the upgrade.
			if ("1".equals(configValue))
			{
				accessPolicy.setActiveAccessPolicyType(AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
			}
			else if ("0".equals(configValue))
			{
				accessPolicy.setActiveAccessPolicyType(AccessPolicyTypeEnum.DENY_BY_DEFAULT);
			}
			else
			{
				LOGGER.error("Invalid value for key \"" + configKey + "\"");
				return null;
			}

			// Upgrade all exceptions to the Grant by Default policy identified
			// under the "Denied" array of Denied keys.
			if (!upgradeGrantByDefaultPolicy(configuration, baseKey, accessPolicy))
			{
				return null;
			}

			// Upgrade all exceptions to the Deny by Default policy identified
			// under the "Allowed" array of Allowed keys.
			if (!upgradeDenyByDefaultPolicy(configuration, baseKey, accessPolicy))
			{
				return null;
			}

			// Add the populated profile to the profile manager. Ensure that
			// the profile is not duplicating an existing profile in the
			// manager.
			if (profileCollection.contains(profile))
			{
				LOGGER.error("Encountered duplicate Profile name for id \"" + baseKey + "\"");
				return null;
			}
			// Ensure the total number of profiles does not exceed the max.
			else if (profileCollection.size() >= profileManager.getProfileLimit())
			{
				LOGGER.error("Exceeded maximum number of Profiles. The number of "
					+ "Profiles is limited to " + profileManager.getProfileLimit());
				return null;
			}
			else
			{
				profileCollection.add(profile);
			}
		}

		return profileManager;
	}

	/**
	 * Upgrades the exceptions for the Grant by Default policy.
	 */
	private boolean upgradeGrantByDefaultPolicy(final XMLConfiguration configuration, final String profileKey,
		final NetworkAccessPolicy policy)
	{
		// This is fixed to true, so every message says Grant and every filter goes to the
		// GRANT_BY_DEFAULT list.
		boolean isGrantByDefaultList = true;
		String configKey;
		String configValue;

		// The "Denied" entries are read as exceptions to the Grant by Default
		// policy.
		configKey = profileKey + ".IPAccess.Denied.Denied[@access]";
		// Only this profile's Denied entries are counted. With none, the loop is skipped and the
		// method returns true.
		final int exceptionCount = configuration.getList(configKey).size();
		LOGGER.debug(configKey + ": " + exceptionCount);
		final Collection<InetAddressFilterIfc> exceptionCollection = policy
			.getExceptionList(AccessPolicyTypeEnum.GRANT_BY_DEFAULT);

		// Repeated filters are skipped, and only new ones count toward the limit. With a limit of
		// 2, entries A, B, A pass, while A, B, C fail at C.
		for (int configIndex = 0; configIndex < exceptionCount; configIndex++)
		{
			configKey = profileKey + ".IPAccess.Denied.Denied(" + configIndex + ")[@access]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			final InetAddressFilterIfc filter = InetAddressFilterFactory.createFilter(configValue);
			// A null filter means the value could not be turned into an address filter, and the
			// whole upgrade fails.
			if (filter == null)
			{
				LOGGER.error("Encountered invalid IP Address Filter \"" + configValue + "\" for key \"" + configKey
					+ "\"");
				return false;
			}

			// The Collection<InetAddressFilterIfc> contains the exceptions for
			// the GRANT_BY_DEFAULT policy. Skip filters already present.
			if (!exceptionCollection.contains(filter))
			{
				// Ensure that the total number of exceptions does not exceed
				// the max.
				if (exceptionCollection.size() >= policy.getExceptionLimit())
				{
					LOGGER.error("Exceeded maximum number of exceptions for "
						+ (isGrantByDefaultList ? "Grant" : "Deny") + " by Default policy for key \"" + configKey
						+ "\". The number of exceptions is limited to " + policy.getExceptionLimit());
					return false;
				}

				// Add the identified IP address exception.
				if (!policy.addException(filter, (isGrantByDefaultList ? AccessPolicyTypeEnum.GRANT_BY_DEFAULT
					: AccessPolicyTypeEnum.DENY_BY_DEFAULT)))
				{
					LOGGER.error("Failed to add exception \"" + configValue + "\" to "
						+ (isGrantByDefaultList ? "Grant" : "Deny") + " by Default policy for key \"" + configKey
						+ "\"");
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Upgrades the exceptions for the Deny by Default policy.
	 */
	private boolean upgradeDenyByDefaultPolicy(final XMLConfiguration configuration, final String profileKey,
		final NetworkAccessPolicy policy)
	{
		// This is fixed to false, so messages say Deny and filters go to the DENY_BY_DEFAULT list.
		// Otherwise this mirrors the Grant method over the Allowed entries.
		boolean isGrantByDefaultList = false;
		String configKey;
		String configValue;

		// The "Allowed" entries are read as exceptions to the Deny by Default
		// policy.
		configKey = profileKey + ".IPAccess.Allowed.Allowed[@access]";
		final int exceptionCount = configuration.getList(configKey).size();
		LOGGER.debug(configKey + ": " + exceptionCount);
		final Collection<InetAddressFilterIfc> exceptionCollection = policy
			.getExceptionList(AccessPolicyTypeEnum.DENY_BY_DEFAULT);

		for (int configIndex = 0; configIndex < exceptionCount; configIndex++)
		{
			configKey = profileKey + ".IPAccess.Allowed.Allowed(" + configIndex + ")[@access]";
			configValue = (String) configuration.getProperty(configKey);
			LOGGER.debug(configKey + ": " + configValue);

			final InetAddressFilterIfc filter = InetAddressFilterFactory.createFilter(configValue);
			if (filter == null)
			{
				LOGGER.error("Encountered invalid IP Address Filter \"" + configValue + "\" for key \"" + configKey
					+ "\"");
				return false;
			}

			// The Collection<InetAddressFilterIfc> contains the exceptions for
			// the DENY_BY_DEFAULT policy. Skip filters already present.
			if (!exceptionCollection.contains(filter))
			{
				// Ensure that the total number of exceptions does not exceed
				// the max.
				if (exceptionCollection.size() >= policy.getExceptionLimit())
				{
					LOGGER.error("Exceeded maximum number of exceptions for "
						+ (isGrantByDefaultList ? "Grant" : "Deny") + " by Default policy for key \"" + configKey
						+ "\". The number of exceptions is limited to " + policy.getExceptionLimit());
					return false;
				}

				// Add the identified IP address exception.
				if (!policy.addException(filter, (isGrantByDefaultList ? AccessPolicyTypeEnum.GRANT_BY_DEFAULT
					: AccessPolicyTypeEnum.DENY_BY_DEFAULT)))
				{
					LOGGER.error("Failed to add exception \"" + configValue + "\" to "
						+ (isGrantByDefaultList ? "Grant" : "Deny") + " by Default policy for key \"" + configKey
						+ "\"");
					return false;
				}
			}
		}

		return true;
	}

}
