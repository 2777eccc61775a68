package com.seltavio.common.progress;

/**
 * Interface for progress meters. Used to show user feedback for progress of the current transfer:
 * 
 *  ____________________________________________
 * |                                            |
 * |            File1.abc                       |  
 * |            . . .                           |
 * |    [############## ]                       |
 * |            File2.abc                       |
 * |    [######        ]]                        |
 * |                                           |
 * |           TOTAL DIALOG PROGRESS           |
 * |       [##################         ]      |
 * |                                           |
 * |  <cancel>  <pause> <resume>   <background>|
 * '--------------------------------------------'
 * 
 */
public interface IProgressMeter
{

	/**
	 * @return int The currentProgress of the progress dialog. This refers only to the 
	 * currently-initialized subsection.
	 */
	int getCurrentProgress();

	/**
	 * @return int The minimumProgress of the progress dialog. This refers only to the 
	 * currently-initialized subsection.
	 */
	int getMinimumProgress();

	/**
	 * @return int The maximumProgress of the progress dialog. This refers only to the 
	 * currently-initialized subsection.
	 */
	int getMaximumProgress();

	/**
	 * @return ProgressState The current progressState of the progress dialog as specified by the 
	 * {@link ProgressState} type.
	 */
	public ProgressState getProgressState();

	/**
	 * Set the currentProgress of the progress dialog. This refers only to the currently-initialized
	 * subsection.
	 * 
	 * @param value integer currentProgress value
	 */
	public void setCurrentProgress(int value);

	/**
	 * Set the minimumProgress of the progress dialog. This refers only to the currently-initialized
	 * subsection.
	 * 
	 * @param value integer minimumProgress value
	 */
	void setMinimumProgress(int value);

	/**
	 * Set the maximumProgress of the progress dialog. This refers only to the currently-initialized
	 * subsection.
	 * 
	 * @param value integer maximumProgress value
	 */
	void setMaximumProgress(int value);

	/**
	 * Set the current progress message in whichever child subsection is active. If there is 
	 * a global progress bar as well as a subsection progress bar, this message will set for
	 * the subsection progress bar. If there is only one active progress bar, this is where the 
	 * message will be set.
	 * 
	 * @param message String text to display in the progress dialog
	 */
	void setMessage(String message);

	/**
	 * Set the current progressState of the progress dialog as specified by the 
	 * {@link ProgressState} type.
	 * 
	 * @param progressState The ProgressState value ( ACTIVE | PAUSED | COMPLETE | CANCELED )
	 */
	void setProgressState(ProgressState progressState);

	/* High-level methods that an progress meter instance must implement */

	/**
	 * Close the progress meter dialog.
	 */
	void finish();

	/**
	 * Increment the current progress meter by one unit.
	 */
	void increment();

	/**
	 * Initialize the progress meter with an minimumProgress and maximumProgress.
	 * 
	 * @param minimumProgress integer minimum value
	 * @param maximumProgress integer maximum value
	 */
	void initialize(int minimumProgress, int maximumProgress);

	/**
	 * Initialize the next subsection of the progress dialog with a specified portion of the
	 * global progress dialog.
	 * 
	 * @param percentageOfWhole double value which represents the percentage of the whole that 
	 * this new subsection will occupy in the global progress meter.
	 * @param message String message to update the global progress meter message label, if it is
	 * active.
	 */
	void initializeNextSubsection(double percentageOfWhole, String message);

}
