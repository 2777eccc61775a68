package com.seltavio.common.mx;

import java.io.IOException;
import java.math.BigInteger;

/**
 *  A message type that can carry any set of fields but has no specific purpose.
 */
public class GenericMessage extends AbstractMessage {
    /**
     * Leaves the message id to the superclass default; use this when the id comes later from the
     * stream.
     */
    public GenericMessage() {
        super();
    }

    public GenericMessage(final long messageId) {
        super(messageId);
    }

    /**
     * @see com.seltavio.common.mx.AbstractMessage#validateMessage()
     */
    @Override
    protected void validateMessage() throws IOException {

    }

    /**
     * Returns the value of a field as an unsigned integer.
     * @param fieldId The id of the field to be retrieved.
     * @return The numeric value of the field.
     */
    public long getUnsignedInteger(final long fieldId) {
        // Every long and String overload builds a FieldId and delegates to the FieldId overload,
        // so lookup behaviour lives in one place per type.
        return getUnsignedInteger(new FieldId(fieldId));
    }

    /**
     * Returns the value of a field as an unsigned integer.
     * @param fieldId The id of the field to be retrieved.
     * @return The numeric value of the field.
     */
    public long getUnsignedInteger(final String fieldId) {
        return getUnsignedInteger(new FieldId(fieldId));
    }

    /**
     * Returns the value of a field as an unsigned integer.
     * @param fieldId The id of the field to be retrieved.
     * @return The numeric value of the field.
     */
   public long getUnsignedInteger(final FieldId fieldId) {
        // The cast expects the field stored under this id with TypeIdentifier.UINT to be an
        // UnsignedIntegerField. IPv4AddressField also reports UINT, and any other class here
        // throws ClassCastException.
        return ((UnsignedIntegerField)super.getField(fieldId, TypeIdentifier.UINT)).value();
    }

   /**
    * Returns the value of a field as an unsigned short.
    * @param fieldId The id of the field to be retrieved.
    * @return The numeric value of the field.
    */
   public int getUnsignedShort(final long fieldId) {
       return getUnsignedShort(new FieldId(fieldId));
   }

   /**
    * Returns the value of a field as an unsigned short.
    * @param fieldId The id of the field to be retrieved.
    * @return The numeric value of the field.
    */
  public int getUnsignedShort(final String fieldId) {
       return getUnsignedShort(new FieldId(fieldId));
   }

  /**
   * Returns the value of a field as an unsigned short.
   * @param fieldId The id of the field to be retrieved.
   * @return The numeric value of the field.
   */
  public int getUnsignedShort(final FieldId fieldId) {
       // An unsigned 16-bit value is returned as int so that values from 32768 to 65535 stay
       // positive.
       return ((UnsignedShortField)super.getField(fieldId, TypeIdentifier.USHORT)).value();
   }

    /**
     * Returns the value of a field as a large unsigned integer.
     * @param fieldId The id of the field to be retrieved.
     * @return The numeric value of the field.
     */
    public BigInteger getLargeUnsignedInteger(final long fieldId) {
        return getLargeUnsignedInteger(new FieldId(fieldId));
    }

    /**
     * Returns the value of a field as a large unsigned integer.
     * @param fieldId The id of the field to be retrieved.
     * @return The numeric value of the field.
     */
    public BigInteger getLargeUnsignedInteger(final String fieldId) {
        return getLargeUnsignedInteger(new FieldId(fieldId));
    }

   /**
    * Returns the value of a field as a large unsigned integer.
    * @param fieldId The id of the field to be retrieved.
    * @return The numeric value of the field.
    */
   public BigInteger getLargeUnsignedInteger(final FieldId fieldId) {
       // Returned as BigInteger because unsigned 64-bit values from 2^63 up do not fit in a
       // positive long.
       return ((LargeUnsignedIntegerField)super.getField(fieldId, TypeIdentifier.UINT64)).value();
   }

    /**
     * Returns the value of a field as an array of bytes.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the field as an array of bytes.
     */
    public byte[] getBinaryBlock(final long fieldId) {
        return getBinaryBlock(new FieldId(fieldId));
    }

    /**
     * Returns the value of a field as an array of bytes.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the field as an array of bytes.
     */
    public byte[] getBinaryBlock(final String fieldId) {
        return getBinaryBlock(new FieldId(fieldId));
    }

    /**
     * Returns the value of a field as an array of bytes.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the field as an array of bytes.
     */
    public byte[] getBinaryBlock(final FieldId fieldId) {
        // InetAddressField also reports TypeIdentifier.BIN. A field of that class under this id
        // fails the cast to BinaryField.
        return ((BinaryField)super.getField(fieldId, TypeIdentifier.BIN)).value();
    }

    /**
     * Returns the value of a string field.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the string field.
     */
    public String getString(final long fieldId) {
        return getString(new FieldId(fieldId));
    }

    /**
     * Returns the value of a string field.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the string field.
     */
    public String getString(final String fieldId) {
        return getString(new FieldId(fieldId));
    }

    /**
     * Returns the value of a string field.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the string field.
     */
    public String getString(final FieldId fieldId) {
        // STR holds one byte per character. Use getWideString for STR2 fields, which hold two
        // bytes per character.
        return ((StringField)super.getField(fieldId, TypeIdentifier.STR)).value();
    }

    /**
     * Returns the value of a wide string field.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the wide string field.
     */
    public String getWideString(final long fieldId) {
        return getWideString(new FieldId(fieldId));
    }
    /**
     * Returns the value of a wide string field.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the wide string field.
     */
    public String getWideString(final String fieldId) {
        return getWideString(new FieldId(fieldId));
    }
    /**
     * Returns the value of a wide string field.
     * @param fieldId The id of the field to be retrieved.
     * @return The value of the wide string field.
     */
    public String getWideString(final FieldId fieldId) {
        return ((WideStringField)super.getField(fieldId, TypeIdentifier.STR2)).value();
    }

    /**
     * Checks for the existence of a field in the message.
     * @param fieldId The id of the field to check for.
     * @return True if the field exists in the message; false if the field does not.
     */
    public boolean fieldExists(final long fieldId) {
        // Checks presence only, not the field's type. A typed getter can still fail for an id that
        // exists here.
        return super.fieldExists(new FieldId(fieldId));
    }

    /**
     * Checks for the existence of a field in the message.
     * @param fieldId The id of the field to check for.
     * @return True if the field exists in the message; false if the field does not.
     */
    public boolean fieldExists(final String fieldId) {
        return super.fieldExists(new FieldId(fieldId));
    }
}
