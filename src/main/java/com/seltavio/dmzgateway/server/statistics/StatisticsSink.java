package com.seltavio.dmzgateway.server.statistics;

/**
 * <code>StatisticsSink</code> is an interface that all objects interested in receiving network statistics must
 * implement.
 *
 *
 */
public interface StatisticsSink {

	/**
	 * Method that must be called to indicate that the specified number of bytes has been read from the client.
	 *
	 * @param byteCount the number of bytes read from the client.
	 */
	void recordClientRead(int byteCount);

	/**
	 * Method that must be called to indicate that the specified number of bytes has been read from the server.
	 *
	 * @param byteCount the number of bytes read from the server.
	 */
	void recordServerRead(int byteCount);

	/**
	 * Method that must be called to indicate that the specified number of bytes has been written to the client.
	 *
	 * @param byteCount the number of bytes written to the client.
	 */
	void recordClientWrite(int byteCount);

	/**
	 * Method that must be called to indicate that the specified number of bytes has been written to the server.
	 *
	 * @param byteCount the number of bytes written to the server.
	 */
	void recordServerWrite(int byteCount);

    /**
     * Method that must be called to indicate that a client connection has been accepted.
     */
    void recordClientConnectionAccepted();

    /**
     * Method that must be called to indicate that a client connection has been refused, for any reason.
     */
    void recordClientConnectionRefused();
}
