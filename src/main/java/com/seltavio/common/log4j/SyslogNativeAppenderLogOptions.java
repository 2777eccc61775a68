/*
 * Typed set of syslog open options: six fixed instances each wrap one bit flag, and the parallel
 * arrays STRINGS and OBJECTS map option names to instances by position.
 * SyslogNativeAppender.getLogOptAsInt passes each name through fromString and ORs the returned
 * values into one mask. Equality and hashing depend only on the wrapped value.
 */
package com.seltavio.common.log4j;

public final class SyslogNativeAppenderLogOptions
{
	/**
	 * Log the pid with each message
	 */
	public static final int LOG_PID_VAL = 0x01;

	/**
	 * Log on the console if errors in sending
	 */
	public static final int LOG_CONS_VAL = 0x02;

	/**
	 * Delay open until first syslog()
	 */
	public static final int LOG_ODELAY_VAL = 0x04;

	/**
	 * Don't delay open
	 */
	public static final int LOG_NDELAY_VAL = 0x08;

	/**
	 * If forking to output messages, don't wait for the task.
	 */
	public static final int LOG_NOWAIT_VAL = 0x10;

	/**
	 * Also log to stderr as well
	 */
	public static final int LOG_PERROR_VAL = 0x20;

	public static final SyslogNativeAppenderLogOptions LOG_PID = new SyslogNativeAppenderLogOptions(LOG_PID_VAL);
	public static final SyslogNativeAppenderLogOptions LOG_CONS = new SyslogNativeAppenderLogOptions(LOG_CONS_VAL);
	public static final SyslogNativeAppenderLogOptions LOG_ODELAY = new SyslogNativeAppenderLogOptions(LOG_ODELAY_VAL);
	public static final SyslogNativeAppenderLogOptions LOG_NDELAY = new SyslogNativeAppenderLogOptions(LOG_NDELAY_VAL);
	public static final SyslogNativeAppenderLogOptions LOG_NOWAIT = new SyslogNativeAppenderLogOptions(LOG_NOWAIT_VAL);
	public static final SyslogNativeAppenderLogOptions LOG_PERROR = new SyslogNativeAppenderLogOptions(LOG_PERROR_VAL);

	/**
	 * Index i of STRINGS must name the same option as index i of OBJECTS. Reordering one array
	 * without the other breaks fromString, toString and fromInt.
	 */
	private static final String[] STRINGS = { "LOG_PID", "LOG_CONS", "LOG_ODELAY", "LOG_NDELAY", "LOG_NOWAIT", "LOG_PERROR" };
	private static final SyslogNativeAppenderLogOptions[] OBJECTS = { SyslogNativeAppenderLogOptions.LOG_PID, SyslogNativeAppenderLogOptions.LOG_CONS, SyslogNativeAppenderLogOptions.LOG_ODELAY, SyslogNativeAppenderLogOptions.LOG_NDELAY, SyslogNativeAppenderLogOptions.LOG_NOWAIT,
			SyslogNativeAppenderLogOptions.LOG_PERROR };

	private final int value;

	private SyslogNativeAppenderLogOptions(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Scans OBJECTS for the matching flag and returns the name at that position. For example, 0x04
	 * matches index 2 and gives "LOG_ODELAY". A value with no match is returned as its decimal
	 * number.
	 */
	public String toString()
	{
		// values are bit flags, so look up the name by position rather than by value
		for (int i = 0; i < OBJECTS.length; i++)
		{
			if (OBJECTS[i].value == value)
			{
				return STRINGS[i];
			}
		}
		return String.valueOf(value);
	}

	/**
	 * Takes an array position, not a flag value. For example, fromInt(2) returns LOG_ODELAY
	 * (0x04), while -1 or 6 throws.
	 */
	public static SyslogNativeAppenderLogOptions fromInt(int index)
	{
		if ((index < 0) || (index >= OBJECTS.length))
		{
			throw new IndexOutOfBoundsException("Invalid SyslogNativeAppenderLogOptions");
		}
		return OBJECTS[index];
	}

	/**
	 * Matching ignores case. An unknown name throws IndexOutOfBoundsException, which
	 * getLogOptAsInt rethrows as IllegalArgumentException.
	 */
	public static SyslogNativeAppenderLogOptions fromString(String value)
	{
		for (int i = 0, c = STRINGS.length; i < c; i++)
		{
			if (STRINGS[i].equalsIgnoreCase(value))
			{
				return OBJECTS[i];
			}
		}
		throw new IndexOutOfBoundsException("Invalid SyslogNativeAppenderLogOptions");
	}

	public static int numElements()
	{
		return OBJECTS.length;
	}

	public boolean equals(Object o)
	{
		if (o instanceof SyslogNativeAppenderLogOptions)
		{
			return this.getValue() == ((SyslogNativeAppenderLogOptions) o).getValue();
		}
		return false;
	}

	/**
	 * The value is added to a per-class constant, so instances that are equal by value get equal
	 * hashes.
	 */
	public int hashCode()
	{
		return this.getClass().getName().hashCode() + getValue();
	}
}
