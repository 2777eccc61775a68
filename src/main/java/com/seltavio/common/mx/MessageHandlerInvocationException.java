/*
 * Checked exception built from a detail message, optionally with a cause, which
 * MessageDispatcher.dispatch declares it may throw.
 */
package com.seltavio.common.mx;

/**
 * Because it extends Exception rather than RuntimeException, callers of dispatch must catch or
 * declare it.
 */
public class MessageHandlerInvocationException extends Exception {

    private static final long serialVersionUID = 6316867796622093000L;

    public MessageHandlerInvocationException(final String msg) {
        super(msg);
    }

    public MessageHandlerInvocationException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
