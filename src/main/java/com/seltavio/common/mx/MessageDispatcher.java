package com.seltavio.common.mx;

/**
 * Classes implementing this interface are responsible for registering recipients for messages and their subsequent
 * dispatching when inbound messages occur.
 * @param <T> The type of the event source.
 */
public interface MessageDispatcher<T> {

    /**
     * Registers a recipient with the dispatcher. If the specified recipient already desires to receive messages,
     * they will be added to that collection. If no such collection exists, it will be created.
     * @param source An object whose child methods are annotated by the MessageHandler annotation. These methods
     * must have a single message object as a parameter and must be public.
     */
    void registerRecipient(Object source);

    /**
     * Invokes the appropriate event handlers for the specified message.
     * @param hostInformation The object describing the host that sent the message.
     * @param message The message to be dispatched.
     * @return True if the event was handled; false if the event was not handled.
     * @throws MessageHandlerInvocationException Thrown when the invocation of a message handler method fails.
     */
    boolean dispatch(T hostInformation, Message message) throws MessageHandlerInvocationException;

    /**
     * Deregisters a recipient with the dispatcher. All event handlers that the recipient declared will be removed from
     * the delegate.
     * @param source The message event recipient to remove from the system.
     */
    void deregisterRecipient(Object source);

    /**
     * Registers a source converter that knows how to take a raw host event source and convert it to a more
     * appropriate object type for the message recipient.
     * @param converter Object implementing the converter interface for use by this dispatcher.
     */
    void registerSourceConverter(MessageSourceConverter<T> converter);
}
