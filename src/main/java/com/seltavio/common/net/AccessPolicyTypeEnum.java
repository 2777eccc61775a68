/*
 * Implements a fixed two-member enumeration. Its int values index both the STRINGS name table and
 * the OBJECTS instance table, so fromInt, fromString and toString all resolve through the same
 * positions.
 */
package com.seltavio.common.net;

public final class AccessPolicyTypeEnum
{
    public static final int DENY_BY_DEFAULT_VAL = 0;
    public static final int GRANT_BY_DEFAULT_VAL = 1;
    public static final AccessPolicyTypeEnum DENY_BY_DEFAULT = new AccessPolicyTypeEnum(DENY_BY_DEFAULT_VAL);
    public static final AccessPolicyTypeEnum GRANT_BY_DEFAULT = new AccessPolicyTypeEnum(GRANT_BY_DEFAULT_VAL);

    private static final String[] STRINGS = {
        "DENY_BY_DEFAULT",
        "GRANT_BY_DEFAULT"
    };

    /**
     * This array must stay declared after the two instances, because static initializers run in
     * order and an earlier declaration would fill it with nulls.
     */
    private static final AccessPolicyTypeEnum[] OBJECTS = {
        DENY_BY_DEFAULT,
        GRANT_BY_DEFAULT
    };

    private final int value;

    private AccessPolicyTypeEnum(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public String toString()
    {
        return STRINGS[value];
    }

    /**
     * fromInt(1) returns GRANT_BY_DEFAULT; 2 or -1 throws.
     */
    public static AccessPolicyTypeEnum fromInt(int value)
    {
        if (value < 0 || value >= OBJECTS.length)
               throw new IndexOutOfBoundsException("Invalid AccessPolicyTypeEnum: " + value);

        return OBJECTS[value];
    }

    /**
     * Names match regardless of case, so "deny_by_default" returns DENY_BY_DEFAULT; a null or
     * unknown name falls through to the exception.
     */
    public static AccessPolicyTypeEnum fromString(String s)
    {
        int length = STRINGS.length;

        for (int i = 0; i < length; i++)
               if (STRINGS[i].equalsIgnoreCase(s))
                   return OBJECTS[i];

        throw new IndexOutOfBoundsException("Invalid AccessPolicyTypeEnum: " + s);
    }

    public static int numElements()
    {
       return OBJECTS.length;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof AccessPolicyTypeEnum)
               return getValue() == ((AccessPolicyTypeEnum)obj).getValue();
        else
               return false;
    }

    /**
     * Consistent with equals, because equal instances share both a value and a class name.
     */
    public int hashCode()
    {
        return getClass().getName().hashCode() + getValue();
    }
}
