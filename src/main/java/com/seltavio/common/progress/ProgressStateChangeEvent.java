/*
 * Immutable record of one ProgressState transition, passed to listeners. The constructor stores
 * both states as given without checks, so either may be null and the two may be equal.
 */
package com.seltavio.common.progress;

/**
 * Details of a change in {@link ProgressState}, sent to {@link IProgressStateListener}s.
 * 
 */
public class ProgressStateChangeEvent
{
	/**
	 * Set once in the constructor; the event exposes no way to change it.
	 */
	private final ProgressState previousState;

	private final ProgressState currentState;

	/**
	 * @param previous The state before the change.
	 * @param current The state after the change.
	 */
	public ProgressStateChangeEvent(ProgressState previous, ProgressState current)
	{
		this.previousState = previous;
		this.currentState = current;
	}

	public ProgressState getPreviousState()
	{
		return previousState;
	}

	public ProgressState getCurrentState()
	{
		return currentState;
	}
}
