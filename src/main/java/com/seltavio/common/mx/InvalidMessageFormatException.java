package com.seltavio.common.mx;

import java.io.IOException;

/**
 * Exception that is thrown when bad data is received in the message format.
 *
 */
public class InvalidMessageFormatException extends IOException {

    private static final long serialVersionUID = 2158262580944644355L;

    /**
     * Constructs a new instance with a specific detail message.
     * @param message The message to set in the exception.
     */
    public InvalidMessageFormatException(final String message) {
        // Extends IOException, so existing IOException handlers also catch it. MxInputStream
        // throws it when a block length falls outside 0 to Integer.MAX_VALUE.
        super(message);
    }

    /**
     * Constructs a new instance with a detail message and cause.
     * @param message The message to set in the exception.
     * @param cause The throwable that caused the exception.
     */
    public InvalidMessageFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
