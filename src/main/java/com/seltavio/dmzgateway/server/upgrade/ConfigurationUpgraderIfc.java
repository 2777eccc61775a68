package com.seltavio.dmzgateway.server.upgrade;

/**
 * Platform interface definition for configuration upgrader instances. Upgraders
 * can identify the version they upgrade to and from in order to easily chain
 * them together.
 */
public interface ConfigurationUpgraderIfc
{

	/**
	 * @return The DMZ Gateway/DMZ configuration version upgraded from by this
	 *         instance.
	 */
	double getUpgradesFrom();

	/**
	 * @return The DMZ Gateway/DMZ configuration version upgraded to by this
	 *         instance.
	 */
	double getUpgradesTo();

	/**
	 * Method called upon identification of an available version upgrade.
	 * 
	 * @param environment The run environment for UpgradeManager.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	boolean upgradeConfiguration(UpgradeEnvironment environment);

	/**
	 * Method called after all configuration upgrades have been completed and
	 * the resulting configuration has been written to the configuration file.
	 * 
	 * @param environment The run environment for UpgradeManager.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	boolean upgradeComplete(UpgradeEnvironment environment);

}
