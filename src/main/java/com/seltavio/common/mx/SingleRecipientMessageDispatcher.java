package com.seltavio.common.mx;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>MessageDispatcher</code> implementation that allows at most one message recipient to be registered at any
 * given time.
 */
public class SingleRecipientMessageDispatcher<S> implements MessageDispatcher<S>
{
	/**
	 * Every public operation locks on this instance, and handlers run while that lock is held, so
	 * only one message is dispatched at a time.
	 */
	private static final String MULTIPLE_DEFAULT_HANDLERS_ERROR =
		"Recipient class \"%s\" specifies more than one default message handler (@DefaultMessageHandler) method.";
	private static final String INVALID_HANDLER_METHOD_ERROR =
		"Message handler method \"%s\" is invalid; message handlers take a parameter specifying the source type " +
			"followed by a parameter that is an instance of Message or an object than extends it.";
	private static final String DUPLICATE_MESSAGE_ID_HANDLER_ERROR =
		"Message handler method \"%s\" is invalid; a method specifying \"messageId=%s\" already exists.";
	private static final String DUPLICATE_MESSAGE_TYPE_HANDLER_ERROR =
		"Message handler method \"%s\" is invalid; a handler method specifying a message parameter of \"%s\" already " +
			"exists.";
	private static final String HANDLER_INVOCATION_ERROR =
		"Message handler invocation failure (method \"%s\", class \"%s\") : %s.";
	private static final String HANDLER_PARM_MISMATCH_ERROR =
		"Message handler \"%s\" in class \"%s\" takes a message parameter of \"%s\" but message is of type \"%s\".";
	private static final String NULL_RECIPIENT_ERROR = "Null recipient specified.";
	private static final String NULL_MESSAGE_SOURCE_ERROR = "Null message source specified.";
	private static final String NULL_MESSAGE_ERROR = "Null message specified.";
	private static final String RECIPIENT_MISMATCH_ERROR =
		"Recipient being deregistered does not match last registered recipient.";
	private static final String INVALID_SOURCE_TYPE_ERROR =
		"Message handler method \"%s\" is invalid; the first (source) parameter is not of type " +
			"\"%s\" and there is no compatible message source converter registered to convert to the type.";

	/**
	 * Native type of the message sources passed to this dispatcher.
	 */
	private final Class<?> sourceType;

	/**
	 * Reference to the current object from the client application to receive incoming messages.
	 */
	private Object recipientObject = null;

	/**
	 * Stores a <code>HandlerInvoker</code> object for the default message handler for the current message recipient.
	 */
	private HandlerInvoker<S> defaultHandlerInvoker;

	/**
	 * Stores <code>HandlerInvoker</code> objects for message handlers that register themselves for specific
	 * message types. Keys are the class objects for the message types.
	 */
	private Map<Class<?>, HandlerInvoker<S>> handlerInvokerByTypeMap;

	/**
	 * Stores <code>HandlerInvoker</code> objects for message handlers that register themselves for specific
	 * message identifiers.  Keys are the Long objects for the message identifiers.
	 */
	private Map<Long, HandlerInvoker<S>> handlerInvokerByIdMap;

	private final Map<Class<?>, MessageSourceConverter<S>> sourceConverterMap =
		new HashMap<Class<?>, MessageSourceConverter<S>>();

	/**
	 * Constructs a message dispatcher with the specified source type.
	 *
	 * @param sourceType Only message sources with this type are accepted.
	 */
	public SingleRecipientMessageDispatcher(Class<?> sourceType)
	{
		this.sourceType = sourceType;
	}

	/**
	 * Registers a message "recipient" with the dispatcher.  Provided that an exception is not thrown, any subsequent
	 * messages received by this object's <code>dispatch</code> method will be dispatched to the recipient during
	 * future calls.  Any previously registered recipient's handler mappings are cleared first.
	 *
	 * @param recipient The recipient to register.
	 * @throws MessageRecipientRegistrationException Thrown if a problem occurs during the registration process.
	 * @throws IllegalArgumentException Thrown if the <code>recipient</code> argument
	 * is null.
	 */
	public void registerRecipient(Object recipient)
	{
		synchronized (this)
		{
			//
			// Validate the recipient.
			//
			if (recipient == null)
			{
				throw new IllegalArgumentException(NULL_RECIPIENT_ERROR);
			}

			//
			// If a recipient object is currently registered, make sure that we clear its registration out.
			//
			if (recipientObject != null)
			{
				// The previous recipient's handlers are dropped before the new ones are collected,
				// so the duplicate checks compare only methods of the new recipient.
				clearMappings();
			}

			//
			// Save a reference to the recipient.
			//
			recipientObject = recipient;

			//
			// Now walk the recipient object's type hierarchy and collect "handler invokers" for methods flagged to
			// handle MX messages.
			//
			Class<?> currentType = recipientObject.getClass();

			// Subclass methods are visited before superclass methods. Overriding is not taken into
			// account: if both an annotated method and the annotated method it overrides are
			// found, registration fails as a duplicate type, a duplicate id, or a second default
			// handler.
			while (currentType != null)
			{
				Method[] methods = currentType.getDeclaredMethods();

				//
				// Walk through the list of methods declared for the current handler class.  If any have the
				// @MessageHandler annotation, store their Method object in one of the internal mappings.
				//
				for (Method m : methods)
				{
					//
					// Check to see if this is the default handler.
					//
					if (m.getAnnotation(DefaultMessageHandler.class) != null)
					{
						if (defaultHandlerInvoker != null)
						{
							throw new MessageRecipientRegistrationException(
								String.format(MULTIPLE_DEFAULT_HANDLERS_ERROR, recipientObject.getClass().getName()));
						}

						defaultHandlerInvoker = createInvoker(m, validateHandlerMethod(m, m.getParameterTypes()));
					}
					else
					{
						MessageHandler handlerAnnotation = m.getAnnotation(MessageHandler.class);

						//
						// Check to see if the current method is flagged with the message handler annotation.
						//
						if (handlerAnnotation != null)
						{
							Class<?>[] parmTypes = m.getParameterTypes();

							MessageSourceConverter<S> converter = validateHandlerMethod(m, parmTypes);

							long msgId = handlerAnnotation.messageId();

							// A messageId of -1 registers the handler under the declared type of
							// its second parameter. Any other value registers it under that
							// identifier.
							if (msgId == MessageHandler.UNSPECIFIED_MESSAGE_ID)
							{
								addMessageTypeHandler(parmTypes[1], m, converter);
							}
							else
							{
								addMessageIdHandler(msgId, m, converter);
							}
						}
					}
				}
				//
				// Walk up to the next level in the class hierarchy.
				//
				currentType = currentType.getSuperclass();
			}
		}
	}

	/**
	 * Deregisters the specified message recipient object.
	 *
	 * @param recipient Recipient to be deregistered.
	 * @throws MessageRecipientRegistrationException Thrown if the recipient to be deregistered is not the same
	 * object that is currently registered.
	 * @throws IllegalArgumentException Thrown if the <code>recipient</code> argument is null.
	 */
	public void deregisterRecipient(Object recipient)
	{
		synchronized (this)
		{
			//
			// Validate that a non-null recipient was specified.
			//
			if (recipient == null)
			{
				throw new IllegalArgumentException(NULL_RECIPIENT_ERROR);
			}

			//
			// Make sure that the object being deregistered matches the currently registered recipient.
			//
			if (recipientObject != null && recipient != recipientObject)
			{
				// When no recipient is registered, any non-null argument passes this check.
				throw new MessageRecipientRegistrationException(RECIPIENT_MISMATCH_ERROR);
			}
			clearMappings();
		}
	}

	/**
	 * Dispatches an incoming message to the currently registered recipient. If no recipient is currently
	 * registered or the currently registered recipient does not have a message handler capable
	 * of processing the message, nothing is done.
	 *
	 * @param source Source of the message (could be a network connection, UDP datagram, etc.).
	 * @param message Message to be dispatched to registered recipient.
	 * @return <code>true</code> if the message is handled by a recipient handler, <code>false</code> if not.
	 * @throws IllegalArgumentException Thrown if the <code>source</code> argument is null or if the
	 * <code>message</code> argument is null.
	 * @throws MessageHandlerInvocationException Thrown if a problem occurs during handler method invocation.
	 */
	public boolean dispatch(S source, Message message) throws MessageHandlerInvocationException
	{
		synchronized (this)
		{
			if (source == null)
			{
				throw new IllegalArgumentException(NULL_MESSAGE_SOURCE_ERROR);
			}

			if (message == null)
			{
				throw new IllegalArgumentException(NULL_MESSAGE_ERROR);
			}
			// Lookup order is type, then identifier, then default. A message matching both a type
			// handler and an identifier handler goes only to the type handler.
			boolean messageHandled = false;

			//
			// First off, let's see if there is a handler registered for the specified message's type (or one of
			// its supertypes or interfaces).  If one is located, invoke the handler.
			//
			messageHandled = dispatchByType(source, message);

			//
			// If a type handler was not located, let's look for a message id handler that matches the message's id.
			//
			if (!messageHandled)
			{
				messageHandled = dispatchById(source, message);

				//
				// If a message id handler was not located, and a default message handler exists, then invoke it and flag
				// the fact that the message was processed.
				//
				if (!messageHandled && defaultHandlerInvoker != null)
				{
					// The default handler receives every message the two maps miss, so dispatch
					// returns true whenever a default handler is registered.
					defaultHandlerInvoker.invoke(source, message);
					messageHandled = true;
				}
			}
			return messageHandled;
		}
	}

	/**
	 * Converters are keyed by the type they produce, and a second converter for the same type
	 * replaces the first. Invokers keep the converter found at registration time, so converters
	 * registered later leave existing handlers unchanged.
	 */
	public void registerSourceConverter(MessageSourceConverter<S> converter)
	{
		synchronized (this)
		{
			sourceConverterMap.put(converter.getDerivedType(), converter);
		}
	}

	/**
	 * Returns null for sourceType itself and when no converter matches. The search tries each
	 * class, then the interfaces that class declares directly, then its superclass; interfaces
	 * extended by those interfaces are never tried. This method takes no lock of its own and is
	 * reached from registerRecipient under the lock.
	 */
	protected MessageSourceConverter<S> getSourceConverter(Class<?> sourceClass)
	{
		MessageSourceConverter<S> converter = null;

		Class<?> currentType = sourceClass;

		// No need to do anything if this class is the native source class.
		if (!sourceClass.equals(sourceType))
		{
			while (converter == null && currentType != null)
			{
				// First, check for the presence of the current type in the map.
				converter = sourceConverterMap.get(currentType);

				//
				// If nothing is found for the current type, walk the interfaces implemented
				// by that type.
				//
				if (converter == null)
				{
					Class<?>[] interfaces = currentType.getInterfaces();

					for (Class<?> intf : interfaces)
					{
						converter = sourceConverterMap.get(intf);

						if (converter != null)
						{
							break;
						}
					}
				}

				//
				// If things still aren't found, walk up the type hierarchy.
				//
				if (converter == null)
				{
					currentType = currentType.getSuperclass();
				}
			}
		}
		return (converter);
	}

	/**
	 * Creates the concrete implementation of the <code>HandlerInvoker</code> interface based on the source
	 * conversion type, if needed.
	 *
	 * @param m Method to be called to handle incoming messages.
	 * @param converter Converter to handle downcast of source parameter if <code>m</code> was written to
	 * accept a subclass of the native source class passed to the message dispatcher instance. If
	 * <code>m</code> takes the native source type for this message dispatcher instance, <code>converter</code>
	 * should be null.
	 */
	protected HandlerInvoker<S> createInvoker(Method m, MessageSourceConverter<S> converter)
	{
		HandlerInvoker<S> invoker = null;

		if (converter == null)
		{
			invoker = new DefaultHandlerInvoker(m);
		}
		else
		{
			invoker = new DerivedSourceTypeHandlerInvoker(m, converter);
		}

		return (invoker);
	}

	/**
	 * Attempt to match the specified message to a handler based on the specified message's type. If a match
	 * is found, then the corresponding message handler method is invoked.
	 *
	 * @param source Source of the message (could be a network connection, UDP datagram, etc.).
	 * @param message Message to be dispatched.
	 * @return <code>true</code> if a handler matching the message type was found and invoked, <code>false</code>
	 * if not.
	 * @throws MessageHandlerInvocationException Thrown if a problem occurs during handler method invocation.
	 */
	protected boolean dispatchByType(S source, Message message) throws MessageHandlerInvocationException
	{
		HandlerInvoker<S> invoker = null;

		if (handlerInvokerByTypeMap != null)
		{
			Class<?> currentType = message.getClass();

			// The most specific class in the hierarchy wins. At each level the class itself is
			// tried before its interfaces, and the interfaces are tried in declaration order.
			while (invoker == null && currentType != null)
			{
				// First, check for the presence of the current type in the map.
				invoker = handlerInvokerByTypeMap.get(currentType);

				//
				// If nothing is found for the current type, walk the interfaces implemented
				// by that type.
				//
				if (invoker == null)
				{
					Class<?>[] interfaces = currentType.getInterfaces();

					for (Class<?> intf : interfaces)
					{
						invoker = handlerInvokerByTypeMap.get(intf);

						if (invoker != null)
						{
							break;
						}
					}
				}

				//
				// If things still aren't found, walk up the type hierarchy.
				//
				if (invoker == null)
				{
					currentType = currentType.getSuperclass();
				}
			}

			if (invoker != null)
			{
				invoker.invoke(source, message);
			}
		}

		return (invoker != null);
	}

	/**
	 * Attempts to match the specified message to a handler method based on the specified message's identifier.
	 * If a match is found, then the corresponding message handler method is invoked.
	 *
	 * @param source Source of the message (could be a network connection, UDP datagram, etc.).
	 * @param message Message for which a match based on message id is searched.
	 * @return <code>true</code> if a handler matching the message id was found and invoked, <code>false</code>
	 * if not.
	 * @throws MessageHandlerInvocationException Thrown if a problem occurs during handler method invocation.
	 */
	protected boolean dispatchById(S source, Message message) throws MessageHandlerInvocationException
	{
		HandlerInvoker<S> invoker = null;

		if (handlerInvokerByIdMap != null)
		{
			invoker = handlerInvokerByIdMap.get(message.messageId());

			if (invoker != null)
			{
				invoker.invoke(source, message);
			}
		}

		return (invoker != null);
	}

	/**
	 * Invokes the specified message handler method on the current recipient.
	 *
	 * @param source Source of the message (could be a network connection, UDP datagram, etc.).
	 * @param m Method to be called to handle message.
	 * @param message Message to be handled by this invoker.
	 * @throws MessageHandlerInvocationException Thrown if the handler's message parameter does not accept the
	 * message's type or if the handler invocation fails.
	 */
	protected void invokeHandler(Object source, Method m, Message message) throws MessageHandlerInvocationException
	{
		// The lock is reentrant because dispatch already holds it on the way here. A handler may
		// therefore call back into this dispatcher on the same thread.
		synchronized (this)
		{
			// An identifier handler or the default handler may declare a narrower message type
			// than the message it receives. This check reports that as a
			// MessageHandlerInvocationException rather than a reflection failure.
			Class<?>[] parmTypes = m.getParameterTypes();

			//
			// Make sure that the handler method takes a parameter of the current message type.
			//
			if (!parmTypes[1].isAssignableFrom(message.getClass()))
			{
				throw new MessageHandlerInvocationException(String.format(HANDLER_PARM_MISMATCH_ERROR, m.getName(),
					recipientObject.getClass().getName(), parmTypes[1].getName(), message.getClass().getName()));
			}
			try
			{
				m.invoke(recipientObject, source, message);
			}
			catch (Exception e)
			{
				// Any failure, including an exception thrown by the handler itself and wrapped by
				// reflection, becomes a MessageHandlerInvocationException that carries the cause.
				throw new MessageHandlerInvocationException(String.format(HANDLER_INVOCATION_ERROR, m.getName(),
					recipientObject.getClass().getName(), e.toString()), e);
			}
		}
	}

	/**
	 * A handler must take exactly two parameters, with a Message second. The first parameter must
	 * have a converter, or be sourceType or a supertype of it. Returns that converter, or null when
	 * none is needed.
	 */
	protected MessageSourceConverter<S> validateHandlerMethod(Method m, Class<?>[] parmTypes)
	{
		//
		// Validate that the handler method takes exactly two parameters, the second being a Message.
		//
		if (parmTypes.length != 2 || !Message.class.isAssignableFrom(parmTypes[1]))
		{
			throw new MessageRecipientRegistrationException(String.format(INVALID_HANDLER_METHOD_ERROR, m.getName()));
		}

		//
		// Also, make sure that the first parameter is compatible with the message source's type.
		//
		Class<?> srcType = parmTypes[0];
		MessageSourceConverter<S> converter = getSourceConverter(srcType);

		if (converter == null && !srcType.isAssignableFrom(sourceType))
		{
			throw new MessageRecipientRegistrationException(
				String.format(INVALID_SOURCE_TYPE_ERROR, m.getName(), sourceType.getName()));
		}

		return (converter);
	}

	/**
	 * Adds the specified method to the internal message dispatching hashmap that maps message identifiers to their
	 * corresponding handling methods.
	 *
	 * @param command Message identifier (see Message class for details) for which the specified method should
	 * be called.
	 * @param m Method to call for message.
	 * @param converter Converts a publicly declared message source type for a message handler into the
	 * message dispatcher instance's native source type.
	 */
	protected void addMessageIdHandler(long command, Method m, MessageSourceConverter<S> converter)
	{
		//
		// Only add to mapping if this message id doesn't already have a registered handling method.
		//
		HandlerInvoker<S> invoker = getHandlerByIdMap().get(command);

		if (invoker != null)
		{
			throw new MessageRecipientRegistrationException(String.format(DUPLICATE_MESSAGE_ID_HANDLER_ERROR,
				m.getName(), command));
		}
		getHandlerByIdMap().put(command, createInvoker(m, converter));
	}

	/**
	 * Adds the specified method to the set of methods for handling messages based on the message type.
	 *
	 * @param messageType Message type for which the specified method should be called.
	 * @param m Method to call for message.
	 * @param converter Converts a publicly declared message source type for a message handler into the
	 * message dispatcher instance's native source type.
	 */
	protected void addMessageTypeHandler(Class<?> messageType, Method m, MessageSourceConverter<S> converter)
	{
		//
		// Only add to mapping if a mapping doesn't already exist for this message type.
		//
		HandlerInvoker<S> invoker = getHandlerByTypeMap().get(messageType);

		if (invoker != null)
		{
			throw new MessageRecipientRegistrationException(String.format(DUPLICATE_MESSAGE_TYPE_HANDLER_ERROR,
				m.getName(), messageType.getName()));
		}
		getHandlerByTypeMap().put(messageType, createInvoker(m, converter));
	}

	/**
	 * Removes mappings that previously existed for the currently registered recipient's message handling methods.
	 */
	protected void clearMappings()
	{
		// The maps are emptied rather than discarded and remain allocated for the next recipient.
		if (handlerInvokerByIdMap != null)
		{
			handlerInvokerByIdMap.clear();
		}
		if (handlerInvokerByTypeMap != null)
		{
			handlerInvokerByTypeMap.clear();
		}
		defaultHandlerInvoker = null;
	}

	/**
	 * Returns a reference to the <code>Map</code> which maps message identifiers to the corresponding registered
	 * message handler methods. If this <code>Map</code> does not already exist, it is first created and then returned
	 * to the caller.
	 */
	protected Map<Long, HandlerInvoker<S>> getHandlerByIdMap()
	{
		// The maps are created on first use and stay null until a handler is added, which is why
		// the dispatch methods check them for null.
		if (handlerInvokerByIdMap == null)
		{
			handlerInvokerByIdMap = new HashMap<Long, HandlerInvoker<S>>();
		}
		return (handlerInvokerByIdMap);
	}

	/**
	 * Returns a reference to the <code>Map</code> that maps message types to their corresponding handler methods.
	 * If this <code>Map</code> does not already exist, it is first created and then returned.
	 */
	protected Map<Class<?>, HandlerInvoker<S>> getHandlerByTypeMap()
	{
		if (handlerInvokerByTypeMap == null)
		{
			handlerInvokerByTypeMap = new HashMap<Class<?>, HandlerInvoker<S>>();
		}

		return (handlerInvokerByTypeMap);
	}

	/**
	 * Interface implemented by objects that capture the information required to invoke a message handler
	 * method at the time a message is dispatched.
	 */
	private interface HandlerInvoker<S>
	{
		/**
		 * Invokes the handler for the current message.
		 *
		 * @param source Message source (appropriately cast depending on implementing class).
		 * @param message Message being handled.
		 * @throws MessageHandlerInvocationException Thrown if a problem occurs during handler method invocation.
		 */
		void invoke(S source, Message message) throws MessageHandlerInvocationException;

		/**
		 * Returns the <code>Method</code> instance for the message handler method.
		 */
		Method getMethod();
	}

	/**
	 * Concrete implementation of <code>HandlerInvoker</code> used in cases where no downcast of the message
	 * source attached to <code>Message</code> instances is needed (when the declared message handler method takes
	 * the same source type as this dispatcher was declared to dispatch).
	 */
	private class DefaultHandlerInvoker implements HandlerInvoker<S>
	{
		private final Method method;

		/**
		 * Constructs a handler invoker instance with the specified method.
		 *
		 * @param m <code>Method</code> instance for the message handler.
		 */
		public DefaultHandlerInvoker(Method m)
		{
			method = m;
		}

		/**
		 * Returns the <code>Method</code> object for the message handler method being invoked by this
		 * object.
		 *
		 * @return <code>Method</code> instance for message handler.
		 */
		public Method getMethod()
		{
			return (method);
		}

		/**
		 * Invokes the handler for the current message -- simply calls invokeHandler with no downcast of the
		 * source.
		 *
		 * @param source Source (appropriately cast depending on implementing class).
		 * @param message Message being handled.
		 * @throws MessageHandlerInvocationException Thrown if a problem occurs during handler method invocation.
		 */
		public void invoke(S source, Message message) throws MessageHandlerInvocationException
		{
			invokeHandler(source, method, message);
		}
	}

	/**
	 * Concrete implementation of <code>HandlerInvoker</code> used in cases where the message
	 * handler method takes a descendant of the native source type and so needs its source
	 * converted to the declared subclass type when the handler method is invoked.
	 */
	private class DerivedSourceTypeHandlerInvoker implements HandlerInvoker<S>
	{
		private final Method method;
		private final MessageSourceConverter<S> messageSourceConverter;

		/**
		 * Constructs a handler invoker.
		 *
		 * @param m <code>Method</code> instance for the message handler.
		 * @param converter <code>MessageSourceConverter</code> for the source class.
		 */
		public DerivedSourceTypeHandlerInvoker(Method m, MessageSourceConverter<S> converter)
		{
			method = m;
			messageSourceConverter = converter;
		}

		public Method getMethod()
		{
			return (method);
		}

		/**
		 * Calls <code>invokeHandler</code>, using the converter to obtain the derived source type
		 * before passing it to <code>invokeHandler</code>.
		 *
		 * @param source Source of the message (could be a network connection, UDP datagram, etc.).
		 * @param message Message being handled.
		 * @throws MessageHandlerInvocationException Thrown if a problem occurs during handler method invocation.
		 */
		public void invoke(S source, Message message) throws MessageHandlerInvocationException
		{
			// The converter runs on every dispatch, before invokeHandler checks the message type.
			invokeHandler(messageSourceConverter.convertSource(source), method, message);
		}
	}
}
