package com.seltavio.dmzgateway.common.profile;

// Simple helper interface to allow setters to send proxy change notifications (not event listeners);
public interface ProxyChangeNotifier {
	/**
	 * Called only when a proxy setter actually changes a value. Setting an equal value sends
	 * nothing.
	 */
	public void emitChangeNotification();
}
