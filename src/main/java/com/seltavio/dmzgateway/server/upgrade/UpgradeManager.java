package com.seltavio.dmzgateway.server.upgrade;

import com.seltavio.dmzgateway.server.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>UpgradeManager</code> provides logic for upgrading DMZ configuration
 * data.
 */
public final class UpgradeManager
{
	/** Logging for UpgradeManager. */
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeManager.class);

	/**
	 * The Map of upgraders representing upgrade versions. This Map is keyed by
	 * the upgrades from version to the ConfigurationUpgraderIfc.
	 */
	private final Map<Double, ConfigurationUpgraderIfc> upgraderMap;

	/**
	 * Constructor for UpgradeManager instances.
	 */
	public UpgradeManager()
	{
		// Upgraders are keyed by their upgrades-from version and form the chain 0.0 to 1.0 to 2.0
		// to 3.0. A duplicate from-version throws, so construction fails.
		upgraderMap = new HashMap<Double, ConfigurationUpgraderIfc>();

		// Add DMZ 2.0 upgrader for version 0 configurations.
		addUpgrader(new DMZ20Upgrader());
		// Add null upgrader for version 1.0 configurations, mapping them
		// straight to version 2.0.
		addUpgrader(new NullUpgrader(1.0, 2.0));
		// Add IPv6/IPv4 upgrader for version 2.0 configurations.
		addUpgrader(new DMZIPv6Upgrader());
	}

	/**
	 * Method responsible for handling upgrade operations for a version
	 * identified configuration XML file.
	 * 
	 * @param configurationManager The interface for managing the identified
	 *            configuration data.
	 * @param configurationDirectory The configuration directory to look for the
	 *            configuration file.
	 * @param configurationFile The configuration file to check for upgrades.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	public boolean handleUpgrade(final ConfigurationManager configurationManager, final File configurationDirectory,
		final File configurationFile)
	{
		LOGGER.info("Checking configuration data for upgrade.");

		// A very simple configuration upgrade check: Locate the configuration
		// file and extract the ConfigurationVersion key value.
		if (!configurationFile.exists())
		{
			LOGGER.info("Configuration file \"" + configurationFile.getAbsolutePath()
				+ "\" does not exist. No upgrade required.");

			// The server was not previously configured. No upgrading required.
			return true;
		}

		// Parse the configuration file and use the existing version information
		// to filter the upgraders down to the ones actually needed to complete
		// the upgrade.
		final XMLConfiguration config = new XMLConfiguration();
		config.setValidating(false);
		// Typed getters without a default throw on missing keys. The getDouble call below passes a
		// default, so a missing ConfigurationVersion reads as 0.0.
		config.setThrowExceptionOnMissing(true);
		config.setEncoding(ConfigurationManager.CONFIGURATION_FILE_ENCODING);
		config.setFile(configurationFile);

		try
		{
			config.load();
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to load configuration from file \"" + configurationFile.getAbsolutePath() + "\"", e);
			return false;
		}

		// Verify that the identified version is known to this upgrader tool.
		final double configurationVersion;
		try
		{
			configurationVersion = config.getDouble(ConfigurationManager.CONFIG_VERSION_NUMBER_KEY, 0.0);
		}
		catch (ConversionException ce)
		{
			LOGGER.error("Encountered invalid value for key \"" + ConfigurationManager.CONFIG_VERSION_NUMBER_KEY
				+ "\" in configuration file \"" + configurationFile.getAbsolutePath() + "\"");
			return false;
		}

		// Check for the version being the latest version. No upgrade required.
		if (configurationVersion == ConfigurationManager.CURRENT_CONFIG_VERSION_NUMBER)
		{
			LOGGER.info("Existing configuration is up to date. No upgrade required.");
			return true;
		}
		// Upgrades are not possible; configuration file contains higher version
		// configuration. Stop.
		else if (configurationVersion > ConfigurationManager.CURRENT_CONFIG_VERSION_NUMBER)
		{
			LOGGER.error("Existing configuration file \"" + configurationFile.getAbsolutePath()
				+ "\" contains newer configuration than expected. Existing configuration version: "
				+ configurationVersion + ", Expected version: " + ConfigurationManager.CURRENT_CONFIG_VERSION_NUMBER);
			return false;
		}
		// Otherwise an upgrade is required.
		else
		{
			// Any version below 3.0 gets this far, but only versions with a registered upgrader
			// (0.0, 1.0, 2.0) can succeed. For example, 1.5 fails in upgradeConfiguration.
			LOGGER.info("Existing configuration is out of date. Upgrading from version " + configurationVersion
				+ " to version " + ConfigurationManager.CURRENT_CONFIG_VERSION_NUMBER);
		}

		final UpgradeEnvironment environment = new UpgradeEnvironment(configurationDirectory, configurationFile, config,
			configurationVersion, ConfigurationManager.CURRENT_CONFIG_VERSION_NUMBER);

		// On failure nothing is written: no backup, no DTD, no save and no upgradeComplete calls.
		if (!upgradeConfiguration(environment))
		{
			return false;
		}
		final XMLConfiguration configuration = environment.getConfiguration();

		// Update the ConfigurationVersion key and save the configuration file
		// before notifying that the upgrades are complete.
		configuration.setProperty(ConfigurationManager.CONFIG_VERSION_NUMBER_KEY, ConfigurationManager.CURRENT_CONFIG_VERSION_NUMBER);
		// The backup copies the file still on disk, so it must run before saveToFile overwrites
		// it. A copy failure is only logged and the upgrade goes on.
		backupOriginalFile(configurationDirectory, configurationFile, configurationVersion);

		// An upgrade is being done. Ensure that the DTD file is correct to the
		// latest version.
		if (!configurationManager.writeConfigurationDTD(true))
		{
			return false;
		}

		// Save the newly upgraded configuration.
		if (!configurationManager.saveToFile(configurationFile, configuration))
		{
			return false;
		}

		// The upgrade process was successful. Notify all the used upgraders.
		final List<ConfigurationUpgraderIfc> usedUpgraders = environment.getExecutedUpgradersList();
		for (int index = 0; index < usedUpgraders.size(); index++)
		{
			// This runs in execution order and only after the save. That is why DMZ20Upgrader
			// deletes its flag file only once the upgraded configuration is on disk.
			usedUpgraders.get(index).upgradeComplete(environment);
		}

		return true;
	}

	/**
	 * Adds an upgrader to the upgrader map.
	 * 
	 * @param upgrader The ConfigurationUpgraderIfc to add.
	 */
	private void addUpgrader(ConfigurationUpgraderIfc upgrader)
	{
		// Index the upgrader by the version it upgrades from.
		Double upgradesFrom = Double.valueOf(upgrader.getUpgradesFrom());
		// Keys compare with Double.equals, so versions must match exactly.
		if (upgraderMap.containsKey(upgradesFrom))
		{
			throw new IllegalStateException("Encountered upgrader with duplicate upgrade from value " + upgradesFrom);
		}
		upgraderMap.put(upgradesFrom, upgrader);
	}

	/**
	 * Get the ConfigurationUpgraderIfc for a given upgrades from version.
	 * 
	 * @param version the DMZ Gateway/DMZ configuration version that is being upgraded
	 *            from.
	 * @return The identified configuration upgrader or <code>null</code> if it
	 *         cannot be found for the given version.
	 */
	private ConfigurationUpgraderIfc getUpgrader(final double version)
	{
		// Returns null for any version with no registered upgrader.
		return upgraderMap.get(Double.valueOf(version));
	}

	/**
	 * Upgrades the DMZ Gateway/DMZ configuration to the latest known version.
	 * 
	 * @param environment The UpgradeEnvironment for this upgrade operation.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private boolean upgradeConfiguration(final UpgradeEnvironment environment)
	{
		final List<ConfigurationUpgraderIfc> usedUpgraders = environment.getExecutedUpgradersList();

		// Starting from the intermediate version through the ending version,
		// call the applicable upgraders using the applicable upgraded versions
		// and the UpgradeEnvironment.
		while (environment.getIntermediateVersion() < environment.getEndingVersion())
		{
			// Each upgrader's upgrades-to value must exceed its from-version and be the next
			// registered from-version or the ending version. From 0.0 the run is DMZ20Upgrader,
			// then NullUpgrader, then DMZIPv6Upgrader.
			final ConfigurationUpgraderIfc upgrader = getUpgrader(environment.getIntermediateVersion());
			if (upgrader == null)
			{
				LOGGER.error("Failed to locate ConfigurationUpgraderIfc capable of upgrading from version "
					+ environment.getIntermediateVersion());
				return false;
			}

			// Upgrade the working configuration with the upgrader.
			if (!upgrader.upgradeConfiguration(environment))
			{
				LOGGER.error("Failed to upgrade configuration from version " + upgrader.getUpgradesFrom() + " to version "
					+ upgrader.getUpgradesTo());
				return false;
			}
			// An upgrader is recorded only after it succeeds, so upgradeComplete is never called
			// on a failed one.
			usedUpgraders.add(upgrader);
			environment.setIntermediateVersion(upgrader.getUpgradesTo());
		}

		return true;
	}

	/**
	 * Method for creating a backup of the configuration file it is about to be
	 * upgraded. The resulting backup is named by appending the version onto the
	 * name of the configuration file.
	 * 
	 * @param configurationDirectory The directory to save the backup file.
	 * @param configurationFile The File of the original configuration file.
	 * @param version The double representing the current version.
	 */
	private void backupOriginalFile(final File configurationDirectory, final File configurationFile,
		final double version)
	{
		final String configurationFileName = configurationFile.getName();
		// For example, config.xml at version 2.0 gives config_2.0.bak. A name without a dot is
		// kept whole, so dmz gives dmz_2.0.bak.
		final int dotIndex = configurationFileName.lastIndexOf('.');
		final StringBuilder builder = new StringBuilder();
		if (dotIndex >= 0)
		{
			builder.append(configurationFileName.substring(0, dotIndex));
		}
		else
		{
			builder.append(configurationFileName);
		}
		builder.append("_").append(version).append(".bak");
		final File backupFile = new File(configurationDirectory, builder.toString());
		// An existing backup for the same version is kept, not overwritten.
		if (!backupFile.exists())
		{
			LOGGER.info("Creating backup copy of configuration prior to upgrade as \""
				+ backupFile.getAbsolutePath() + "\"");
			try
			{
				FileUtils.copyFile(configurationFile, backupFile);
			}
			catch (IOException ioe)
			{
				LOGGER.error("Failed to copy \"" + configurationFile.getAbsolutePath() + "\" to \""
					+ backupFile.getAbsolutePath() + "\"", ioe);
			}
		}
	}

}
