package com.seltavio.common.net;

import java.net.InetAddress;

/**
 * Interface definition for an object that can determine if a given
 * <code>InetAddress</code> matches the rules defined by the filter.
 * <p>
 * A filter can be as simple as a single IP address, or a complex subnet.
 */
public interface InetAddressFilterIfc
{
    /**
     * Attempts to determine if this filter matches this address, ie: if the
     * address matches the filter.
     *
     * @param inetAddress the address to test against the filter to see if the
     *                address "matches"
     *
     * @return true if inetAddress is within this filter; otherwise false
     */
    boolean matches(InetAddress inetAddress);
}
