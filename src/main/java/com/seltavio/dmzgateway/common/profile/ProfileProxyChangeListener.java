/*
 * Callbacks that take a ProfileProxy: one reports a change, and one returns a boolean for a commit
 * request.
 */
package com.seltavio.dmzgateway.common.profile;

public interface ProfileProxyChangeListener {
	public void proxyChanged(ProfileProxy profileConfigProxy);

	public boolean comitProxyChangesRequested(ProfileProxy profileConfigProxy);

}
