package com.seltavio.common.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * <code>DocumentFilter</code> for ensuring entry within an integer field.
 */
public class UnsignedIntegerDocumentFilter extends DocumentFilter {

   /**
    * Sentinel for "no bound". The constructors reject negative bounds, so it cannot clash with a
    * real one.
    */
   private static final int UNSPECIFIED_VALUE = -1;

   private static final String ILLEGAL_MIN_VALUE_SPECIFIED = "minimum value may not be negative.";
   private static final String ILLEGAL_MAX_VALUE_SPECIFIED = "maximum value may not be negative.";

   private final int maximumValue;
   private final int minimumValue;

   /**
    * No bounds: any digits are accepted and the field may be emptied.
    */
   public UnsignedIntegerDocumentFilter() {
      maximumValue = UNSPECIFIED_VALUE;
      minimumValue = UNSPECIFIED_VALUE;
   }

   public UnsignedIntegerDocumentFilter(final int maximumValue) {
      if (maximumValue < 0) {
         throw new IllegalArgumentException(ILLEGAL_MAX_VALUE_SPECIFIED);
      }
      this.maximumValue = maximumValue;
      minimumValue = UNSPECIFIED_VALUE;
   }

   public UnsignedIntegerDocumentFilter(final int minimumValue, final int maximumValue) {
      if (minimumValue < 0) {
         throw new IllegalArgumentException(ILLEGAL_MIN_VALUE_SPECIFIED);
      }
      if (maximumValue < 0) {
         throw new IllegalArgumentException(ILLEGAL_MAX_VALUE_SPECIFIED);
      }
      this.minimumValue = minimumValue;
      this.maximumValue = maximumValue;
   }

   @Override
   public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
      final Document document = fb.getDocument();
      if (isRemoveValid(document, offset, length)) {
         fb.remove(offset, length);
      }
   }

   /**
    * Non-digits are stripped, so pasting "1,024" inserts "1024". Input with no digits is dropped.
    */
   public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
      if (string != null) {
         String digitString = filterString(string);
         if (digitString.length() > 0) {
            final Document document = fb.getDocument();
            if (isInsertValid(document, offset, digitString)) {
               fb.insertString(offset, digitString, attr);
            }

         }
      }
   }

   /**
    * Text with no digits is dropped whole, so such a replace also leaves any selected text in
    * place.
    */
   public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
         throws BadLocationException {
      if (text != null) {
         String digitString = filterString(text);
         if (digitString.length() > 0) {
            Document document = fb.getDocument();
            if (isReplaceValid(document, offset, length, digitString)) {
               fb.replace(offset, length, digitString, attrs);
            }
         }
      }
   }

   /**
    * Override this method to change the default remove logic. The default logic determines if the value that would
    * result from the remove is at least the minimum value, if one is specified.
    * 
    * @throws javax.swing.text.BadLocationException
    */
   protected boolean isRemoveValid(final Document document, final int offset, final int length)
         throws BadLocationException {
      // With a minimum set, deleting the last character leaves "", which fails to parse, so the
      // field can never be emptied.
      boolean validation = minimumValue == UNSPECIFIED_VALUE;
      if (!validation) {

         final StringBuilder priorText = new StringBuilder(document.getText(0, document.getLength()));
         priorText.delete(offset, offset + length);
         try {
            validation = (Integer.parseInt(priorText.toString()) >= minimumValue);
         } catch (NumberFormatException nfe) {
            validation = false;
         }
      }
      return validation;
   }

   /**
    * Default validation logic for a replace operation, which may be overridden by derived classes.
    * 
    * @throws BadLocationException
    */
   protected boolean isReplaceValid(final Document document, final int offset, final int length, final String text)
         throws BadLocationException {
      boolean validation = maximumValue == UNSPECIFIED_VALUE && minimumValue == UNSPECIFIED_VALUE;
      if (!validation) {
         // Checks the maximum on the resulting text; the minimum is not enforced while typing, as
         // partial values fall below it. A result beyond int range fails to parse and is rejected.
         final StringBuilder priorText = new StringBuilder(document.getText(0, document.getLength()).trim());
         if (length > 0) {
            priorText.delete(offset, offset + length);
         }
         priorText.insert(offset, text);
         try {
            final int value = Integer.parseInt(priorText.toString());
            validation = maximumValue == UNSPECIFIED_VALUE || value <= maximumValue;
         } catch (NumberFormatException nfe) {
            validation = false;
         }
      }
      return validation;
   }

   /**
    * Default validation logic for an insert operation, which may be overridden by derived classes. The default
    * implementation determines if inserting the specified digit string would cause a value to be prepared that exceeds
    * the maximum allowed value. If no maximum value is specified, the insertion is deemed valid of course.
    * 
    * @throws javax.swing.text.BadLocationException
    */
   protected boolean isInsertValid(final Document document, final int offset, final String text)
         throws BadLocationException {
      // Only the maximum is checked here, so with minimum 5, typing "1" into an empty field is
      // accepted. With maximum 255, inserting "6" after "25" gives 256 and is refused. Values
      // beyond int range fail to parse and are refused.
      boolean validation = maximumValue == UNSPECIFIED_VALUE;
      if (!validation) {
         final StringBuilder priorText = new StringBuilder(document.getText(0, document.getLength()));
         priorText.insert(offset, text);
         try {
            validation = (Integer.parseInt(priorText.toString()) <= maximumValue);
         } catch (NumberFormatException nfe) {
            validation = false;
         }
      }
      return validation;
   }

   /**
    * Extracts & returns only the digits from a string.
    * 
    * @return the filtered string that isn't null, but may have a length of zero
    */
   protected String filterString(String input) {
      final StringBuilder output = new StringBuilder();
      final int length = input.length();
      for (int i = 0; i < length; i++) {
         final char character = input.charAt(i);
         // Character.isDigit accepts any Unicode decimal digit, and Integer.parseInt also reads
         // these.
         if (Character.isDigit(character)) {
            output.append(character);
         }
      }
      return output.toString();
   }
}
