package com.seltavio.common.progress;

/**
 * Different states for a progress meter:
 * 
 * ACTIVE  --> This is the normal state, indicating that progress is being reported
 * to the progress meter.
 * 
 * PAUSED  --> Progress meter is in pause state.
 * 
 * CANCELED  --> The operation has been canceled.
 * 
 * COMPLETE  --> The operation was successful.
 * 
 */
public enum ProgressState 
{
	/**
	 * The progress is active
	 */
	ACTIVE, 
	/**
	 * The progress is paused.
	 */
	PAUSED, 
	/**
	 * The operation was canceled.
	 */
	CANCELED, 
	/**
	 * The operation has completed.
	 */
	COMPLETE 
}
