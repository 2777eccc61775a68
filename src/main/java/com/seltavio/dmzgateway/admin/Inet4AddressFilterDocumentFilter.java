package com.seltavio.dmzgateway.admin;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter which only allows DIGIT and the delimiter symbols: * . -
 */
public class Inet4AddressFilterDocumentFilter
        extends DocumentFilter {
    private static final char RANGE_DELIMITER_CHAR = '-';
    private static final char WILDCARD_CHAR = '*';
    private static final char OCTET_DELIMITER_CHAR = '.';

    @Override
    public void insertString(FilterBypass pFilterBypass,
                             final int pOffset,
                             String pString,
                             AttributeSet pAttributeSet)
            throws BadLocationException {
        // Null input is ignored. If filtering leaves nothing, no insert happens, e.g. pasting
        // "abc" adds nothing.
        if (pString != null) {
            pString = filterString(pString);
            if (pString.length() > 0) {
                pFilterBypass.insertString(pOffset, pString, pAttributeSet);
            }
        }
    }

    @Override
    public void replace(FilterBypass pFilterBypass,
                        final int pOffset,
                        final int pLength,
                        String pString,
                        AttributeSet pAttributeSet)
            throws BadLocationException {
        if (pString != null) {
            pString = filterString(pString);
            if (pString.length() > 0) {
                // If every character is filtered out, the replace is skipped, so the selected text
                // stays instead of being deleted.
                pFilterBypass.replace(pOffset, pLength, pString, pAttributeSet);
            }
        }
    }

    /**
     * Keep the characters in the given string for which {@link #isValidCharacter(char)} returns true.
     *
     * @param pString the string to filter.
     *
     * @return the filtered string.
     */
    protected String filterString(final String pString) {
        final StringBuilder sb = new StringBuilder();
        final int length = pString.length();

        for (int i = 0; i < length; i++) {
            final char c = pString.charAt(i);

            if (isValidCharacter(c)) {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Check the character for validity in an IPv4 dotted string.
     *
     * @param pCharacter The character to check.
     *
     * @return {@code true} if the character should be allowed, {@code false} if not.
     */
    protected boolean isValidCharacter(final char pCharacter) {
        boolean isValid;

        // Character.isDigit also accepts non-ASCII Unicode digits, not only 0-9. Only characters
        // are checked, not the address format, so "1-.*" passes.
        isValid = Character.isDigit(pCharacter);

        if (!isValid) {
            isValid = (pCharacter == RANGE_DELIMITER_CHAR)
                    || (pCharacter == WILDCARD_CHAR)
                    || (pCharacter == OCTET_DELIMITER_CHAR);
        }

        return isValid;
    }
}
