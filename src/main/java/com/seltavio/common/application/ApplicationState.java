package com.seltavio.common.application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles state changes.
 */
public class ApplicationState {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationState.class);

  private ApplicationStateEnum state;

  /**
   * Creates a new instance.
   */
  public ApplicationState() {
    state = ApplicationStateEnum.UNINITIALIZED;
  } // ApplicationState(...)

  /**
   * Retrieves the current state.
   *
   * @return Current state.
   */
  public ApplicationStateEnum getState()  {
    ApplicationStateEnum state;

    // Reads under the same lock that setState takes, so callers see the latest state.
    synchronized (this) {
      state = this.state;
    }

    return state;
  } // getState()

  /**
   * Sets the current state and notifies any threads waiting on this object
   * controller using sync(this).
   * 
   * @param state New state.
   */
  public void setState(final ApplicationStateEnum state) {
    synchronized (this) {
      // The new state must not be null, because calling toString on it throws NullPointerException
      // before the assignment happens.
      LOGGER.debug("Application state change: " + this.state.toString() + " -> " + state.toString());
      this.state = state;
      // Wakes every thread in wait() on this object so each can re-check getState.
      notifyAll();
    }
  } // setState(...)

} // class ApplicationState
