/*
 * Defines the statistics table's columns in display order, pairing each with a title read from
 * this enum's resources and the value class its cells hold. The value class steers rendering:
 * BigInteger cells are shown rounded to kilobytes, other numbers are right-aligned, and an
 * InetAddress is shown as its host address.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * An enum with the entries for all columns in the statistics table view.
 */
enum StatisticsTableColumnId {
	
	// Columns
	PROFILE("ProfileColumnTitle", String.class),
	SERVER_IP_ADDRESS("ServerIpAddressColumnTitle", InetAddress.class),
	/**
	 * BigInteger columns are rendered in kilobytes, with the exact byte value shown as the tool
	 * tip.
	 */
	CLIENT_BYTES_READ("ClientBytesReadColumnTitle", BigInteger.class),
	CLIENT_BYTES_WRITTEN("ClientBytesWrittenColumnTitle", BigInteger.class),
	SERVER_BYTES_READ("ServerBytesReadColumnTitle", BigInteger.class),
	SERVER_BYTES_WRITTEN("ServerBytesWrittenColumnTitle", BigInteger.class),
	CLIENT_BYTES_READ_PER_SEC(
		"ClientBytesReadPerSecondColumnTitle",
		BigInteger.class
	),
	CLIENT_BYTES_WRITTEN_PER_SEC(
		"ClientBytesWrittenPerSecondColumnTitle",
		BigInteger.class
	),
	SERVER_BYTES_READ_PER_SEC(
		"ServerBytesReadPerSecondColumnTitle",
		BigInteger.class
	),
	SERVER_BYTES_WRITTEN_PER_SEC(
		"ServerBytesWrittenPerSecondColumnTitle",
		BigInteger.class
	),
	/**
	 * Long counts are right-aligned but not converted to kilobytes.
	 */
	ACCEPTED_CLIENT_CONNECTION_COUNT(
		"AcceptedClientConnectionCountColumnTitle",
		Long.class
	),
	REJECTED_CLIENT_CONNECTION_COUNT(
		"RejectedClientConnectionCountColumnTitle",
		Long.class
	);
	
	private final String columnName;
	private final Class<?> columnClass;
	
	/**
	 * Sets an empty title and loads no resource; every constant above passes a title key and so
	 * uses the other constructor.
	 */
	private StatisticsTableColumnId(final Class<?> columnClass) {
		this.columnClass = columnClass;
		columnName = "";
	}
	
	private StatisticsTableColumnId(
		final String columnNameResourceName,
		final Class<?> columnClass) {
		
		// Titles are resolved once, when the enum is initialized, through a new loader for each
		// constant.
		columnName = new ResourceLoader(StatisticsTableColumnId.class).getString(columnNameResourceName);
		this.columnClass = columnClass;
	}

	/**
	 * @return Returns the columnName.
	 */
	public String columnName() {
		return columnName;
	}

	/**
	 * @return Returns the columnClass.
	 */
	public Class<?> columnClass() {
		return columnClass;
	}
	
}
