/*
 * Implements the progress meter without any display. It only stores current, minimum and maximum
 * progress and a state, so code that reports progress can run unchanged when no dialog is wanted.
 * Messages and subsection calls are ignored, and finish only marks the state COMPLETE.
 */
package com.seltavio.common.progress;

public class NoOpProgressMeter implements IProgressMeter
{
	private int currentProgress = 0;
	private int minimumProgress = 0;
	private int maximumProgress = 0;
	/**
	 * Starts as ACTIVE; state changes here notify no listener.
	 */
	private ProgressState progressState = ProgressState.ACTIVE;

	
	@Override
	public int getCurrentProgress()
	{
		return currentProgress;
	}

	@Override
	public int getMaximumProgress()
	{	
		return maximumProgress;
	}

	@Override
	public int getMinimumProgress()
	{
		return minimumProgress;
	}

	@Override
	public ProgressState getProgressState()
	{
		return progressState;
	}

	@Override
	public void setCurrentProgress(int currentProgress)
	{
		this.currentProgress = currentProgress;
	}

	@Override
	public void setMaximumProgress(int maximumProgress)
	{
		this.maximumProgress = maximumProgress;
	}

	@Override
	public void setMessage(String message)
	{
	}

	@Override
	public void setMinimumProgress(int minimumProgress)
	{
		this.minimumProgress = minimumProgress;
	}

	@Override
	public void setProgressState(ProgressState progressState)
	{
		this.progressState = progressState;
	}

	@Override
	public void finish()
	{
		progressState = ProgressState.COMPLETE;
	}

	/**
	 * Not capped by the maximum: with maximum 10 and current 10, one call gives 11.
	 */
	@Override
	public void increment()
	{
		// Increment the current progress
		currentProgress++;
	}

	/**
	 * Leaves the current progress as it was; it is not reset to the new minimum.
	 */
	@Override
	public void initialize(int minimumProgress, int maximumProgress)
	{
		// Set the minimum and maximum ranges for the current section.
		this.minimumProgress = minimumProgress;
		this.maximumProgress = maximumProgress;
	}

	/**
	 * Does nothing, so unlike the dialog it keeps the earlier range instead of resetting it to
	 * 0..100.
	 */
	@Override
	public void initializeNextSubsection(double percentageOfWhole, String message)
	{
	}

}
