package com.seltavio.dmzgateway.server.statistics;

import com.seltavio.common.util.MutableUnsignedLong;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * <code>Statistics</code> represents a set of network statistics.
 * 
 * 
 */
public class Statistics implements StatisticsSink {

	/**
	 * Each counter is guarded by its own monitor, so reading several counters does not give one
	 * atomic snapshot.
	 */
	private final MutableUnsignedLong acceptedConnectionsCount;

	private final MutableUnsignedLong refusedConnectionsCount;

	private final MutableUnsignedLong clientBytesRead;

	private final MutableUnsignedLong serverBytesRead;

	private final MutableUnsignedLong clientBytesWritten;

	private final MutableUnsignedLong serverBytesWritten;

	/**
	 * The deltas are set only by setValue and stay null before its first call; the per-second
	 * methods return zero while they are null.
	 */
	private MutableUnsignedLong clientBytesReadDelta;

	private MutableUnsignedLong serverBytesReadDelta;

	private MutableUnsignedLong clientBytesWrittenDelta;

	private MutableUnsignedLong serverBytesWrittenDelta;

	/**
	 * Constructs a new <code>Statistics</code> object with statistics set to
	 * zero.
	 */
	public Statistics() {
		acceptedConnectionsCount = new MutableUnsignedLong();
		refusedConnectionsCount = new MutableUnsignedLong();
		clientBytesRead = new MutableUnsignedLong();
		serverBytesRead = new MutableUnsignedLong();
		clientBytesWritten = new MutableUnsignedLong();
		serverBytesWritten = new MutableUnsignedLong();
	}

	/**
	 * Constructs a new <code>Statistics</code> using the supplied starting values.
	 * 
	 * @param initialStats the initial statistics.
	 */
	public Statistics(Statistics initialStats) {
		// The copy leaves the deltas unset, so the copied object reports zero rates until setValue
		// is called on it.
		acceptedConnectionsCount = new MutableUnsignedLong(initialStats.acceptedConnectionsCount);
		refusedConnectionsCount = new MutableUnsignedLong(initialStats.refusedConnectionsCount);
		clientBytesRead = new MutableUnsignedLong(initialStats.clientBytesRead);
		serverBytesRead = new MutableUnsignedLong(initialStats.serverBytesRead);
		clientBytesWritten = new MutableUnsignedLong(initialStats.clientBytesWritten);
		serverBytesWritten = new MutableUnsignedLong(initialStats.serverBytesWritten);
	}

	/**
	 * Constructs a new <code>Statistics</code> using the supplied starting values.
	 *
	 * @param connectionsAccepted initial connections accepted
	 * @param connectionsRefused initial connections refused
	 * @param clientBytesRead initial bytes read from the client
	 * @param serverBytesRead initial bytes read from the server
	 * @param clientBytesWritten initial bytes written to the client
	 * @param serverBytesWritten initial bytes written to the server
	 */
	public Statistics(BigInteger connectionsAccepted, BigInteger connectionsRefused,
	                  BigInteger clientBytesRead, BigInteger serverBytesRead,
	                  BigInteger clientBytesWritten, BigInteger serverBytesWritten) {
		acceptedConnectionsCount = new MutableUnsignedLong(connectionsAccepted);
		refusedConnectionsCount = new MutableUnsignedLong(connectionsRefused);
		this.clientBytesRead = new MutableUnsignedLong(clientBytesRead);
		this.serverBytesRead = new MutableUnsignedLong(serverBytesRead);
		this.clientBytesWritten = new MutableUnsignedLong(clientBytesWritten);
		this.serverBytesWritten = new MutableUnsignedLong(serverBytesWritten);
	}

	/**
	 * Increments the total bytes received from the client by the specified
	 * amount.
	 * 
	 * @param byteCount
	 *            the number of received bytes to record
	 */
	@Override
	public void recordClientRead(int byteCount) {
		synchronized (clientBytesRead) {
			clientBytesRead.addTo(byteCount);
		}
	}

	/**
	 * Increments the total bytes received from the server by the specified
	 * amount.
	 * 
	 * @param byteCount
	 *            the number of received bytes to record
	 */
	@Override
	public void recordServerRead(int byteCount) {
		synchronized (serverBytesRead) {
			serverBytesRead.addTo(byteCount);
		}
	}

	/**
	 * Increments the total bytes sent to the client by the specified amount.
	 * 
	 * @param byteCount
	 *            the number of sent bytes to record
	 */
	@Override
	public void recordClientWrite(int byteCount) {
		synchronized (clientBytesWritten) {
			clientBytesWritten.addTo(byteCount);
		}
	}

	/**
	 * Increments the total bytes sent to the server by the specified amount.
	 * 
	 * @param byteCount
	 *            the number of sent bytes to record
	 */
	@Override
	public void recordServerWrite(int byteCount) {
		synchronized (serverBytesWritten) {
			serverBytesWritten.addTo(byteCount);
		}
	}

	/**
	 * Increments the accepted connection count.
	 */
	@Override
	public void recordClientConnectionAccepted() {
		synchronized (acceptedConnectionsCount) {
			acceptedConnectionsCount.increment();
		}
	}

	/**
	 * Increments the refused connection count.
	 */
	@Override
	public void recordClientConnectionRefused() {
		synchronized (refusedConnectionsCount) {
			refusedConnectionsCount.increment();
		}
	}

	/**
	 * Returns the total bytes received from the client.
	 * 
	 * @return the bytes received
	 */
	public BigInteger clientBytesRead() {
		BigInteger result;
		synchronized (clientBytesRead) {
			result = clientBytesRead.bigIntValue();
		}
		return result;
	}

	/**
	 * Returns the total bytes received from the server.
	 * 
	 * @return the bytes received
	 */
	public BigInteger serverBytesRead() {
		BigInteger result;
		synchronized (serverBytesRead) {
			result = serverBytesRead.bigIntValue();
		}
		return result;
	}

	/**
	 * Returns the total bytes sent to the client.
	 * 
	 * @return the bytes sent
	 */
	public BigInteger clientBytesWritten() {
		BigInteger result;
		synchronized (clientBytesWritten) {
			result = clientBytesWritten.bigIntValue();
		}
		return result;
	}

	/**
	 * Returns the total bytes sent to the server.
	 * 
	 * @return the bytes sent
	 */
	public BigInteger serverBytesWritten() {
		BigInteger result;
		synchronized (serverBytesWritten) {
			result = serverBytesWritten.bigIntValue();
		}
		return result;
	}

	/**
	 * @return connections accepted
	 */
	public BigInteger connectionsAccepted() {
		BigInteger result;
		synchronized (acceptedConnectionsCount) {
			result = acceptedConnectionsCount.bigIntValue();
		}
		return result;
	}

	/**
	 * @return connections refused
	 */
	public BigInteger connectionsRefused() {
		BigInteger result;
		synchronized (refusedConnectionsCount) {
			result = refusedConnectionsCount.bigIntValue();
		}
		return result;
	}

	/**
	 * Adds the specified statistics to this entry.
	 * 
	 * @param statistics
	 *            the statistics to add
	 */
	public void addFrom(final Statistics statistics) {
		synchronized (acceptedConnectionsCount) {
			acceptedConnectionsCount.addTo(statistics.acceptedConnectionsCount);
		}
		synchronized (refusedConnectionsCount) {
			refusedConnectionsCount.addTo(statistics.refusedConnectionsCount);
		}
		synchronized (clientBytesRead) {
			clientBytesRead.addTo(statistics.clientBytesRead);
		}
		synchronized (serverBytesRead) {
			serverBytesRead.addTo(statistics.serverBytesRead);
		}
		synchronized (clientBytesWritten) {
			clientBytesWritten.addTo(statistics.clientBytesWritten);
		}
		synchronized (serverBytesWritten) {
			serverBytesWritten.addTo(statistics.serverBytesWritten);
		}
	}

	/**
	 * Sets the value to the specified statistics and records the byte count changes from the old values
	 * @param statistics
	 *            the new statistics
	 */
	public void setValue(final Statistics statistics) {
		// Connection counts are overwritten without recording a delta; only the four byte counters
		// track change.
		synchronized (acceptedConnectionsCount) {
			acceptedConnectionsCount.setValue(statistics.acceptedConnectionsCount);
		}
		synchronized (refusedConnectionsCount) {
			refusedConnectionsCount.setValue(statistics.refusedConnectionsCount);
		}
		synchronized (clientBytesRead) {
			// The delta must be taken before the overwrite, as new minus old. For example, 1000
			// before and 4000 now gives a delta of 3000.
			clientBytesReadDelta = statistics.clientBytesRead.subtract(clientBytesRead);
			clientBytesRead.setValue(statistics.clientBytesRead);
		}
		synchronized (serverBytesRead) {
			serverBytesReadDelta = statistics.serverBytesRead.subtract(serverBytesRead);
			serverBytesRead.setValue(statistics.serverBytesRead);
		}
		synchronized (clientBytesWritten) {
			clientBytesWrittenDelta = statistics.clientBytesWritten.subtract(clientBytesWritten);
			clientBytesWritten.setValue(statistics.clientBytesWritten);
		}
		synchronized (serverBytesWritten) {
			serverBytesWrittenDelta = statistics.serverBytesWritten.subtract(serverBytesWritten);
			serverBytesWritten.setValue(statistics.serverBytesWritten);
		}
	}

	/**
	 * Resets all statistics to 0
	 */
	public void clear() {
		// The deltas are left unchanged, so the rates still reflect the last setValue.
		acceptedConnectionsCount.setValue(0L);
		refusedConnectionsCount.setValue(0L);
		clientBytesRead.setValue(0L);
		serverBytesRead.setValue(0L);
		clientBytesWritten.setValue(0L);
		serverBytesWritten.setValue(0L);
	}


	/**
	 * Rate is the last delta divided by the interval. A zero or negative interval, or no delta
	 * yet, gives zero instead of a division by zero.
	 */
	public BigInteger clientBytesReadPerSecond(int intervalInSeconds) {
		synchronized (clientBytesRead) {
			if (clientBytesReadDelta != null && intervalInSeconds > 0) {
				// The quotient keeps the dividend's scale of 0, so it is rounded half-up to a
				// whole number. For example, 3000 bytes over 7 s is 428.57, reported as 429.
				return new BigDecimal(clientBytesReadDelta.bigIntValue())
					.divide(BigDecimal.valueOf(intervalInSeconds), RoundingMode.HALF_UP).toBigInteger();
			} else {
				return BigInteger.ZERO;
			}
		}
	}

	public BigInteger clientBytesWrittenPerSecond(int intervalInSeconds) {
		synchronized (clientBytesWritten) {
			if (clientBytesWrittenDelta != null && intervalInSeconds > 0) {
				return new BigDecimal(clientBytesWrittenDelta.bigIntValue())
					.divide(BigDecimal.valueOf(intervalInSeconds), RoundingMode.HALF_UP).toBigInteger();
			} else {
				return BigInteger.ZERO;
			}
		}
	}

	public BigInteger serverBytesReadPerSecond(int intervalInSeconds) {
		synchronized (serverBytesRead) {
			if (serverBytesReadDelta != null && intervalInSeconds > 0) {
				return new BigDecimal(serverBytesReadDelta.bigIntValue())
					.divide(BigDecimal.valueOf(intervalInSeconds), RoundingMode.HALF_UP).toBigInteger();
			} else {
				return BigInteger.ZERO;
			}
		}
	}

	public BigInteger serverBytesWrittenPerSecond(int intervalInSeconds) {
		synchronized (serverBytesWritten) {
			if (serverBytesWrittenDelta != null && intervalInSeconds > 0) {
				return new BigDecimal(serverBytesWrittenDelta.bigIntValue())
					.divide(BigDecimal.valueOf(intervalInSeconds), RoundingMode.HALF_UP).toBigInteger();
			} else {
				return BigInteger.ZERO;
			}
		}
	}
}
