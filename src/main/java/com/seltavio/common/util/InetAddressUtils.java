package com.seltavio.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Convenience methods to get lists of all the ips or ips by type: ip4, ip6, all.
 */
public final class InetAddressUtils
{
    public static final String ALL_IP4_ADDRESSES_TAG = "AllIPv4";

    public static final String ALL_IP6_ADDRESSES_TAG = "AllIPv6";

    public static final String ALL_IP_ADDRESSES_TAG = "All";

    public static final int LENGTH_OF_IP4_ADDRESS_IN_BYTES = 4;

    public static final int LENGTH_OF_IP6_ADDRESS_IN_BYTES = 16;

    /**
     * Guards the three cached lists below.
     */
    private static Object lock = new Object();
    private static Collection<InetAddress> allIPList;
    private static Collection<InetAddress> allIP4List;
    private static Collection<InetAddress> allIP6List;

    private InetAddressUtils()
    {
    }

    /**
     * Retrieves a list of ip addresses based upon the desired type (supplied).
     *
     * @param addrTag What ips to return. Valid values:
     * {@link #ALL_IP4_ADDRESSES_TAG},
     * {@link #ALL_IP6_ADDRESSES_TAG},
     * {@link #ALL_IP_ADDRESSES_TAG}
     *
     * @return Never null. An empty list is returned if no ip addresses could be found.
     */
    public static Collection<InetAddress> getNetworkInterfaceIPList(final String addrTag)
    {
        // Each list is built once per tag and cached for the life of the process, so later
        // interface changes are not seen. Callers get the cached collection itself.
        synchronized(lock)
        {
            // A null tag throws NullPointerException here.
            if (addrTag.equals(ALL_IP4_ADDRESSES_TAG))
            {
                if (allIP4List == null)
                {
                    allIP4List = createIPList(addrTag);
                }
                return allIP4List;
            }

            else if(addrTag.equals(ALL_IP6_ADDRESSES_TAG))
            {
                if (allIP6List == null)
                {
                    allIP6List = createIPList(ALL_IP6_ADDRESSES_TAG);
                }
                return allIP6List;
            }

            else if(addrTag.equals(ALL_IP_ADDRESSES_TAG))
            {
                if (allIPList == null)
                {
                    allIPList = createIPList(ALL_IP_ADDRESSES_TAG);
                }
                return allIPList;
            }

            // doesIPAddressExist relies on this exception to turn the "unknown" tag into false.
            throw new IllegalArgumentException("Unknown address tag");
        }
    }

    /**
     * Determines if an IP family is disabled for the
     * current system state.  For example. If the host
     * does not support ip4 it will be disabled.
     *
     * @return True if disabled, otherwise false.
     */
    public static boolean isIPv4Disabled()
    {
        // Disabled here means no non-loopback IPv4 address on any interface.
        return getNetworkInterfaceIPList(ALL_IP4_ADDRESSES_TAG).isEmpty();
    }

    public static boolean isIPv6Disabled()
    {
        return getNetworkInterfaceIPList(ALL_IP6_ADDRESSES_TAG).isEmpty();
    }

    public static boolean isIPv4Address(final InetAddress pInetAddress)
    {
        final byte[]addressBytes = pInetAddress.getAddress();
        return (addressBytes.length == LENGTH_OF_IP4_ADDRESS_IN_BYTES);
    }

    public static boolean isIPv6Address(final InetAddress pInetAddress)
    {
        final byte[]addressBytes = pInetAddress.getAddress();
        return (addressBytes.length == LENGTH_OF_IP6_ADDRESS_IN_BYTES);
    }

    public static boolean isIPv4Address(final String pInetAddress)
    {
        try
        {
            // getByName is reached only when validateIPAddressNotation returns true.
            return ValidationUtils.validateIPAddressNotation(pInetAddress) && isIPv4Address(InetAddress.getByName(pInetAddress));
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    public static boolean isIPv6Address(final String pInetAddress)
    {
        try
        {
            return ValidationUtils.validateIPAddressNotation(pInetAddress) && isIPv6Address(InetAddress.getByName(pInetAddress));
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    public static boolean areSameAddressFamily(final InetAddress pInetAddress1, final InetAddress pInetAddress2)
    {
        final byte[]addressBytes1 = pInetAddress1.getAddress();
        final byte[] addressBytes2 = pInetAddress2.getAddress();

        return (addressBytes1.length == addressBytes2.length);
    }

    public static boolean doesIPAddressExist(final String pInetAddress)
    {
        try
        {
            // The interface lists leave out loopback addresses, which exist on every host.
            final InetAddress inetAddress = InetAddress.getByName(pInetAddress);
            return inetAddress.isLoopbackAddress() || getNetworkInterfaceIPList(addressToFamilyTag(pInetAddress)).contains(inetAddress);
        }
        catch (IllegalArgumentException | UnknownHostException e)
        {
            return false;
        }
    }

    private static Collection<InetAddress> createIPList(final String addrTag)
    {
        final LinkedList<InetAddress> ipList = new LinkedList<InetAddress>();

        try
        {
            final Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
            NetworkInterface networkInterface;
            InetAddress inetAddress;

            while (networkInterfaceEnum.hasMoreElements())
            {
                networkInterface = networkInterfaceEnum.nextElement();

                for(InterfaceAddress iaddr : networkInterface.getInterfaceAddresses())
                {
                    inetAddress = iaddr.getAddress();

                    // Loopback addresses are excluded from every list.
                    if(inetAddress.isLoopbackAddress())
                    {
                        continue;
                    }

                    if(addrTag.equals(ALL_IP4_ADDRESSES_TAG) && isIPv4Address(inetAddress))
                    {
                        ipList.add(inetAddress);
                    }

                    else if (addrTag.equals(ALL_IP6_ADDRESSES_TAG) && isIPv6Address(inetAddress))
                    {
                        ipList.add(inetAddress);
                    }

                    else if(addrTag.equals(ALL_IP_ADDRESSES_TAG))
                    {
                        ipList.add(inetAddress);
                    }
                }
            }

        } // end try
        catch (IOException e)
        {
        }

        // If enumerating interfaces failed, whatever was collected so far, possibly nothing, is
        // sorted and then cached. Sorting puts IPv4 before IPv6 in the "All" list.
        Collections.sort(ipList, new InetAddressComparator());

        return ipList;
    }

    /**
     * Returns the address type corresponding to the argument value.
     *
     * @param address A valid IPv4 or IPv6 address notation.
     *
     * @return If the argument is a valid IPv4 or IPv6 address notation, then the address type: {@link #ALL_IP4_ADDRESSES_TAG} or {@link #ALL_IP6_ADDRESSES_TAG}.
     *         If the argument is not a valid IPv4 or IPv6 address notation, then "unknown" is returned.
     */
    private static String addressToFamilyTag(final String address)
    {
        if(isIPv4Address(address))
        {
            return InetAddressUtils.ALL_IP4_ADDRESSES_TAG;
        }

        else if(isIPv6Address(address))
        {
            return InetAddressUtils.ALL_IP6_ADDRESSES_TAG;
        }

        // Matches no tag, so getNetworkInterfaceIPList rejects it.
        return "unknown";
    }
} // end class
