package com.seltavio.dmzgateway.admin;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter which only allows hex digits and the delimiter symbols: * . : - /
 */
public class InetAddressFilterDocumentFilter
        extends DocumentFilter {
    private static final char RANGE_DELIMITER_CHAR = '-';
    private static final char WILDCARD_CHAR = '*';
    private static final char OCTET_DELIMITER_CHAR = '.';
    private static final char GROUP_DELIMITER_CHAR = ':';
    private static final char CIDR_DELIMITER_CHAR = '/';

    @Override
    public void insertString(final FilterBypass pFilterBypass,
                             final int pOffset,
                             String pString,
                             final AttributeSet pAttributeSet)
            throws BadLocationException {
        // Null input is ignored, and an insert that filters down to empty is dropped.
        if (pString != null) {
            pString = filterString(pString);
            if (pString.length() > 0) {
                pFilterBypass.insertString(pOffset, pString, pAttributeSet);
            }
        }
    }

    @Override
    public void replace(final FilterBypass pFilterBypass,
                        final int pOffset,
                        final int pLength,
                        String pString,
                        final AttributeSet pAttributeSet)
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
     * Check the character for validity in an IPv4 or IPv6 address string.
     *
     * @param pCharacter The character to check.
     *
     * @return {@code true} if the character should be allowed, {@code false} if not.
     */
    protected boolean isValidCharacter(final char pCharacter) {
        boolean isValid = Character.isDigit(pCharacter)
                || (Character.digit(pCharacter, 16) != -1);

        if (!isValid) {
            isValid = (pCharacter == RANGE_DELIMITER_CHAR)
                        || (pCharacter == WILDCARD_CHAR)
                        || (pCharacter == OCTET_DELIMITER_CHAR)
                        || (pCharacter == GROUP_DELIMITER_CHAR)
                        || (pCharacter == CIDR_DELIMITER_CHAR);
        }

        return isValid;
    }
}
