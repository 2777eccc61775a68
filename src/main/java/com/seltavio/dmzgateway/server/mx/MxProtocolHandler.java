package com.seltavio.dmzgateway.server.mx;

import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageDispatcher;
import com.seltavio.common.mx.MessageFactory;
import com.seltavio.common.mx.MessageRecipientRegistrationException;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.SingleRecipientMessageDispatcher;
import com.seltavio.dmzgateway.server.ProtocolHandler;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protocol handler for the MX protocol. Messages encountered on the specified stream result in
 * creation and dispatch of messages using the supplied {@link MessageFactory} and
 * {@link MessageDispatcher}.
 *
 * The class is not thread-safe and is not intended as such.
 *
 * @param <T>
 *            The source type of the stream data. (An example would be the {@link Socket} used to
 *            receive data.)
 */

public class MxProtocolHandler<T> implements ProtocolHandler<T>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MxProtocolHandler.class);

    /**
     * The header read in processInputStream takes two readUnsignedInt calls, length then type.
     * With fewer bytes than this buffered, process returns NEED_ADDITIONAL_DATA without reading
     * anything.
     */
    public static final int MIN_DATA_LENGTH = 8;
    /**
     * Upper bound on the announced message length, 262144 bytes. A larger length in the header
     * gets PROTOCOL_NO_MATCH rather than a wait for more data.
     */
    private static final int MAX_DATA_LENGTH = 1024 * 256; // 256KB

    /**
     * Passing this as maxMessagesToProcess removes the cap. Zero or any other negative value makes
     * process always return PROTOCOL_NO_MATCH, because messagesProcessed starts at 0.
     */
    public static final int UNLIMITED = -1;

    private final MessageFactory messageFactory;
    private final MessageDispatcher<T> dispatcher;

    /**
     * Raised to the announced length while a message is incomplete, so minimumDataLength() tells
     * the caller how many bytes to gather. process resets it to MIN_DATA_LENGTH on every call.
     */
    private int minDataLength = MIN_DATA_LENGTH;

    /**
     * Counts messages the factory built, whether or not dispatch then succeeded. It is a plain int
     * with no synchronization.
     */
    private int messagesProcessed;
    private final int maxMessagesToProcess;

    /**
     * Constructor to assign the messageRecpient to a specified recipientClass by default
     * 
     * @param recipientClass
     *      Underlying recipeints class to process the MxMessage dispatched.
     */
    public MxProtocolHandler(final Class<?> recipientClass, final int maxMessagesToProcess)
    {
        // A handler built this way has its own factory and dispatcher. Handlers from
        // MxProtocolHandlerFactory share theirs.
        messageFactory = new MessageFactory();
        dispatcher = new SingleRecipientMessageDispatcher<T>(recipientClass);
        this.maxMessagesToProcess = maxMessagesToProcess;
    }

    /**
     * Allows the factory instantiating this instance to assign injected values.
     *
     * @param maxMessagesToProcess maximum number of protocol messages to process
     *    over the course of this object's lifetime
     * @param msgFactory message factory to process messages on the socket
     * @param msgDispatcher message dispatcher to dispatch messages parsed over the socket
     */
    public MxProtocolHandler(
            final int maxMessagesToProcess,
            final MessageFactory msgFactory,
            final MessageDispatcher<T> msgDispatcher)
    {
        this.maxMessagesToProcess = maxMessagesToProcess;
        this.messageFactory = msgFactory;
        this.dispatcher = msgDispatcher;
    }

    /**
     * Registers the supplied message for processing.
     *
     * @param messageClass
     *            The message class being registered for processing.
     */
    public void registerMessage(final Class<? extends Message> messageClass)
    {
        messageFactory.registerMessage(messageClass);
    }

    /**
     * Registers the specified message recipient with the dispatcher.
     *
     * @param recipient
     *            The recipient to register.
     * @throws com.seltavio.common.mx.MessageRecipientRegistrationException if a registration error occurs
     */
    public void registerMessageRecipient(final Object recipient)
    {
        try
        {
            dispatcher.registerRecipient(recipient);
        }
        catch (MessageRecipientRegistrationException e)
        {
            LOGGER.error("Dispatcher recipient registration failure", e);
            // Rethrown after logging. This method has no throws clause, so the exception type must
            // be unchecked.
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.ProtocolHandler#minimumDataLength()
     */
    public int minimumDataLength()
    {
        return minDataLength;
    }

    /* (non-Javadoc)
     * @see com.seltavio.dmzgateway.server.ProtocolHandler#process(java.lang.Object, java.io.InputStream)
     */
    public Result process(final T source, final InputStream stream)
            throws IOException
    {
        Result result = Result.PROTOCOL_NO_MATCH;

        // Once the cap is reached, every call returns PROTOCOL_NO_MATCH without touching the
        // stream.
        if ((maxMessagesToProcess == UNLIMITED) ||
                (messagesProcessed < maxMessagesToProcess))
        {
            minDataLength = MIN_DATA_LENGTH;
            result = processInputStream(source, stream);
        }

        return result;
    }

    /**
     * Processes the supplied inputStream validating that a full message can be created and then
     * dispatched.
     *
     * @param source
     *            The port the data was received on.
     * @param stream
     *            The input stream containing MX data.
     * @return PROTOCOL_MATCH is the stream could be processed into a message and then dispatched, or
     *         NEED_ADDITIONAL_DATA is the data in the supplied stream isn't sufficient to parse
     *         an entire message form the stream.
     * @throws java.io.IOException for exception cases.
     */
    protected Result processInputStream(final T source, final InputStream stream) throws IOException
    {
        Result result = Result.PROTOCOL_NO_MATCH;

        MxInputStream mxStream = new MxInputStream(stream);

        // This count is taken before the header is read, so the check against length below
        // includes the header bytes.
        long available = mxStream.available();
        if (available < minDataLength)
        {
            // not enough data for the processor to execute
            result = Result.NEED_ADDITIONAL_DATA;
        }
        else
        {
            // read header information
            long length = mxStream.readUnsignedInt();
            long type = mxStream.readUnsignedInt();

            // Only type 0xff7f or 1 to 0x50 is accepted, with a length from 1 to MAX_DATA_LENGTH.
            // Anything else leaves PROTOCOL_NO_MATCH, with the two header words already read.
            if (((type == 0xff7f) || (type >= 1 && type <= 0x50)) &&
                 (length > 0) && (length <= MAX_DATA_LENGTH))
            {
                // Example: length 100 with 60 bytes buffered gives NEED_ADDITIONAL_DATA and sets
                // minDataLength to 100.
                if (available < length)
                {
                    // not enough data available
                    result = Result.NEED_ADDITIONAL_DATA;
                    // The cast is exact, because length is at most MAX_DATA_LENGTH here.
                    minDataLength = (int) length;
                }
                else
                {
                    // reset the stream so we have all the data needed re-added
                    mxStream.reset();

                    // parse the message from the client
                    Message message = createMessage(mxStream);

                    // Null means the factory threw. The result stays PROTOCOL_NO_MATCH and the
                    // counter does not advance.
                    if (message != null)
                    {
                        result = Result.PROTOCOL_MATCH;
                        // Counted before dispatch, so a failing dispatch still uses up one of
                        // maxMessagesToProcess.
                        messagesProcessed++;

                        // dispatch the message
                        dispatchMessage(source, message);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates a {@link Message} based on the data available in the specified stream.
     *
     * @param stream
     *            The stream to read data from to build the message.
     * @return A configured instance of {@link Message}, or null if creation failed.
     */
    protected Message createMessage(final InputStream stream)
    {
        Message message = null;

        try
        {
            message = messageFactory.fromStream(stream);
        }
        catch (Exception ex)
        {
            // Any exception from the factory is logged and turned into null, so a malformed body
            // does not leave createMessage as an exception.
            LOGGER.error("Error occurred during message creation", ex);
        }

        return message;
    }

    /**
     * Dispatches a {@link Message} to the registered message recipient.
     *
     * @param source
     *            The source of the data the message was parsed from.
     * @param message
     *            The object to dispatch to the registered recipient.
     */
    protected void dispatchMessage(final T source, final Message message)
    {
        try
        {
            dispatcher.dispatch(source, message);
        }
        catch (Exception ex)
        {
            // Dispatch errors are only logged. processInputStream has already set PROTOCOL_MATCH.
            LOGGER.error("Error occurred during message dispatch", ex);
        }
    }
}
