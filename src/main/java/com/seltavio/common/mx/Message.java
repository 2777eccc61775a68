package com.seltavio.common.mx;

import com.seltavio.common.io.Streamable;

/**
 * Provides the contract for values that can be converted to / from a stream representation.
 */
public interface Message extends Streamable, Iterable<Field> {

    /**
     * Gets whether the fieldId specified represents a field contained within this message container.
     * @param fieldId The field identifier to test for existence.
     * @return True if the field is contained within the container; false if the field is not contained within
     * the container.
     */
    boolean fieldExists(final FieldId fieldId);

    /**
     * Gets the _messageId value for the message.
     * @return The _messageId value for the message.
     */
    long messageId();

    /**
     * Adds the specified field to the message.
     * @param field The field to be added into the message.
     */
    void addField(final Field field);

    /**
     * Gets the number of fields contained within the container.
     * @return The number of fields contained within the container.
     */
    int size();

    /**
     * Gets the field from the container with the specified field identifier.
     * @param fieldId The field id to use as the search criteria.
     * @return The field object that matches the specified field id.
     */
    Field getField(final FieldId fieldId);

    /**
     * Indicates if the message should be compressed in its stream representation. By default, the message is not
     * compressed.
     * @return True if the message should be compressed; false if the message should not be compressed.
     */
    boolean isCompressed();

    /**
     * Sets whether the message should be compressed.
     * @param compressed True to enable compression; false to disable compression.
     */
    void enableCompression(final boolean compressed);
}
