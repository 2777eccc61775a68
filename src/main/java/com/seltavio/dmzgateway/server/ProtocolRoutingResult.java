package com.seltavio.dmzgateway.server;

/**
 * A protocol routing result represents the result of a protocol routing
 * operation. It determines wheter protocol routing was successful and
 * indicates how much additional data (if any) is required when protocol
 * routing could not be completed due to insufficient data.
 *
 * @param <T> the type of the object for which protocol routing is
 *            performed; for example, a SocketChannel instance among others.
 */
public class ProtocolRoutingResult<T> {

	/**
	 * NEED_ADDITIONAL_DATA: nothing matched yet. PROCESSED_NEED_ADDITIONAL_DATA: something
	 * matched, but the remainder is too short. PROCESSED_WITH_EXCESS: matched, with unread bytes
	 * left.
	 */
	public static enum Result { NEED_ADDITIONAL_DATA, PROCESSED, PROCESSED_WITH_EXCESS, PROCESSED_NEED_ADDITIONAL_DATA, NO_MATCH }

	private final int minDataSizeRequired;
	private final Result routingResult;
	private final T sourceObj;

	/**
	 * Constructor
	 */
	ProtocolRoutingResult(final T source, final Result pResult, final int amountOfRequiredData) {
		this.sourceObj = source;
		this.routingResult = pResult;
		// For the need-data results, the bytes to wait for. Otherwise the router's minimum, which
		// may be -1.
		this.minDataSizeRequired = amountOfRequiredData;
	}

	/**
	 * Returns this result's type.
	 * @return this result's type
	 */
	public Result result() {
		return this.routingResult;
	}

	/**
	 * Returns the minimum number of bytes of data required.
	 *
	 * @return the minimum number of bytes of data required to process the
	 *         provided data stream.
	 */
	public int minimumDataLengthRequired() {
		return this.minDataSizeRequired;
	}
    /**
     * Returns the <code>source</code> for which this <code>ProtocolRoutingResult</code>
     * was generated.
     * @return the source
     */
    public T source() {
        return this.sourceObj;
    }
} // end ProtocolRoutingResult
