package com.seltavio.dmzgateway.server.upgrade;

/**
 * <code>NullUpgrader</code> provides an upgrader instance whose primary purpose
 * is to be mapped to a version.
 */
public class NullUpgrader implements ConfigurationUpgraderIfc
{

	/** The version this upgrader instance upgrades from. */
	private final double upgradesFrom;

	/** The version this upgrader instance upgrades to. */
	private final double upgradesTo;

	/**
	 * Create a new <code>NullUpgrader</code> instance identified the upgrade
	 * from and upgrade to versions.
	 * 
	 * @param upgradesFrom The upgrade from version identified this upgrader
	 *            instance.
	 * @param upgradesTo The upgrade to version identified this upgrader
	 *            instance.
	 */
	public NullUpgrader(final double upgradesFrom, final double upgradesTo)
	{
		this.upgradesFrom = upgradesFrom;
		this.upgradesTo = upgradesTo;
	}

	@Override
	public double getUpgradesFrom()
	{
		return upgradesFrom;
	}

	@Override
	public double getUpgradesTo()
	{
		return upgradesTo;
	}

	@Override
	public boolean upgradeConfiguration(final UpgradeEnvironment environment)
	{
		// This does nothing. It exists so that a version step with no format change (1.0 to 2.0)
		// still has a map entry and the chain can continue.
		return true;
	}

	@Override
	public boolean upgradeComplete(final UpgradeEnvironment environment)
	{
		return true;
	}

}
