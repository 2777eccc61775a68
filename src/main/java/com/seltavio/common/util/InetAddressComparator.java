package com.seltavio.common.util;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Comparator;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Compares two InetAddress objects based on their internal address raw byte array.
 */
public class InetAddressComparator implements Comparator<InetAddress>, Serializable
{
    /**
     * Serializable so that a sorted collection using this comparator can itself be serialized.
     */
    private static final long serialVersionUID = 1L;



    @Override
    public int compare(final InetAddress pInetAddress1, final InetAddress pInetAddress2)
    {
        //First compare by bytes.
        //If address families are different, the address length is used as the
        //sorting criteria.
        //
        final byte[] addressBytes1 = pInetAddress1.getAddress();
        // Null addresses are not accepted; getAddress on null throws NullPointerException.
        final byte[] addressBytes2 = pInetAddress2.getAddress();

        if (addressBytes1.length != addressBytes2.length)
        {
            // The shorter address sorts first, so all 4-byte IPv4 addresses precede 16-byte IPv6
            // ones.
            return new CompareToBuilder().append(addressBytes1.length, addressBytes2.length).toComparison();
        } // end if
        else
        {
            //IPV4 vs IPV4 or IPV6 vs IPV6: compare the bytes as unsigned values.

            int result = 0;

            // The first differing byte decides the order.
            for (int i = 0; (result == 0) && (i < addressBytes1.length); i++)
            {
                // Masked to unsigned. Byte 200 is -56 as a signed byte and would otherwise sort
                // below 100.
                int elem1 = 0xFF & addressBytes1[i];
                int elem2 = 0xFF & addressBytes2[i];

                if (elem1 > elem2)
                {
                    result = 1;
                } // end if
                else if (elem1 < elem2)
                {
                    result = -1;
                } // end else if
            }

            return result;
        } // end else
    } // end method compare

} // end class InetAddressComparator
