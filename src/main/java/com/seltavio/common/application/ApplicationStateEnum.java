package com.seltavio.common.application;

/**
 * Application state values.
 */
public final class ApplicationStateEnum {
  
  /**
   * Values run from 0 without gaps because they index STRINGS and OBJECTS. A new state needs the
   * next value and an entry at that position in both arrays.
   */
  public static final int UNINITIALIZED_VAL= 0;
  public static final int INITIALIZING_VAL = 1;
  public static final int INITIALIZED_VAL  = 2;
  public static final int STARTING_VAL     = 3;
  public static final int STARTED_VAL      = 4;
  public static final int STOPPING_VAL     = 5;
  public static final int STOPPED_VAL      = 6;
  public static final int PAUSED_VAL       = 7;

  public static final ApplicationStateEnum UNINITIALIZED = new ApplicationStateEnum(UNINITIALIZED_VAL);
  public static final ApplicationStateEnum INITIALIZING  = new ApplicationStateEnum(INITIALIZING_VAL);
  public static final ApplicationStateEnum INITIALIZED   = new ApplicationStateEnum(INITIALIZED_VAL);
  public static final ApplicationStateEnum STARTING      = new ApplicationStateEnum(STARTING_VAL);
  public static final ApplicationStateEnum STARTED       = new ApplicationStateEnum(STARTED_VAL);
  public static final ApplicationStateEnum STOPPING      = new ApplicationStateEnum(STOPPING_VAL);
  public static final ApplicationStateEnum STOPPED       = new ApplicationStateEnum(STOPPED_VAL);
  public static final ApplicationStateEnum PAUSED = new ApplicationStateEnum(PAUSED_VAL);

  /**
   * Order must match the *_VAL constants, since toString returns STRINGS[value] and fromString
   * maps position i to OBJECTS[i].
   */
  private static final String[] STRINGS = {
    "UNINTIALIZED", "INITIALIZING", "INITIALIZED", "STARTING", "STARTED", "STOPPING", "STOPPED", "PAUSED"
  };

  /**
   * Must stay below the constant declarations. Static fields are initialized in text order, so
   * moving this above them would fill the array with nulls.
   */
  private static final ApplicationStateEnum[] OBJECTS = {
    UNINITIALIZED, INITIALIZING, INITIALIZED, STARTING, STARTED, STOPPING, STOPPED, PAUSED
  };
  
  private final int value;
  
  /**
   * Base constructor.
   *
   * @param value Enum value.
   */
  private ApplicationStateEnum(final int value) {
    this.value = value;
  } // ApplicationStateEnum(...)
  
  /**
   * Retrieves the enum value.
   *
   * @return Enum value.
   */
  public int getValue() {
    return value;
  } // getValue(...)
  
  @Override
  public String toString() {
    return STRINGS[value];
  } // toString(...)
  
  /**
   * Retrieves the {@link ApplicationStateEnum} corresponding to the integer value.
   *
   * @param i Integer value.
   * @return Corresponding {@link ApplicationStateEnum}.
   */
  public static ApplicationStateEnum fromInt(final int i) {

    // Out-of-range input throws rather than returning null; with eight states, 8 and -1 both
    // throw.
    if ((i < 0) || (i >= OBJECTS.length)) {
      throw new IndexOutOfBoundsException("Invalid ApplicationStateEnum");
    } // if

    return OBJECTS[i];

  } // fromInt(...)

  /**
   * Retrieves the {@link ApplicationStateEnum} corresponding to the string value.
   *
   * @param s String value (e.g. "STARTING")
   * @return Corresponding {@link ApplicationStateEnum}.
   */
  public static ApplicationStateEnum fromString(final String s) {
    int length = STRINGS.length;
    for (int i = 0; i < length; i++) {
      // Matching ignores case, so "started" gives STARTED. A null or unknown string matches
      // nothing and reaches the throw below.
      if (STRINGS[i].equalsIgnoreCase(s)) {
        return OBJECTS[i];
      }
    }

    throw new IndexOutOfBoundsException("Invalid ApplicationStateEnum");
  } // fromString(...)

  /**
   * Numer of valid elements.
   *
   * @return Number of valid elements.
   */
  public static int numElements() {
    return OBJECTS.length;
  } // numElements(...)
  
  @Override
  public boolean equals(Object obj) {
    
    if (obj instanceof ApplicationStateEnum) {
      // Equality depends only on the int value, so hashCode is built from the value too.
      return getValue() == ((ApplicationStateEnum) obj).getValue();
    } // if
    
    return false;
    
  } // equals(...)
  
  @Override
  public int hashCode() {
    // Class-name hash plus the value, so equal values give equal hashes.
    return getClass().getName().hashCode() + getValue();
  } // hashCode(...)
  
} // class ApplicationStateEnum
