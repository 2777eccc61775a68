package com.seltavio.dmzgateway.server.upgrade;

import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>DMZIPv6Upgrader</code> implements the configuration upgrader driver for
 * the DMZ Gateway 2.0 configuration to the IPv6 capable DMZ configuration.
 */
public class DMZIPv6Upgrader implements ConfigurationUpgraderIfc
{

	/** Logging for DMZIPv6Upgrader. */
	private static final Logger LOGGER = LoggerFactory.getLogger(DMZIPv6Upgrader.class);

	@Override
	public double getUpgradesFrom()
	{
		return 2.0;
	}

	@Override
	public double getUpgradesTo()
	{
		return 3.0;
	}

	/**
	 * Method called upon identification of an available version upgrade.
	 * 
	 * @param environment The run environment for UpgradeManager.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	@Override
	public boolean upgradeConfiguration(final UpgradeEnvironment environment)
	{
		// Profiles are edited in place. The configurationsAt results are views onto
		// xmlConfiguration's nodes, so setProperty below changes the configuration that gets
		// saved.
		final XMLConfiguration xmlConfiguration = environment.getConfiguration();
		final List<?> profileList = xmlConfiguration.configurationsAt("Profiles.Profile");
		// Having no profiles is not an error; the upgrade still returns true.
		if (profileList.size() <= 0)
		{
			LOGGER.debug("Failed to locate any profiles in server configuration file.");
		}

		// Iterate over the profiles in the configuration file checking and
		// updating their ServerIP and ClientIP values as necessary.
		for (int index = 0; index < profileList.size(); index++)
		{
			final Object configurationObj = profileList.get(index);
			// Unexpected entries are logged and skipped rather than failing the upgrade.
			if (!(configurationObj instanceof HierarchicalConfiguration))
			{
				LOGGER.error("Encountered unexpected object type in XMLConfiguration: " + configurationObj);
				continue;
			}

			final HierarchicalConfiguration configuration = (HierarchicalConfiguration) configurationObj;
			// Only the exact value All is rewritten; specific addresses are kept unchanged.
			if (configuration.getString("ServerIP").equals("All"))
			{
				final String value = "AllIPv4";
				configuration.setProperty("ServerIP", value);
				LOGGER.debug("Changed \"" + "ServerIP" + "\" from " + "All" + " to \"" + value + "\"");
			}
			if (configuration.getString("ClientIP").equals("All"))
			{
				final String value = "AllIPv4";
				configuration.setProperty("ClientIP", value);
				LOGGER.debug("Changed \"" + "ClientIP" + "\" from " + "All" + " to \"" + value + "\"");
			}
		}

		return true;
	}

	@Override
	public boolean upgradeComplete(final UpgradeEnvironment environment)
	{
		return true;
	}

}
