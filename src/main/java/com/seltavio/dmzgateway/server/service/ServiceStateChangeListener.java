package com.seltavio.dmzgateway.server.service;

/**
 * Interface which classes can implement in order to receive notifications of service state changes.
 */
public interface ServiceStateChangeListener
{
	/**
	 * Callback method invoked when the state of the service changes.
	 *
	 * @param event Details of the event.
	 */
	public void serviceStateChanged(ServiceStateChangeEvent event);
}
