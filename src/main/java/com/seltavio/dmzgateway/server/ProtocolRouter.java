package com.seltavio.dmzgateway.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A protocol router invokes registered protocol handlers until one signals a match
 * or no more handlers remain.
 * <P>
 *
 * @param <T> the type of the object for which protocol routing is
 *            performed; for example, a SocketChannel instance among others.
 */
public final class ProtocolRouter<T> {
	private final static Logger LOGGER = LoggerFactory.getLogger(ProtocolRouter.class);

	private List<ProtocolHandlerFactory<T>> handlerFactoryList;
	/**
	 * -1 means no factory registered yet; minimumDataLength() reports it as 0, but
	 * invokeHandlers() and the results it builds use the raw value.
	 */
	private int minDataLength = -1;

    //
	// Operations
	//

	/**
	 * Registers the specified protocol handler with this router. Protocol
	 * handlers can be registered multiple times, but subsequent
	 * registrations will be ignored. If  more
	 * than one protocol handler can handle the same data stream, the order in
	 * which they are registered determines the sequence in which they will be
	 * invoked.
	 *
	 * @param handlerFactory the protocol handler to be registered; may not be
	 *        null
	 * @throws IllegalArgumentException thrown if handlerFactory is
	 *         null.
	 */
	public void registerHandlerFactory(final ProtocolHandlerFactory<T> handlerFactory) {
		if (handlerFactory == null) {
			throw new IllegalArgumentException("null handler factory specified.");
		}

		// A factory already in the list (by equals) is skipped entirely, so it neither moves
		// position nor affects minDataLength. Registration order is invocation order.
		if (!this.factories().contains(handlerFactory)) {
			// keep the smallest minimum data length of all registered handlers
			if (this.minDataLength == -1 || handlerFactory.minimumDataLength() < this.minDataLength) {
				this.minDataLength = handlerFactory.minimumDataLength();
			}
			this.factories().add(handlerFactory);
		}
	} // end registerHandlerFactory()

    public int minimumDataLength() {
        // Hides the -1 sentinel so callers never see a negative length.
        return this.minDataLength == -1 ? 0 : this.minDataLength;
    }

	/**
	 * Processes the specified data stream using the registered protocol
	 * handlers. Processing continues until a protocol handler signals a match
	 * , of if no protocol
	 * handlers are left. Note that the sequence in which protocol handlers
	 * are invoked depends on the order in which they are registered with the
	 * router.
	 *
	 * @param sourceObject the object to be processed
	 * @param dataStream   a data stream that provides data to the protocol
	 *        handlers. If the input stream does not support the mark and reset
	 *        methods, it is wrapped in a buffered input stream, as protocol
	 *        handlers assume that they can reset the state of the stream so
	 *        the next protocol handler may process the data again.
	 * @return a result object that determines where the data stream matched a
	 *         protocol handler, whether it matched a protocol handler but also
	 *         needs additional data or if it did not match any registered
	 *         protocol handler
	 * @throws IOException if any I/O errors occur
	 */
	public ProtocolRoutingResult<T> process(final T sourceObject, final InputStream dataStream, ForwardingManagerTracker<T> tracker) throws IOException {
		if (sourceObject == null) {
			throw new IllegalArgumentException("null source object specified");
		}

		if (dataStream == null) {
			throw new IllegalArgumentException("null inputstream specified");
		}

		// Ensure that dataStream supports mark()
		InputStream inputStream = dataStream;
		// Handlers read the stream and each failed one must be rewound with reset() so the next
		// handler sees the same bytes.
		if (!inputStream.markSupported()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("InputStream does not support marking. Wrapped input stream in a buffered input stream.");
			}
			// From here on only the wrapper is read, so bytes it buffers are no longer available
			// through dataStream itself.
			inputStream = new BufferedInputStream(dataStream);
		} // end-if: input stream does not support mark/reset

		// invoke handlers
		return this.invokeHandlers(sourceObject, inputStream, tracker);
	} // end process

	//
	// Protected methods
	//

	/*
	 * Invokes the registered protocol handlers on the specified data until one
	 * of them matches.
	 */
	protected ProtocolRoutingResult<T> invokeHandlers(final T sourceObject, final InputStream dataStream, ForwardingManagerTracker<T> tracker) throws IOException {

		boolean response_matchFound = false;
		boolean   workflow_done = false;

		int  workflow_iterationCounter = 0;
		int  workflow_bytesAvailable;

		int    response_additionalDataAmountNeeded = 0;

		// Preserve debugging variables at the method scope rather than block scope
		boolean matchFoundThisPass = false;
		boolean transitionedThisPass = false;

		// Each pass offers the stream to all handlers until one matches. After a match the loop
		// repeats while bytes remain, so several messages in one buffer are routed in one call.
		do {
			workflow_iterationCounter = workflow_iterationCounter + 1;
			workflow_bytesAvailable = dataStream.available();

			// Never true with no factories registered (-1). Example: minimum 4, 3 bytes available:
			// stop and ask for 4. If an earlier pass matched, the result becomes
			// PROCESSED_NEED_ADDITIONAL_DATA.
			if (workflow_bytesAvailable < this.minDataLength) {
				response_additionalDataAmountNeeded = this.minDataLength;
				break; // provided more data may fulfill a protocol handler requirement
			} // end-if: not enough data available to process a message

			matchFoundThisPass = false;
			transitionedThisPass = false;

			// Fresh handler instances every pass; the loop stops at the first match.
			for (Iterator<ProtocolHandler<T>> iterator = this.instantiateHandlers().iterator(); !matchFoundThisPass && iterator.hasNext();) {
                ProtocolHandler h = iterator.next();

				// The read limit equals the bytes currently available, so reset() holds as long as
				// a handler reads no further than that.
				dataStream.mark(dataStream.available()); // always mark input
				boolean hadManagerBefore = tracker != null && tracker.getForwardingManager(sourceObject) != null;
				ProtocolHandler.Result handlerResult = h.process(sourceObject, dataStream); //invoke protocol handler

				// True when this handler attached a forwarding manager to the source. That ends
				// routing even if bytes remain, leaving them in the stream.
				transitionedThisPass = !hadManagerBefore && (tracker != null && tracker.getForwardingManager(sourceObject) != null);

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Handler: " + h + " returned result: " + handlerResult);
				}

				switch (handlerResult) {
					case PROTOCOL_NO_MATCH: // handler did not match, reset and continue with next
						dataStream.reset();
						break;

					// No reset: the stream stays positioned after what the handler consumed.
					case PROTOCOL_MATCH:    // handler has matched
						response_matchFound = true;
						response_additionalDataAmountNeeded = 0;
						matchFoundThisPass = true;
						break;

					case NEED_ADDITIONAL_DATA:
						dataStream.reset();
						// Among handlers asking for more data, keep the smallest requirement.
						if (response_additionalDataAmountNeeded == 0 || h.minimumDataLength() < response_additionalDataAmountNeeded) {
							response_additionalDataAmountNeeded = h.minimumDataLength();
						} // end-if: this handler needs fewer more bytes
		            default:
		            	break;
				} // end-switch: handler result
			} // end-for: iterating through all handlers

			// A matching pass restarts the iteration count. Another pass is made only if bytes
			// remain and no forwarding manager was just attached.
			if (matchFoundThisPass) {
				workflow_iterationCounter = 0;
				if (transitionedThisPass || dataStream.available() == 0) {
					workflow_done = true;
				} else {
					workflow_done = false;
				}
			} else if (response_matchFound) {
				workflow_done = true;
			} else {
				// Nothing has matched yet. If the available count changed during the pass, retry;
				// otherwise stop.
				if(dataStream.available() > 0) {
					if (dataStream.available() == workflow_bytesAvailable) workflow_done = true; else workflow_done = false;
				} else {
					workflow_done = true;
				}
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(
						  "Bottom of invokeHandlers() loop: _matchFoundThisPass: " + matchFoundThisPass
						+ ", _transitionedThisPass: " + transitionedThisPass
						+ ", _matchFound: " + response_matchFound
						+ ", _additionalDataAmountNeeded: " + response_additionalDataAmountNeeded
						+ ", pInputStream.available(): " + dataStream.available()
						+ ", _bytesAvailable: " + workflow_bytesAvailable
						+ ", _iterationCounter: " + workflow_iterationCounter
						+ ", _done: " + workflow_done
						);
			}

			// Caps consecutive passes without a match at 10. From the second pass on, each retry
			// waits 10 ms first.
			if (workflow_iterationCounter > 10) {
				LOGGER.error("Iteration Counter exceeded.  Dumping stack and exiting loop.", new Exception("Stack Drop"));
				LOGGER.error(
						  "State of Interation Counter Exceeded: _matchFoundThisPass: " + matchFoundThisPass
						+ ", _transitionedThisPass: " + transitionedThisPass
						+ ", _matchFound: " + response_matchFound
						+ ", _additionalDataAmountNeeded: " + response_additionalDataAmountNeeded
						+ ", pInputStream.available(): " + dataStream.available()
						+ ", _bytesAvailable: " + workflow_bytesAvailable
						+ ", _iterationCounter: " + workflow_iterationCounter
						+ ", _done: " + workflow_done
						);
				workflow_done = true;
			} else if (workflow_iterationCounter > 1) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.error("Caught unexpected InterruptedException", e);
				}
			}

		} while (!workflow_done);

		ProtocolRoutingResult<T> response = null;

		ProtocolRoutingResult.Result result_status = null;

		// A data shortfall takes precedence over a plain match.
		if (response_additionalDataAmountNeeded > 0) {
			response = new ProtocolRoutingResult<T>(sourceObject, response_matchFound ?
					ProtocolRoutingResult.Result.PROCESSED_NEED_ADDITIONAL_DATA :
					ProtocolRoutingResult.Result.NEED_ADDITIONAL_DATA,
					response_additionalDataAmountNeeded);
		} else if (response_matchFound) {
			// Bytes left after the last match make the result PROCESSED_WITH_EXCESS.
			result_status = dataStream.available() > 0 ?
					ProtocolRoutingResult.Result.PROCESSED_WITH_EXCESS :
					ProtocolRoutingResult.Result.PROCESSED;
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("ProtocolRouter: matchFound and result is: " + result_status);
			}
			response = new ProtocolRoutingResult<T>(
					sourceObject,
					result_status,
					this.minDataLength);
		} else {
			// Carries minDataLength as is, which is -1 when no factory is registered.
			response = new ProtocolRoutingResult<T>(
					sourceObject,
					ProtocolRoutingResult.Result.NO_MATCH,
					this.minDataLength);
		} // end-if: additional data needed
		return response;
	} // end invokeHandlers()

	/*
	 * Returns a list containing a new handler from each registered factory, in
	 * the order the factories were registered with this router.
	 */
	protected List<ProtocolHandler<T>> instantiateHandlers() {
		// One new handler per factory per call, in registration order.
		List<ProtocolHandler<T>> result = new ArrayList<ProtocolHandler<T>>();
		for (final ProtocolHandlerFactory<T> factory : this.factories()) {
			result.add(factory.getHandler());
		}
		return result;
	} // end instantiateHandlers

    /*
     * Returns a list of registered <code>ProtocolHandlerFactory</code>s.
     */
	protected List<ProtocolHandlerFactory<T>> factories() {
		// Created lazily on first use.
		if (this.handlerFactoryList == null) {
			this.handlerFactoryList = new ArrayList<ProtocolHandlerFactory<T>>();
		}
		return this.handlerFactoryList;
	}
} // end ProtocolRouter
