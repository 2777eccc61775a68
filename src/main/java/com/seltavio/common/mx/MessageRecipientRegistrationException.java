package com.seltavio.common.mx;

/**
 * Exception thrown when a recipient cannot be registered by the dispatcher.
 *
 */
public class MessageRecipientRegistrationException extends RuntimeException {
    private static final long serialVersionUID = 7425829940248340245L;

    /**
     * Unchecked, so it can be thrown without a throws clause.
     */
    public MessageRecipientRegistrationException(final String msg) {
        super(msg);
    }
}
