package com.seltavio.dmzgateway.admin;

/**
 * Interface exposed by panels to allow control of the operation of the auto-update
 */
public interface StatisticsUpdater {
	
	/**
	 * Fetch the interval between ticks of the auto-updater.  
	 * @return The interval between ticks of the auto-updater.
	 */
	public int getAutoUpdateInterval();
	
	/**
	 * Set the interval between ticks of the auto-updater.
	 * @param interval The interval between ticks of the auto-updater.
	 */
	public void setAutoUpdateInterval(int interval);
	
	/**
	 * Enable/disable the auto-update timer 
	 * @param enable Indicates whether to enable or disable the auto-update timer. 
	 */
	public void enableAutoUpdate(boolean enable);
	
	/**
	 * Indicate whether the auto-update is currently enabled.
	 * @return True if the auto-update timer is currently enabled, false otherwise
	 */
	public boolean isAutoUpdateEnabled();
	
	/**
	 * Add a change listener for when the auto-update status changes.
	 * @param listener The listener to add
	 */
	public void addUpdateIntervalChangeListener(AutoUpdateStatusChangeListener listener);
	
	/**
	 * Remove a change listener for when the auto-update status changes
	 * @param listener The listener to remove
	 */
	public void removeUpdateIntervalChangeListener(AutoUpdateStatusChangeListener listener);
	
	/**
	 * Update the statistics now, regardless of whether auto-update is enabled.
	 */
	public void updateNow();
	
	/**
	 * Listener interface to listen/respond to when the auto-update status changes.
	 */
	public interface AutoUpdateStatusChangeListener {
		
		/**
		 * Implementors use this method to respond to interval changes.  
		 * @param newInterval The new interval
		 */
		public void autoUpdateIntervalChanged(int newInterval);
		
		/**
		 * Implementors use this method to respond to enable/disable events.
		 * @param autoUpdateEnabled Indicates whether or not the timer is now
		 * enabled.
		 */
		public void autoUpdateEnabledStatusChanged(boolean autoUpdateEnabled);
		
	}  // AutoUpdateStatusChangeListener
	
}
