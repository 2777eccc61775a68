package com.seltavio.dmzgateway.server.service;

/**
 * Each element's int value is its index into both STRINGS and OBJECTS, so the constructor
 * argument, the array position and the matching _VAL constant must all agree.
 */
public final class ServiceStateEnum
{
	//
	// Enumeration elements.
	//

	public static final ServiceStateEnum SERVICE_STOPPED = new ServiceStateEnum(0);

	public static final ServiceStateEnum SERVICE_STARTED = new ServiceStateEnum(1);

	public static final ServiceStateEnum SERVICE_PAUSED = new ServiceStateEnum(2);

	public static final ServiceStateEnum SERVICE_STOP_PENDING = new ServiceStateEnum(3);

	public static final ServiceStateEnum SERVICE_START_PENDING = new ServiceStateEnum(4);

	public static final ServiceStateEnum SERVICE_PAUSE_PENDING = new ServiceStateEnum(5);

	public static final ServiceStateEnum SERVICE_RESUME_PENDING = new ServiceStateEnum(6);

	//
	// Constants.
	//

	private static final String[] STRINGS = new String[]
	{
			"SERVICE_STOPPED",
			"SERVICE_STARTED",
			"SERVICE_PAUSED",
			"SERVICE_STOP_PENDING",
			"SERVICE_START_PENDING",
			"SERVICE_PAUSE_PENDING",
			"SERVICE_RESUME_PENDING"
	};

	/**
	 * Static fields initialize in textual order. This array must stay below the element constants,
	 * or it would be filled with nulls.
	 */
	private static final ServiceStateEnum[] OBJECTS = new ServiceStateEnum[]
	{
			ServiceStateEnum.SERVICE_STOPPED,
			ServiceStateEnum.SERVICE_STARTED,
			ServiceStateEnum.SERVICE_PAUSED,
			ServiceStateEnum.SERVICE_STOP_PENDING,
			ServiceStateEnum.SERVICE_START_PENDING,
			ServiceStateEnum.SERVICE_PAUSE_PENDING,
			ServiceStateEnum.SERVICE_RESUME_PENDING
	};

	/**
	 * These mirror getValue() of each element above and must be kept equal to the constructor
	 * arguments.
	 */
	public static final int SERVICE_STOPPED_VAL = 0;

	public static final int SERVICE_STARTED_VAL = 1;

	public static final int SERVICE_PAUSED_VAL = 2;

	public static final int SERVICE_STOP_PENDING_VAL = 3;

	public static final int SERVICE_START_PENDING_VAL = 4;

	public static final int SERVICE_PAUSE_PENDING_VAL = 5;

	public static final int SERVICE_RESUME_PENDING_VAL = 6;

	//
	// Fields.
	//

	/**
	 * Value of this enumration element.
	 */
	private final int value;

	/**
	 * Private use only.
	 *
	 * @param val Integer value of the element.
	 */
	private ServiceStateEnum(final int val)
	{
		this.value = val;
	}

	/**
	 * Get the value of this enumeration element.
	 *
	 * @return Value.
	 */
	public int getValue()
	{
		return (value);
	}

	/**
	 * Get the string representation of this enumeration element.
	 *
	 * @return String representation.
	 */
	@Override
	public String toString()
	{
		// The value indexes STRINGS directly, so the order of STRINGS must match the values.
		return (STRINGS[value]);
	}

	/**
	 * Convert int value to enumeration element.
	 *
	 * @param i Int value.
	 *
	 * @return ServiceStateEnum element.
	 *
	 * @throws IndexOutOfBoundsException If the int value is invalid.
	 */
	public static ServiceStateEnum fromInt(int i)
	{
		try
		{
			// A negative value or one of 7 or more throws.
			return (OBJECTS[i]);
		}

		catch (final IndexOutOfBoundsException e)
		{
			throw new IndexOutOfBoundsException("Invalid ServiceStateEnum");
		}
	}

	/**
	 * Get the enumeration element for the string representation.
	 *
	 * @param s String representation.
	 *
	 * @return ServiceStateEnum element.
	 */
	public static ServiceStateEnum fromString(String s)
	{
		final int len = STRINGS.length;

		for (int i = 0; i < len; i++)
		{
			// Matching ignores case. A null s never matches, so it ends in
			// IndexOutOfBoundsException.
			if (STRINGS[i].equalsIgnoreCase(s))
			{
				return (OBJECTS[i]);
			}
		}

		throw new IndexOutOfBoundsException("Invalid ServiceStateEnum");
	}

	/**
	 * Method to get number of elements in enumeration.
	 *
	 * @return Number of elements in enumeration.
	 */
	public static int numElements()
	{
		return OBJECTS.length;
	}

	/**
	 * Equality and hash both depend only on value, so they stay consistent with each other.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof ServiceStateEnum)
		{
			return getValue() == ((ServiceStateEnum) obj).getValue();
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return getClass().getName().hashCode() + getValue();
	}

}
