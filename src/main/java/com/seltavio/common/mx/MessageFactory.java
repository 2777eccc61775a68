package com.seltavio.common.mx;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to generate message object.
 *
 */
public class MessageFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageFactory.class);

    private static final String NO_DEFAULT_CTOR_ERROR = 
        "Specified message class does not implement a default constructor or the default constructor is inaccessible.";
    private static final String CTOR_ACCESS_DENIED_ERROR = 
        "Unable to access constructor(s) for specified message class : %s";
    private static final String NO_MESSAGE_ID_SPECIFIED_ERROR = 
        "Specified message class does not include the MessageId annotation.";

    /**
     * Created lazily by getMessageTypeMap. Every access shown in this class happens while holding
     * this object's lock.
     */
    private Map<Long, Class<? extends Message>> registeredMessageTypes;

    /**
     * Register a particular message id with a message type.
     * @param messageId The message id to register.
     * @param messageType The type of message being registered.
     */
    public void registerMessage(final long messageId, final Class<? extends Message> messageType) {
        // Holding the lock keeps registration from interleaving with fromStream lookups on the
        // same HashMap.
        synchronized (this) {
            boolean defaultCTORFound = false;
            try {
                // According to online documentation, Class.getConstructors returns an array of length 0 if there are no
                // public constructors so we are already protected from a null return.
                for (Constructor<?> currentConstructor : messageType.getConstructors()) {
                    // getConstructors lists public constructors only, so a class whose no-arg
                    // constructor is not public is rejected. fromStream needs that constructor for
                    // newInstance.
                    int length = currentConstructor.getParameterTypes().length;
                    if (length == 0) {
                        defaultCTORFound = true;
                        break;
                    }
                }

                if (!defaultCTORFound) {
                    throw new IllegalArgumentException(NO_DEFAULT_CTOR_ERROR);
                }
            } catch (SecurityException ex) {
                // The checked-style SecurityException is reported as IllegalArgumentException,
                // with the original kept as the cause.
                throw new IllegalArgumentException(String.format(CTOR_ACCESS_DENIED_ERROR, ex.toString()), ex);
            }

            // Registering an id again replaces the earlier class without warning.
            getMessageTypeMap().put(messageId, messageType);
        }
    }

    /**
     * Register a particular message id with a message type.
     *
     * @param messageType The type of message being registered.
     */
    public void

    registerMessage(final Class<? extends Message> messageType) {
        // Same constructor check as above, but the id comes from the MessageId annotation on the
        // class.
        synchronized (this) {
            boolean defaultCTORFound = false;
            try {
                // According to online documentation, Class.getConstructors returns an array of length 0 if
                // there are no public constructors so we are already protected from a null return.
                for (Constructor<?> currentConstructor : messageType.getConstructors()) {
                    int length = currentConstructor.getParameterTypes().length;
                    if (length == 0) {
                        defaultCTORFound = true;
                        break;
                    }
                }

                if (!defaultCTORFound) {
                    throw new IllegalArgumentException(NO_DEFAULT_CTOR_ERROR);
                }
            } catch (SecurityException ex) {
                throw new IllegalArgumentException(String.format(CTOR_ACCESS_DENIED_ERROR, ex.toString()), ex);
            }

            // get the MessageId annotation
            MessageId messageIdAnnotation = messageType.getAnnotation(MessageId.class);
            // Reading the annotation works only because MessageId has RUNTIME retention.
            if (messageIdAnnotation == null) {
                throw new IllegalArgumentException(NO_MESSAGE_ID_SPECIFIED_ERROR);
            }

            getMessageTypeMap().put(messageIdAnnotation.value(), messageType);
        }
    }

    /**
     * Translates the specified inputstream into a message of the appropriate type.
     *
     * @param messageInputStream The inputstream representation of the message to be parsed.
     * @return The message translated from the stream.
     * @throws IOException Thrown when an error occurs reading data from the stream.
     * @throws InstantiationException Thrown if the message class cannot be instantiated.
     * @throws IllegalAccessException Thrown if the default constructor of the message class is inaccessible.
     */
    public Message fromStream(final InputStream messageInputStream)
            throws IOException, InstantiationException, IllegalAccessException {
        Message result = null;
        // The whole parse runs under the factory lock, so messages are decoded one at a time per
        // factory.
        synchronized (this) {
            MxInputStream inStream = null;

            // The 8-byte header is read ahead and then rewound with reset, so the stream must
            // support mark. For streams that do not, exactly one frame is read into memory first.
            if (messageInputStream.markSupported()) {
                inStream = new MxInputStream(messageInputStream);
            } else {
                LOGGER.debug("InputStream does not support marking.  Reading frame into memory");
                DataInputStream dataStream = new DataInputStream(messageInputStream);
                byte[] header = new byte[MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES];
                dataStream.readFully(header);
                int frameLength = (int) new MxInputStream(new ByteArrayInputStream(header)).readUnsignedInt();
                byte[] frame = new byte[Math.max(frameLength, header.length)];
                System.arraycopy(header, 0, frame, 0, header.length);
                dataStream.readFully(frame, header.length, frame.length - header.length);
                inStream = new MxInputStream(new ByteArrayInputStream(frame));
            }

            // The mark only has to survive the 8 header bytes: a 4-byte length and a 4-byte id.
            inStream.mark(MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES);

            // Burn off the message length header
            int messageLength = (int) inStream.readUnsignedInt();

            // We still need to check the ID in case we have embedded messages
            long messageId = inStream.readUnsignedInt();
            LOGGER.debug("Processing message of length: " + messageLength + " with MessageID: " + messageId);

            boolean isCompressed = false;
            // Check to see if we are dealing with a compressed message
            if (messageId == MxConstants.MX_MSG_COMPRESSED) {
                // In a compressed frame the outer id is only a marker. The real id sits at the
                // start of the inflated data after the outer 8-byte header.
                isCompressed = true;
                InflaterInputStream decInStream = new InflaterInputStream(inStream);
                MxInputStream reader = new MxInputStream(decInStream);
                //  Have to mark as unseen to reset file pointer back to begin stream
                inStream.mark(messageLength);
                // Burn off the embedded message length header
                long msgLength = reader.readUnsignedInt();
                messageId = reader.readUnsignedInt();
                LOGGER.debug("Processing encrypted message with embedded _messageId: " 
                        + messageId + " and length: " 
                        + msgLength);
            }

            // Reset the stream position.
            inStream.reset();

            // Try to get the registered type for this message id. If not found, use the default message type.
            Class<? extends Message> cls = getMessageTypeMap().get(messageId);
            // Ids with no registration fall back to getDefaultMessageType, so an unknown id still
            // parses instead of failing.
            if (cls == null) {
                cls = getDefaultMessageType();
            }

            // Needs an accessible no-arg constructor, which registerMessage checks for registered
            // classes.
            result = cls.newInstance();

            // Message processing always starts with the MX message length as an unsigned int so an unsigned int was
            // read prior to this point. Therefore we need to decrement the message length, reset the position and skip.
            if (isCompressed) {
                // We need to account for a secondary length and id header in compressed messages
                inStream.mark(messageLength + 512);
                // InflaterInputStream may read past the compressed data. That is why the stream is
                // reset and then advanced by the declared length; the extra 512 in the mark covers
                // one read of its default 512-byte buffer.
                InflaterInputStream decInStream = new InflaterInputStream(inStream);
                result.readFrom(new MxInputStream(decInStream));
                inStream.reset();

                // Have to burn off the original message length and _messageId header
                long skipped = inStream.skip((messageLength - MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES));
                // messageLength counts the whole frame including the 8-byte header. For example, a
                // 100-byte frame resumes at 8 and skips 92. A short skip is only logged, and the
                // parsed message is still returned.
                if (skipped != (messageLength - MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES)) {
                    LOGGER.error("Failed to skip correct bytes.  Desired: " 
                            + (messageLength - MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES) + " actual: " + skipped);
                }
            } else {
                // After the reset, the message reads its own length and id header from the start
                // of the frame.
                result.readFrom(inStream);
            }
        }
        return result;
    }

    /**
     * Gets a map implementation that contains the message id to message type mappings.
     * @return The Map implementation responsible for managing the message id to message type mappings.
     */
    protected Map<Long, Class<? extends Message>> getMessageTypeMap() {
        // Not synchronized itself. Callers in this class already hold the lock when they call it.
        if (registeredMessageTypes == null) {
            registeredMessageTypes = new HashMap<Long, Class<? extends Message>>();
        }
        return registeredMessageTypes;
    }

    protected Class<? extends Message> getDefaultMessageType() {
        // GenericMessage accepts any set of fields, so it can stand in for any unregistered id.
        return GenericMessage.class;
    }
}
