/*
 * Wraps a real Profile so that edits go to a ProfileConfigProxy instead of the real profile's
 * config. Change flags, the modified checks, commit and undo all delegate to that config proxy.
 */
package com.seltavio.dmzgateway.common.profile;

import java.util.EnumSet;

public class ProfileProxy extends Profile {
	private final Profile realProfile;
	private ProfileConfigProxy profileConfigProxy;
	private final ProxyChangeNotifier changeNotifier;

	public ProfileProxy(Profile realProfile, ProxyChangeNotifier changeNotifier) {
		this.realProfile = realProfile;
		this.changeNotifier = changeNotifier;
		// setProfileConfig is final, so the constructor always runs this version.
		setProfileConfig(realProfile.getProfileConfig());
	}


	public Profile getProfile() {
		return realProfile;
	}

	@Override
	public final void setProfileConfig(ProfileConfig profileConfig) {
		this.profileConfigProxy = new ProfileConfigProxy(profileConfig, changeNotifier);
		super.setProfileConfig(profileConfigProxy);
	}

	public void assignFrom(Profile sourceProfile) {
		profileConfigProxy.assignFrom(sourceProfile.getProfileConfig());
	}

	public EnumSet<ProfileChangeType> getChangeFlags() {
		return profileConfigProxy.getChangeFlags();
	}

	/**
	 * Recomputes the flags on every call through getChangeFlags.
	 */
	public boolean isModified() {
		return !getChangeFlags().isEmpty();
	}

	public boolean hasChanged(ProfileChangeType changeType) {
		return getChangeFlags().contains(changeType);
	}

	public void commitChanges() {
		profileConfigProxy.commitChanges();
	}

	public void undoChanges() {
		profileConfigProxy.undoChanges();
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
