package com.seltavio.common.util;

/**
 * String utility methods.
 */
public final class StringUtils {

    /**
     * Default character to use for replacing characters without an ASCII equivalent.
     */
    private static final char DEFAULT_ASCII_REPLACEMENT_CHAR = '_';

    /**
     * Maximum value within the 7-bit ASCII range.
     */
    private static final int MAX_7BIT_ASCII_VALUE = 127;

    /**
     * Private constructor to prevent instantiating this class.
     */
    private StringUtils() {
    }

    /**
     * Replaces non-standard ASCII characters in a String with the default replacement character.
     *
     * @param pValue The String to convert.
     * @return The String with non-ASCII (128 decimal and above) characters replaced.
     */
    public static String to7BitAscii(final String pValue) {
        return to7BitAscii(pValue, DEFAULT_ASCII_REPLACEMENT_CHAR);
    }

    /**
     * Replaces non-standard ASCII characters in a String.
     *
     * @param pValue The String to convert.
     * @param pReplacementChar The character to use as a replacement for non-ASCII-compatible characters.
     * @return The String with non-ASCII (128 decimal and above) characters replaced.
     */
    public static String to7BitAscii(final String pValue, final char pReplacementChar) {
        // Null and empty input are returned as is.
        if (pValue == null || pValue.isEmpty()) {
            return pValue;
        }

        final StringBuilder asciiString = new StringBuilder();
        // Works per UTF-16 char, so the output length always equals the input length. A character
        // outside the Basic Multilingual Plane is stored as a surrogate pair and becomes two
        // replacement characters. Example: "é" gives "_".
        for (int i = 0; i < pValue.length(); i++) {
            final char charAtPos = pValue.charAt(i);
            if (charAtPos < 0 || charAtPos > MAX_7BIT_ASCII_VALUE) {
                asciiString.append(pReplacementChar);
            } else {
                asciiString.append(charAtPos);
            }
        }

        return asciiString.toString();
    }

}
