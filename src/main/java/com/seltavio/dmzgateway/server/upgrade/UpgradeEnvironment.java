package com.seltavio.dmzgateway.server.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * <code>UpgradeEnvironment</code> is the run environment bean for
 * ConfigurationUpgraderIfc operations.
 */
public class UpgradeEnvironment
{

	/** The configuration directory where the configuration files are located. */
	private final File configurationDirectory;

	/** The configuration file UpgradeManager is operating on. */
	private final File configurationFile;

	/**
	 * The configuration instance UpgradeManager is operating on as the state
	 * transitions to later versions.
	 */
	private XMLConfiguration configuration;

	/**
	 * The DMZ Gateway/DMZ configuration version UpgradeManager starts with.
	 */
	private final double startingVersion;

	/**
	 * The DMZ Gateway/DMZ configuration version UpgradeManager is maintaining as
	 * the version for the current state of the configuration instance.
	 */
	private double intermediateVersion;

	/** The DMZ Gateway/DMZ configuration version UpgradeManager ends with. */
	private final double endingVersion;

	/**
	 * The List of ConfigurationUpgraderIfc instances that were executed during
	 * UpgradeManager's upgrade operation.
	 */
	private final List<ConfigurationUpgraderIfc> executedUpgradersList;

	/**
	 * Create a new <code>UpgradeEnvironment</code> instance.
	 * 
	 * @param configurationDirectory The configuration directory for the
	 *            environment.
	 * @param configurationFile The configuration file for the environment.
	 * @param configuration The configuration instance the environment is
	 *            operating on.
	 * @param startingVersion The starting DMZ Gateway/DMZ configuration version
	 *            identified by the configuration instance.
	 * @param endingVersion The ending DMZ Gateway/DMZ configuration version this
	 *            environment is upgrading to.
	 */
	public UpgradeEnvironment(final File configurationDirectory, final File configurationFile,
		final XMLConfiguration configuration, final double startingVersion, final double endingVersion)
	{
		this.configurationDirectory = configurationDirectory;
		this.configurationFile = configurationFile;
		this.configuration = configuration;
		// UpgradeManager fills this through the getter in execution order, and upgradeComplete is
		// called in that same order.
		this.executedUpgradersList = new ArrayList<ConfigurationUpgraderIfc>();
		this.startingVersion = startingVersion;
		// Starts at the starting version and moves to each upgrader's upgrades-to version after
		// that upgrader succeeds.
		this.intermediateVersion = startingVersion;
		this.endingVersion = endingVersion;
	}

	public File getConfigurationDirectory()
	{
		return configurationDirectory;
	}

	public File getConfigurationFile()
	{
		return configurationFile;
	}

	public XMLConfiguration getConfiguration()
	{
		return configuration;
	}

	public List<ConfigurationUpgraderIfc> getExecutedUpgradersList()
	{
		// Returns the live list, not a copy; UpgradeManager adds to it directly.
		return executedUpgradersList;
	}

	public double getStartingVersion()
	{
		return startingVersion;
	}

	public double getIntermediateVersion()
	{
		return intermediateVersion;
	}

	public double getEndingVersion()
	{
		return endingVersion;
	}

	public void setIntermediateVersion(final double version)
	{
		this.intermediateVersion = version;
	}

	public void setConfiguration(final XMLConfiguration xmlConfig)
	{
		// An upgrader may replace the whole configuration (DMZ20Upgrader does). Later upgraders
		// and the final save use the instance set here.
		this.configuration = xmlConfig;
	}

}
