/*
 * Immutable record of one service state transition, handed to ServiceStateChangeListeners. The
 * constructor stores both states as given with no checks, so callers must not assume they differ
 * or are non-null.
 */
package com.seltavio.dmzgateway.server.service;

/**
 * Details of a change in the state of the service, sent to {@link ServiceStateChangeListener}s.
 */
public class ServiceStateChangeEvent
{
	private final ServiceStateEnum oldState;

	private final ServiceStateEnum newState;

	/**
	 * @param pOldState The state before the change.
	 * @param pNewState The state after the change.
	 */
	public ServiceStateChangeEvent(ServiceStateEnum pOldState, ServiceStateEnum pNewState)
	{
		oldState = pOldState;
		newState = pNewState;
	}

	public ServiceStateEnum getOldState()
	{
		return oldState;
	}

	public ServiceStateEnum getNewState()
	{
		return newState;
	}
}
