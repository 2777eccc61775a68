package com.seltavio.common.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter that can be used with a text component to limit the number
 * of characters the user can enter into the text box.
 *
 */
public class FixedLengthDocumentFilter extends DocumentFilter {

    /** Stores the maximum length of the text. */
    private final int maxLength;

    public FixedLengthDocumentFilter(final int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Subclassed to deny the insertion of a string if doing so will cause the
     * generated text to exceed the maximum length.
     */
    @Override
    public void insertString(final FilterBypass fb, final int offset, final String string, final AttributeSet attr) throws BadLocationException {
        // A null string inserts nothing.
        if (null != string) {
            // An insertion that would exceed the limit is rejected as a whole, not truncated. With
            // maxLength 10 and 8 characters present, a 3-character paste is dropped.
            if (fb.getDocument().getLength() + string.length() <= maxLength) {
                fb.insertString(offset, string, attr);
            }
        }
    }

    /**
     * Subclassed to deny the insertion of a string if doing so will cause the
     * generated text to exceed the maximum length.
     */
    @Override
    public void replace(final FilterBypass fb, final int offset, final int length, final String string, final AttributeSet attr) throws BadLocationException {
        // A null replacement string only removes the selected range.
        if (null != string) {
            // length counts the removed characters. With 10 of 10 characters present, replacing 3
            // with 3 gives 10 and is allowed.
            if ((fb.getDocument().getLength()  - length + string.length()) <= maxLength) {
                fb.replace(offset, length, string, attr);
            }
        } else {
            fb.remove(offset, length);
        }
    }
}
