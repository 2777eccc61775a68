package com.seltavio.common.mx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for use on subscriber methods to allow the dispatcher to identify and evaluate methods for dispatch.
 * The subscriber method must have one and only one parameter of a type that inherits from {@link Message}.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface MessageHandler {

    /**
     * -1 marks that no id was given. It lies outside the 0 to 2^32-1 range that readUnsignedInt
     * can produce.
     */
    long UNSPECIFIED_MESSAGE_ID = -1;

    /**
     * The Signed Message Id that the message is intended to receive.
     */
    long messageId() default UNSPECIFIED_MESSAGE_ID;
}
