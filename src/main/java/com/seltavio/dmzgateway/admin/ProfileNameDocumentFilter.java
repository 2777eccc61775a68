package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.FixedLengthDocumentFilter;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document filter for Profile name field.
 */
public class ProfileNameDocumentFilter extends FixedLengthDocumentFilter {

    /** String of chars that can be used in profile name, in addition to letters and digits */
    private static final String ALLOWED_SPECIAL_CHARACTERS = "._ (){}-'";

    /** Creates a new document filter for profile name.
     *
     * @param maxLength maximum allowed document length
     */
    public ProfileNameDocumentFilter(int maxLength) {
        // The superclass enforces the maximum length.
        super(maxLength);
    }

    @Override
    public void insertString(FilterBypass filterBypass, int offset,
                             String string, AttributeSet attributeSet) throws BadLocationException {
        // A string with any disallowed character is dropped whole, so pasting "a/b" inserts
        // nothing. Null is ignored.
        if (string != null && isValidString(string)) {
            super.insertString(filterBypass, offset, string, attributeSet);
        }
    }

    @Override
    public void replace(FilterBypass filterBypass, int offset, int length,
                        String string, AttributeSet attributeSet) throws BadLocationException {
        // A rejected replacement also leaves the selected text in place. An empty string passes,
        // so deletions through replace still work.
        if (string != null && isValidString(string)) {
            super.replace(filterBypass, offset, length, string, attributeSet);
        }
    }

    /**
     * Returns true when string contains only letters and digits and special characters from ALLOWED_SPECIAL_CHARACTERS
     * string.
     *
     * @param string string to validate
     * @return true if string is valid
     */
    protected boolean isValidString(String string) {
        // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII. An empty
        // string is valid.
        boolean result = true;

        int stringLength = string.length();
        char c;

        int idx = 0;
        while (result && idx < stringLength) {
            c = string.charAt(idx);

            result = Character.isLetterOrDigit(c) || isValidSpecialCharacter(c);

            idx++;
        }

        return result;
    }

    /** Determines if char is an allowed non-letter. Letters and digits are not checked by this method.
     *
     * @param ch character to check
     * @return true when char is allowed
     */
    protected boolean isValidSpecialCharacter(char ch) {
        // Linear scan of the allowed characters, which include the space.
        boolean result = false;
        int specialCharactersStringLength = ALLOWED_SPECIAL_CHARACTERS.length();
        int idx = 0;
        while (!result && idx < specialCharactersStringLength) {
            result = ch == ALLOWED_SPECIAL_CHARACTERS.charAt(idx);
            idx++;
        }
        return result;
    }
}
