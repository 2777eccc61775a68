package com.seltavio.dmzgateway.server;

/**
 * This interface defines method that registered listeners are to implement and also serves as a notification
 * event dispatcher.  Only 1 method is to be implemented.
 *
 * @param <T> The Type of object that this listener is interested in.
 * @noinspection UnusedDeclaration
 */
public interface StateChangeListener<T> {
    /**
     * Receives the object whose state changed, typed by the listener's T.
     */
    public void stateChanged(final T t);
}
