package com.seltavio.dmzgateway.server.socks;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <code>SocksDestinationAddress</code>
 *
 *
 */
public class SocksDestinationAddress {

    public static final int INET_6_ADDR_SZ = 16;

    private static final Logger LOGGER;

    static {
        LOGGER = LoggerFactory.getLogger(SocksDestinationAddress.class);
    }


    /**
     * Constructs a <code>SocksDestinationAddress</code> with raw data as indicated.
     *
     * @param address the destination address
     * @param rawDestination the raw destination data
     */
    SocksDestinationAddress(final InetSocketAddress address, final byte[] rawDestination) {
        this.address = address;
        // The raw data is copied, so later changes to the caller's array do not alter this
        // address.
        rawAddress = Arrays.copyOf(rawDestination, rawDestination.length);
    }

    /**
     * Construct a <code>SocksDestinationAddress</code> using an <code>InetSocketAddress</code> that already
     * exists.
     *
     * @param clientAddress the address
     */
    SocksDestinationAddress(final InetSocketAddress clientAddress) {
        LOGGER.trace("SocksDestinationAddress called with Address: " + clientAddress);
        address = clientAddress;
        // getAddress() is null for an unresolved InetSocketAddress, so the address passed in must
        // be resolved.
        final byte[] addr = clientAddress.getAddress().getAddress();

        byte destinationAddressTypeCode = (byte) DestinationAddressType.IPV4_ADDRESS.value();

        // Only a 16-byte address is tagged IPv6; anything else is tagged IPv4.
        if (addr.length == INET_6_ADDR_SZ) {
            destinationAddressTypeCode = (byte) DestinationAddressType.IPV6_ADDRESS.value();
        }

        final ByteBuffer portBuffer = ByteBuffer.allocate(2);
        portBuffer.order(ByteOrder.BIG_ENDIAN);
        // putChar writes the port as an unsigned 16-bit value in network order, so 0 to 65535 fit.
        // For example, port 1080 becomes 0x04 0x38.
        portBuffer.putChar((char) clientAddress.getPort());

        // Layout is one type byte, then the address bytes, then the two port bytes: 7 bytes for
        // IPv4 (1+4+2) and 19 for IPv6 (1+16+2).
        rawAddress = ArrayUtils.addAll(ArrayUtils.addAll(new byte[]{destinationAddressTypeCode}, addr), portBuffer.array());
    }

    /**
     * Returns the raw data of the address.
     *
     * @return the raw address data
     */
    byte[] rawAddress() {
        LOGGER.trace("SockDestinationAddress::rawAddress len: " + rawAddress.length + " String: " + Arrays.toString(rawAddress));
        // A copy is returned, so callers cannot change the stored bytes.
        return Arrays.copyOf(rawAddress, rawAddress.length);
    }

    /**
     * Returns the address as an <code>InetSocketAddress</code>.
     *
     * @return the address
     */
    public InetSocketAddress socketAddress() {
        return address;
    }

    private final InetSocketAddress address;
    private final byte[] rawAddress;
}
