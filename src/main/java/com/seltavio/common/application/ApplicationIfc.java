package com.seltavio.common.application;

import java.io.File;

/**
 * Base application interface.
 * 
 */
public interface ApplicationIfc {
  
  /**
   * Retrieves the application state.
   * 
   * @return Application state.
   */
  public ApplicationState getApplicationState();
  
  /**
   * Retrieves the application internal name.
   * 
   * @return Application internal name.
   */
  public String getApplicationNameInternal();
  
  /**
   * Retrieves the application external name.
   * 
   * @return Application external name.
   */
  public String getApplicationNameExternal();

  /**
   * Retrieves the version number.
   * 
   * @return Application version number.
   */
  public String getVersionNumber();

  /**
   * Retrieves the application configuration directory.
   * 
   * @return Application configuration directory.
   */
  public File getConfigurationDirectory();
  
} // interface ApplicationIfc
