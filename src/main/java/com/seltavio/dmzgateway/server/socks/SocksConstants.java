package com.seltavio.dmzgateway.server.socks;

/**
 * <code>SocksConstants</code>
 *
 * 
 */
public final class SocksConstants {

	/** The SOCKS 5 protocol version number */
	public static final int SOCKS_5_VERSION_NUMBER = 5;

	/** The reserved value byte */
	public static final int RESERVED_VALUE = 0;

	/**
	 * Holder of constants only; never instantiated.
	 */
	private SocksConstants() {}
}
