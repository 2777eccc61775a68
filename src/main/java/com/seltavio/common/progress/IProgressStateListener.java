package com.seltavio.common.progress;

/**
 * Interface for classes interested in receiving {@link ProgressState} change
 * events for this dialog.
 * 
 */
public interface IProgressStateListener
{
	/**
	 * Implement this method to receive notification when a change in 
	 * {@link ProgressState} is received by the dialog.
	 * 
	 * @param event The {@link ProgressStateChangeEvent} that occurred
	 */
	void progressStateChanged(ProgressStateChangeEvent event);
}
