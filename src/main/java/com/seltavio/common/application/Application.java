package com.seltavio.common.application;

import java.io.File;

/**
 * Generic application base class for common functionality.
 * 
 */
public class Application implements ApplicationIfc {
  
  /**
   * The state object is created once and never replaced, so callers that hold it, lock it or wait
   * on it keep seeing every later change.
   */
  private final ApplicationState applicationState = new ApplicationState();
  private String versionNumber;
  private String applicationNameInternal;
  private String applicationNameExternal;
  /**
   * Name, version and directory stay null until a subclass calls the matching setter; the getters
   * do not check for this.
   */
  private File configurationDirectory;
  
  /**
   * Creates a new instance.
   */
  public Application() {
  } // Application(...)
  
  /**
   * Sets the application state.
   * 
   * @param state New application state.
   */
  protected void setApplicationState(final ApplicationStateEnum state) {
    // Updates the shared ApplicationState in place, which also wakes threads waiting on it,
    // instead of swapping in a new object.
    applicationState.setState(state);
  } // setApplicationState(...)
  
  /**
   * Sets the internal application name.
   * 
   * @param applicationNameInternal Internal application name.
   */
  protected void setApplicationNameInternal(final String applicationNameInternal) {
    this.applicationNameInternal = applicationNameInternal;
  } // setApplicationNameInternal(...)
  
  /**
   * Sets the external application name.
   * 
   * @param applicationNameExternal External application name.
   */
  protected void setApplicationNameExternal(final String applicationNameExternal) {
    this.applicationNameExternal = applicationNameExternal;
  } // setApplicationNameExternal(...)
  
  /**
   * Sets the application version number.
   * 
   * @param versionNumber Application version number.
   */
  protected void setVersionNumber(final String versionNumber) {
    this.versionNumber = versionNumber;
  } // setVersionNumber(...)
  
  /**
   * Sets the application configuration directory.
   * 
   * @param configurationDirectory Application configuration directory.
   */
  protected void setConfigurationDirectory(final File configurationDirectory) {
    this.configurationDirectory = configurationDirectory;
  } // setConfigurationDirectory(...)
  
  @Override
  public ApplicationState getApplicationState() {
    return applicationState;
  }
  
  @Override
  public String getApplicationNameInternal() {
    return applicationNameInternal;
  }
  
  @Override
  public String getApplicationNameExternal() {
    return applicationNameExternal;
  }
  
  @Override
  public String getVersionNumber() {
    return versionNumber;
  }
  
  @Override
  public File getConfigurationDirectory() {
    return configurationDirectory;
  }
  
} // class Application
