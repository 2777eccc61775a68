package com.seltavio.dmzgateway.server;

import com.seltavio.common.mx.AbstractCompositeField;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;
import com.seltavio.common.net.Inet4AddressFilter;
import com.seltavio.common.net.Inet4AddressFilterTranslator;
import com.seltavio.common.net.InetAddressFilterIfc;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Models {@code IP Access} automatic configuration state.  The data managed by this state object includes:
 *
 * <ul>
 *
 *     <li> a set of banned IP addresses
 *
 * </ul>
 *
 * The set of banned IP addresses is unbounded with no other constraints applied to data elements of the set.  At this
 * time, all banned IP addresses take the form of IPv4 addresses.
 *
 */
public class IPAccessAutomaticConfiguration extends AbstractCompositeField
        implements IPAccessAutomaticConfigurationIfc {

    // Logging
    private final static Logger LOGGER = LoggerFactory.getLogger(IPAccessAutomaticConfiguration.class);

    // Bitmask
    private static final int BITMASK = 0xFF;

    // Data Members
    private final Set<InetAddressFilterIfc> bannedIPSet = new HashSet<>();

    /**
     * Construct a new {@link com.seltavio.dmzgateway.server.IPAccessAutomaticConfiguration} instance using the
     * given ID.
     *
     * @param id The ID to use in the construction of this {@link com.seltavio.dmzgateway.server.IPAccessAutomaticConfiguration}.
     */
    public IPAccessAutomaticConfiguration(long id) {
        // Let the parent class do its thing.
        super(id);
    }

    /**
     * Retrieve a {@link Set} of those IP addresses which are banned. A ban on a particular IP address will have the
     * effect of all future communication from that IP address being blocked until the ban is removed or the DMZ
     * Gateway Server is shutdown.  This method will never return <code>null</code>.
     *
     * @return A {@link Set} of those IP addresses which are banned.
     */
    public Set<InetAddressFilterIfc> getBannedIPSet() {
        // The live set is returned, not a copy, so callers change this object's state directly.
        return bannedIPSet;
    }

    /**
     * Reads a set of IP addresses from an underlying {@link MxInputStream}.
     *
     * @param inputStream The {@link MxInputStream} object from which IP addresses are read.
     */
    protected void readState(MxInputStream inputStream) throws IOException {
        // Cleared so that a read replaces the previous state rather than merging with it.
        bannedIPSet.clear();

        // The count is an unsigned 32-bit value, so it ranges from 0 to 4294967295.
        long count = inputStream.readUnsignedInt();
        // Loop through until there are no addresses left.
        while (count-- > 0) {
            // Each address is stored as an unsigned integer.
            long val = inputStream.readUnsignedInt();
            // Values that fail to convert are left out of the set, so a later write emits fewer
            // entries than were read.
            final Inet4AddressFilter ipAddressFilter = convertLongToInet4AddressFilter(val);
            if (ipAddressFilter != null) {
                this.bannedIPSet.add(ipAddressFilter);
            } else {
                // CHECKSTYLE_BRANCH: 1
                // Don't recycle null.  Shouldn't happen.
                LOGGER.error("Failed to convert long: " + val + " to Inet4AddressFilter.");
            }

        }
    }

    /**
     * Writes a set of IP addresses to the underlying {@link MxOutputStream}.
     *
     * @param outputStream The {@link MxOutputStream} object to which IP addresses are to be written.
     */
    protected void writeState(MxOutputStream outputStream) throws IOException {
        // The count is followed by the values in HashSet order, not read order. Each banned
        // address is written as its low octets, the form readState converts back.
        outputStream.writeUnsignedInteger(this.bannedIPSet.size());
        for (InetAddressFilterIfc bannedFilter : this.bannedIPSet) {
            outputStream.writeUnsignedInteger(Inet4AddressFilterTranslator.toLongs((Inet4AddressFilter) bannedFilter)[0]);
        }
    }

    /**
     * Compare the passed object for equality with this one.
     *
     * @param o The object with which to compare.
     * @return <b>true</b> if the objects are equal; <b>false</b> otherwise.
     */
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof IPAccessAutomaticConfiguration)) {
            return false;
        }

        // Equality is decided by the parent. The banned set is not compared here.
        return super.equals(o);
    }

    /**
     * Retrieve this object's hash code.
     *
     * @return This object's hash code.
     */
    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Converts a long to an {@link com.seltavio.common.net.Inet4AddressFilter} value.
     *
     * @param val The long value to convert to an IPv4 address in four byte, dot separated format e.g. ddd.ddd.ddd.ddd
     *            where each d represents a digit 0 through 9.
     * @return An {@link Inet4AddressFilter} for the address, or <code>null</code> if it could not be created.
     */
    public static Inet4AddressFilter convertLongToInet4AddressFilter(long val) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 4; ++i) {
            if (i > 0) {
                stringBuilder.append(".");
            }
            int shift = i * 8;
            // The mask keeps a single byte, so each octet is 0 to 255.
            stringBuilder.append((int) ((val >> shift) & BITMASK));
        }

        LOGGER.trace("convertLongToIPv4Address - long: " + val + " became: " + stringBuilder);

        final Inet4AddressFilter ipAddressFilter = Inet4AddressFilter.createFilter(stringBuilder.toString());
        if (ipAddressFilter == null) {
            LOGGER.error("Failed to translate Inet4AddressFilter: " + stringBuilder);
        }
        return ipAddressFilter;
    }

}
