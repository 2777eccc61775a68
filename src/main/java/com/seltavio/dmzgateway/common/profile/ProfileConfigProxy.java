/*
 * Acts as an editable copy of a real ProfileConfig. The constructor copies the real values into
 * the inherited fields and wraps the real access policy in a NetworkAccessPolicyProxy. The
 * overridden setters store a value only when it differs from the current one and then call the
 * notifier. getChangeFlags compares the copy with the real config to report which fields differ.
 * commitChanges writes the copy into the real config, and undoChanges reloads the copy from it.
 */
package com.seltavio.dmzgateway.common.profile;

import com.seltavio.common.net.NetworkAccessPolicy;

import java.util.EnumSet;

public class ProfileConfigProxy extends ProfileConfig {
	private final ProfileConfig realProfileConfig;
	/**
	 * Rebuilt on every getChangeFlags call, and that call returns this same instance, so a
	 * caller's set is cleared and refilled by the next call.
	 */
	private final EnumSet<ProfileChangeType> changeFlags = EnumSet.noneOf(ProfileChangeType.class);
	private final NetworkAccessPolicyProxy accessPolicyProxy;
	private final ProxyChangeNotifier changeNotifier;

	/**
	 * Uses the super setters so no notification fires while the copy is built. The specified flag
	 * is copied after the period because super.setPNCKeepalivePeriod sets it to true.
	 */
	public ProfileConfigProxy(final ProfileConfig realProfileConfig, final ProxyChangeNotifier changeNotifier) {
		this.realProfileConfig = realProfileConfig;
		this.changeNotifier = changeNotifier;
		super.setProfileName(realProfileConfig.getProfileName());
		super.setPNCIPAddress(realProfileConfig.getPNCIPAddress());
		super.setPNCPort(realProfileConfig.getPNCPort());
		super.setClientIPAddress(realProfileConfig.getClientIPAddress());
		super.setPNCKeepalivePeriod(realProfileConfig.getPNCKeepalivePeriod());
		super.setPNCKeepalivePeriodSpecified(realProfileConfig.isPNCKeepalivePeriodSpecified());
		// The proxy over the real policy becomes this config's policy, and commitChanges,
		// undoChanges and getChangeFlags act on it.
		this.accessPolicyProxy = new NetworkAccessPolicyProxy(realProfileConfig.getPNCAccessPolicy(), changeNotifier);
		super.setPNCAccessPolicy(accessPolicyProxy);
	}

	/**
	 * Goes through the overridden setters, so each differing field emits a notification. A
	 * differing period sets the specified flag to true, and the next line then brings it back to
	 * the source's value. A null string from the source throws NullPointerException in the
	 * comparisons.
	 */
	public void assignFrom(ProfileConfig sourceConfig) {
		setProfileName(sourceConfig.getProfileName()); 
		setPNCIPAddress(sourceConfig.getPNCIPAddress());
		setPNCPort(sourceConfig.getPNCPort());
		setClientIPAddress(sourceConfig.getClientIPAddress());
		setPNCKeepalivePeriod(sourceConfig.getPNCKeepalivePeriod());
		setPNCKeepalivePeriodSpecified(sourceConfig.isPNCKeepalivePeriodSpecified()); 
		accessPolicyProxy.assignFrom(sourceConfig.getPNCAccessPolicy());
	}

	@Override
	public void setProfileName(String profileName) {
		// A null name throws NullPointerException. An unchanged value emits nothing.
		if (!profileName.equals(getProfileName())) {
			super.setProfileName(profileName);
			changeNotifier.emitChangeNotification();
		}
	}

	@Override
	public void setPNCIPAddress(String pncIPAddress) {
		if (!pncIPAddress.equals(getPNCIPAddress())) {
			super.setPNCIPAddress(pncIPAddress);
			changeNotifier.emitChangeNotification();
		}
	}

	@Override
	public void setPNCPort(int pncPort) {
		if (pncPort != getPNCPort()) {
			super.setPNCPort(pncPort);
			changeNotifier.emitChangeNotification();
		}
	}

	@Override
	public void setClientIPAddress(String clientIPAddress) {
		if (!clientIPAddress.equals(getClientIPAddress())) {
			super.setClientIPAddress(clientIPAddress);
			changeNotifier.emitChangeNotification();
		}
	}

	@Override
	public void setPNCKeepalivePeriod(long pncKeepalivePeriod) {
		// A differing period also sets the specified flag to true through the parent setter, and
		// only one notification is emitted for both.
		if (pncKeepalivePeriod != getPNCKeepalivePeriod()) {
			super.setPNCKeepalivePeriod(pncKeepalivePeriod);
			changeNotifier.emitChangeNotification();
		}
	}

	@Override
	public void setPNCKeepalivePeriodSpecified(boolean pncKeepalivePeriodSpecified) {
		if (pncKeepalivePeriodSpecified != isPNCKeepalivePeriodSpecified()) {
			super.setPNCKeepalivePeriodSpecified(pncKeepalivePeriodSpecified);
			changeNotifier.emitChangeNotification();
		}
	}

	@Override
	public void setPNCAccessPolicy(NetworkAccessPolicy pncAccessPolicy) {
		// A policy stored here is compared with NetworkAccessPolicy.equals. commitChanges,
		// undoChanges and getChangeFlags still act on accessPolicyProxy, not on the object stored
		// here.
		if (!pncAccessPolicy.equals(getPNCAccessPolicy())) {
			super.setPNCAccessPolicy(pncAccessPolicy);
			changeNotifier.emitChangeNotification();
		}
	}

	protected void markChanged(ProfileChangeType changedType) {
		changeFlags.add(changedType);
	}

	/**
	 * The real config's setters do the writing. setPNCKeepalivePeriodSpecified must follow
	 * setPNCKeepalivePeriod, because the latter sets the specified flag to true.
	 */
	public void commitChanges() {
		realProfileConfig.setPNCPort(getPNCPort());
		realProfileConfig.setProfileName(getProfileName());
		realProfileConfig.setPNCIPAddress(getPNCIPAddress());
		realProfileConfig.setClientIPAddress(getClientIPAddress());
		realProfileConfig.setPNCKeepalivePeriod(getPNCKeepalivePeriod());
		realProfileConfig.setPNCKeepalivePeriodSpecified(isPNCKeepalivePeriodSpecified());
		accessPolicyProxy.commitChanges();
	}

	/**
	 * Uses the super setters, so undoing emits no notifications. The flag is restored after the
	 * period for the same reason as in the constructor.
	 */
	public void undoChanges() {
		super.setProfileName(realProfileConfig.getProfileName());
		super.setPNCIPAddress(realProfileConfig.getPNCIPAddress());
		super.setPNCPort(realProfileConfig.getPNCPort());
		super.setClientIPAddress(realProfileConfig.getClientIPAddress());
		super.setPNCKeepalivePeriod(realProfileConfig.getPNCKeepalivePeriod());
		super.setPNCKeepalivePeriodSpecified(realProfileConfig.isPNCKeepalivePeriodSpecified());
		accessPolicyProxy.undoChanges();
	}

	/**
	 * Recomputes the flags by comparing each field with the real config, so a value changed and
	 * then set back reports nothing. For example, changing the port from 44500 to 44501 gives
	 * {PncPort}, and setting it back to 44500 gives an empty set.
	 */
	public EnumSet<ProfileChangeType> getChangeFlags() {
		changeFlags.clear();

		if (!getProfileName().equals(realProfileConfig.getProfileName())) {
			markChanged(ProfileChangeType.Name);
		}

		if (!getPNCIPAddress().equals(realProfileConfig.getPNCIPAddress())) {
			markChanged(ProfileChangeType.PncIPAddress);
		}

		if (getPNCPort() != realProfileConfig.getPNCPort()) {
			markChanged(ProfileChangeType.PncPort);
		}

		if (!getClientIPAddress().equals(realProfileConfig.getClientIPAddress())) {
			markChanged(ProfileChangeType.ClientIPAddress);
		}

		if (getPNCKeepalivePeriod() != realProfileConfig.getPNCKeepalivePeriod()) {
			markChanged(ProfileChangeType.PNCKeepAlivePeriod);
		}

		if (isPNCKeepalivePeriodSpecified() != realProfileConfig.isPNCKeepalivePeriodSpecified()) {
			markChanged(ProfileChangeType.PNCKeepAlivePeriodSpecified);
		}

		// Policy differences are judged by the policy proxy rather than by comparing fields here.
		if (accessPolicyProxy.isModified()) {
			markChanged(ProfileChangeType.AccessPolicy);
		}

		return changeFlags;
	}

	public ProfileConfig getProfileConfig() {
		return realProfileConfig;
	}

	/**
	 * Name-only equality from ProfileConfig applies, so a proxy equals its real config, in both
	 * directions, whenever their names match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
