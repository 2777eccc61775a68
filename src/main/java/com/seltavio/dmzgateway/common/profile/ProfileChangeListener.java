/*
 * Callbacks for profile additions, deletions and per-field changes; each change callback receives
 * the profile before and after the change.
 */
package com.seltavio.dmzgateway.common.profile;

public interface ProfileChangeListener {
    void profileAdded(Profile newObj);
    void profileDeleted(Profile oldObj);
    void pncAddressChanged(Profile oldObj, Profile newObj);
    void clientIPAddressChanged(Profile oldObj, Profile newObj);
    void profileNameChanged(Profile oldObj, Profile newObj);
    void profileKeepAlivePeriodChanged(Profile oldObj, Profile newObj);
    void profileAccessPolicyChanged(Profile oldObj, Profile newObj);
}
