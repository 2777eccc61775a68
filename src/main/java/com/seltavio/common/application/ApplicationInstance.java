package com.seltavio.common.application;

/**
 * Application instance. This class is provided so that shared implementations
 * can retrieve application information in a generic way.
 */
public final class ApplicationInstance {
  
  /** Application instance. */
  private static ApplicationIfc application = null;
  
  /**
   * Hidden constructor.
   */
  private ApplicationInstance() {
    // empty placeholder
  } // ApplicationInstance(...)
  
  /**
   * Retrieves the application instance.
   * 
   * @return Application instance.
   */
  public static ApplicationIfc getInstance() {
    // Returns null until setInstance has been given a non-null application.
    return application;
  } // getInstance(...)
  
  /**
   * Sets the application instance.<br>
   * <br>
   * Note: This may be set only once.
   * 
   * @param application Application instance.
   */
  public static void setInstance(final ApplicationIfc application) {
    synchronized (ApplicationInstance.class) {
      // Only the first non-null instance is kept, and later calls are silently ignored. Passing
      // null leaves the slot open for a later call.
      if (ApplicationInstance.application == null) {
        ApplicationInstance.application = application;
      } // if
    } // sync
  } // setInstance(...)
  
} // class ApplicationInstance
