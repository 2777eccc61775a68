/*
 * Implements every ProfileChangeListener callback as an empty method, so a subclass overrides only
 * the events it needs. An instance registered without overrides receives every event and ignores
 * it.
 */
package com.seltavio.dmzgateway.common.profile;

/**
 * @see com.seltavio.dmzgateway.common.profile.ProfileChangeListener
 */
public class ProfileChangeListenerAdapter implements ProfileChangeListener {
    public void profileAdded(Profile newObj) {}
    public void profileDeleted(Profile oldProfile) {}
    public void pncAddressChanged(Profile oldProf, Profile newProf) {}
    public void clientIPAddressChanged(Profile oldProf, Profile newProf) {}
    public void profileNameChanged(Profile oldProf, Profile newProf) {}
    public void profileKeepAlivePeriodChanged(Profile oldProf, Profile newProf) {}
    public void profileAccessPolicyChanged(Profile oldProf, Profile newProf) {}
}
