/*
 * Two-value status type, FAILURE and SUCCESS, whose integer value doubles as the index into
 * parallel name and instance arrays, so fromInt, toString and fromString all map through the same
 * position.
 */
package com.seltavio.dmzgateway.server.log;

/** Protocol Status Types for W3C Logs */
public final class W3CStatusEnum {
    public static final int FAILURE_VAL = 0;
    public static final int SUCCESS_VAL = 1;

    public static final W3CStatusEnum FAILURE = new W3CStatusEnum(FAILURE_VAL);
    public static final W3CStatusEnum SUCCESS = new W3CStatusEnum(SUCCESS_VAL);

    /**
     * Both arrays are ordered by value, index 0 for FAILURE and index 1 for SUCCESS; a new status
     * must be added to both in step.
     */
    private static final String[] STRINGS = new String [] { "FAILURE", "SUCCESS" };
    private static final W3CStatusEnum[] OBJECTS = new W3CStatusEnum [] { FAILURE , SUCCESS };
    private final int value;

    private W3CStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    public String toString() {
        return STRINGS[value];
    }

    public static W3CStatusEnum fromInt(int value) {
        if (value < 0 || value >= OBJECTS.length) {
            throw new IndexOutOfBoundsException("Invalid W3CStatusEnum");
        }

        return OBJECTS[value];
    }

    /**
     * Case-insensitive lookup by name. An unknown name or null matches nothing and throws
     * IndexOutOfBoundsException, as fromInt does for values outside 0 to 1.
     */
    public static W3CStatusEnum fromString(String str) {
        int len = STRINGS.length;

        for (int idx = 0; idx < len; ++idx) {
            if (STRINGS[idx].equalsIgnoreCase(str)) {
                return OBJECTS[idx];
            }
        }

        throw new IndexOutOfBoundsException("Invalid W3CStatusEnum");
    }

    public static int numElements() {
        return OBJECTS.length;
    }

    public boolean equals(Object o) {
        if (o instanceof W3CStatusEnum) {
            return getValue() == ((W3CStatusEnum) o).getValue();
        }

        return false;
    }

    /**
     * Class-name hash plus the value, consistent with equals comparing values only.
     */
    public int hashCode() {
        return getClass().getName().hashCode() + getValue();
    }
}
