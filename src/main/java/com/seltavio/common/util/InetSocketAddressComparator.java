package com.seltavio.common.util;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Comparator;

/**
 * Compares two InetSocketAddress objects based on their internal address raw byte array, and if necessary, their port.
 */
public class InetSocketAddressComparator implements Comparator<InetSocketAddress>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final InetAddressComparator addressComparator;



    /** Public no-arg constructor. */
    public InetSocketAddressComparator()
    {
        addressComparator = new InetAddressComparator();
    } // end no-arg constructor



    /**
     * An unresolved InetSocketAddress returns null from getAddress, which the address comparator
     * does not accept.
     */
    @Override
    public int compare(final InetSocketAddress pInetSocketAddress1, final InetSocketAddress pInetSocketAddress2)
    {
        //First compare by address.
        //
        int result = addressComparator.compare(pInetSocketAddress1.getAddress(), pInetSocketAddress2.getAddress());

        if (result == 0)
        {
            final int port1 = pInetSocketAddress1.getPort();
            final int port2 = pInetSocketAddress2.getPort();

            if (port1 > port2)
            {
                result = 1;
            } // end if
            else if (port1 < port2)
            {
                result = -1;
            } // end else if
        } // end if

        return result;
    } // end method compare

} // end class InetSocketAddressComparator
