package com.seltavio.dmzgateway.server.mx;

import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageDispatcher;
import com.seltavio.common.mx.MessageFactory;
import com.seltavio.common.mx.MessageRecipientRegistrationException;
import com.seltavio.common.mx.MessageSourceConverter;
import com.seltavio.common.mx.SingleRecipientMessageDispatcher;
import com.seltavio.dmzgateway.server.ProtocolHandler;
import com.seltavio.dmzgateway.server.ProtocolHandlerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for MxProtocolHandler objects creates configured handler instances for data
 * to be interpreted according to the MX protocol.
 *
 * @param <T>
 *            The source type of the stream data. (An example would be the {@link Socket} used to
 *            receive data.)
 */
public class MxProtocolHandlerFactory<T> implements ProtocolHandlerFactory<T>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MxProtocolHandlerFactory.class);

    /**
     * Read each time getHandler runs, so setMaxMessagesToProcess affects only handlers created
     * afterwards.
     */
    private int maxMessagesToProcess;

    /**
     * This one factory and the dispatcher are handed to every handler from getHandler.
     * Registrations made here, even later ones, reach all of those handlers; only the message
     * count is kept per handler.
     */
    private final MessageFactory messageFactory = new MessageFactory();
    private final MessageDispatcher<T> dispatcher;

    /**
     * Constructor assigning the dispatcher to a specified recipient class.
     *
     * @param recipient the class Mx messages should be dispatched to
     * @param maxMessagesToProcess maximum number of protocol messages to process
     *    over the course of this object's lifetime
     * @see    com.seltavio.dmzgateway.server.mx.MxProtocolHandler#UNLIMITED
     */
    public MxProtocolHandlerFactory(final Class<?> recipient,
                                    final int maxMessagesToProcess)
    {
        this.maxMessagesToProcess = maxMessagesToProcess;

        this.dispatcher = new SingleRecipientMessageDispatcher<T>(recipient);
    }

    /**
     * @return the minimum number of bytes needed by the protocols created
     */
    public int minimumDataLength()
    {
        // This is the fixed starting value. It is not the raised minimum that a single handler may
        // report while waiting for a longer message.
        return MxProtocolHandler.MIN_DATA_LENGTH;
    }

    /**
     * Registers the supplied message for processing by protocol handler instances.
     *
     * @param messageClass
     *            a class implementing Message to turn from a byte buffer/stream into a POJO
     */
    public void registerMessage(final Class<? extends Message> messageClass)
    {
        messageFactory.registerMessage(messageClass);
    }

    /**
     * A non-default setter for the max messages to process.
     *
     * @param maxToProcess - the maximum number of messages to process.
     */
    public void setMaxMessagesToProcess(final int maxToProcess)
    {
        this.maxMessagesToProcess = maxToProcess;
    }

    /**
     * Registers the specified converter with this message dispatcher.
     *
     * @param srcConverter
     *            The converter to register.
     */
    public void registerSourceConverter(final MessageSourceConverter<T> srcConverter)
    {
        dispatcher.registerSourceConverter(srcConverter);
    }

    /**
     * Registers a recipient object with the message dispatcher.
     *
     * @param recipient the recipient to register
     */
    public void registerRecipient(final Object recipient)
    {
        try
        {
            dispatcher.registerRecipient(recipient);
        }
        catch (MessageRecipientRegistrationException e)
        {
            LOGGER.error("Dispatcher recipient registration failure", e);
            // Rethrown after logging. The method declares nothing, so this exception type is
            // unchecked.
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.ProtocolHandlerFactory#getHandler()
     */
    public ProtocolHandler<T> getHandler()
    {
        // Create a new protocol handler and return it
        return new MxProtocolHandler<T>(maxMessagesToProcess,
                                        messageFactory,
                                        dispatcher);
    }
}
