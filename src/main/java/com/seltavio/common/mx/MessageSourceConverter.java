package com.seltavio.common.mx;

/**
 * Provides the contract for implementation of classes responsible for converting the established source type
 * into a more suitable object for consumption by the message recipient.
 * @param <T> The original type of the source.
 */
public interface MessageSourceConverter<T> {

    /**
     * Converts the source value into a more appropriate object for use by the message recipient.
     * @param source The raw source object to be converted.
     * @return The converted source object.
     */
    Object convertSource(T source);

    /**
     * Gets the type that the converter instance derives the source object to.
     * @return The type that the converter instance derives the source object to.
     */
    Class<?> getDerivedType();
}
