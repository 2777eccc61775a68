package com.seltavio.dmzgateway.server;

import com.seltavio.common.net.InetAddressFilterIfc;

import java.util.Set;

/**
 * Interface used to enforce equality of implemented and non-implemented methods.
 * <p>
 * Models {@code IP Access} automatic configuration state.  The data managed by this state object includes:
 * <ul>
 * <li> a set of banned IP addresses
 * </ul>
 * The set of banned IP addresses is unbounded with no other constraints applied to data elements of the set.
 *
 */
public interface IPAccessAutomaticConfigurationIfc {


    /**
     * Retrieve a {@link Set} of those IP addresses which are banned. A ban on a particular IP address will have the
     * effect of all future communication from that IP address being blocked until the ban is removed or the DMZ
     * Gateway Server is shutdown.  This method will never return <code>null</code>.
     * <p>
     * @return A {@link Set} of those IP addresses which are banned.
     */
    Set<InetAddressFilterIfc> getBannedIPSet();

    /**
     * Compare the passed object for equality with this one.
     *
     * @param val The object with which to compare.
     * @return <b>true</b> if the objects are equal; <b>false</b> otherwise.
     */
    boolean equals(Object val);

    /**
     * Generate a hash code for this instance and return it.
     *
     * @return A hash code for this instance.
     */
    int hashCode();

}
