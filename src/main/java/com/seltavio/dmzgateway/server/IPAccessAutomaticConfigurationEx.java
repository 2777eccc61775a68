package com.seltavio.dmzgateway.server;

import com.seltavio.common.mx.AbstractCompositeField;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;
import com.seltavio.common.net.InetAddressFilter;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.InetAddressFilterTranslator;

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
 * The set of banned IP addresses is unbounded with no other constraints applied to data elements of the set.
 *
 */
public class IPAccessAutomaticConfigurationEx extends AbstractCompositeField
        implements IPAccessAutomaticConfigurationIfc {

    // Logging
    private final static Logger LOGGER = LoggerFactory.getLogger(IPAccessAutomaticConfigurationEx.class);

    // Data Members
    private final Set<InetAddressFilterIfc> bannedIPSet = new HashSet<>();

    /**
     * Construct a new {@link IPAccessAutomaticConfigurationEx} instance using the
     * given ID.
     *
     * @param id The ID to use in the construction of this {@link IPAccessAutomaticConfigurationEx}.
     */
    public IPAccessAutomaticConfigurationEx(final long id) {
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
        return this.bannedIPSet;
    }

    /**
     * Reads a set of IP addresses from an underlying {@link MxInputStream}.
     *
     * @param inputStream The {@link MxInputStream} object from which IP addresses are read.
     */
    protected void readState(final MxInputStream inputStream) throws IOException {
        // Cleared so that a read replaces the previous state rather than merging with it.
        this.bannedIPSet.clear();

        long count = inputStream.readUnsignedInt();
        LOGGER.debug("Autoban list size: " + count);
        // Loop through until there are no addresses left.
        while (count-- > 0) {
            // Entries that come back null are logged and left out, so the set may end up smaller
            // than the count read.
            final InetAddressFilter readMask = InetAddressFilterTranslator.fromStream(inputStream);
            // CHECKSTYLE_BRANCH: 1
            if (readMask != null) {
                this.bannedIPSet.add(readMask);
            } else {
                // CHECKSTYLE_BRANCH: 1
                // Don't recycle null.  Shouldn't happen.
                LOGGER.error("Failed to read mask from stream.");
            }
        }
    }

    /**
     * Writes a set of IP addresses to the underlying {@link MxOutputStream}.
     *
     * @param outputStream The {@link MxOutputStream} object to which IP addresses are to be written.
     */
    protected void writeState(final MxOutputStream outputStream) throws IOException {
        // The count is written first, followed by each entry in set iteration order.
        outputStream.writeUnsignedInteger(this.bannedIPSet.size());
        for (final InetAddressFilterIfc bannedFilter : this.bannedIPSet) {
            // Every element must be an InetAddressFilter. Any other InetAddressFilterIfc added
            // through getBannedIPSet makes this cast throw ClassCastException.
            InetAddressFilterTranslator.toStream(outputStream, (InetAddressFilter) bannedFilter);
        }
    }

    /**
     * Compare the passed object for equality with this one.
     *
     * @param o The object with which to compare.
     * @return <b>true</b> if the objects are equal; <b>false</b> otherwise.
     */
    public final boolean equals(Object o) {
        // CHECKSTYLE_BRANCH: 3
        if (this == o) {
            return true;
        } else if (!(o instanceof IPAccessAutomaticConfigurationEx)) {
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
}
