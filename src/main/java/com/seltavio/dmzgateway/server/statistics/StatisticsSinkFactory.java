package com.seltavio.dmzgateway.server.statistics;

import java.net.InetAddress;

/**
 * <code>StatisticsSinkFactory</code> represents any factory that is capable of returning a statistics sink for a given
 * server address.
 * 
 * 
 */
public interface StatisticsSinkFactory {

	/**
	 * ProfileStatistics creates the sink for an address on the first request and returns that same
	 * sink afterwards.
	 */
	StatisticsSink getSink(InetAddress serverAddress);
}
