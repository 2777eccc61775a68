/*
 * Writes a filter as its low address, its high address and its CIDR prefix, in that order, and
 * reads it back through the three-argument constructor, which also rebuilds the filter text.
 * fromStream must read the fields in the same order that toStream writes them, so the two methods
 * have to change together.
 */
package com.seltavio.common.net;

import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes instances of <code>InetAddressFilter</code> to and from
 * <code>MxInputStreams</code> and <code>MxOutputStreams</code>
 */
public final class InetAddressFilterTranslator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InetAddressFilter.class);

    private InetAddressFilterTranslator()
    {
    }

    public static InetAddressFilter fromStream(MxInputStream inputStream)
    {
        InetAddressFilter filter = null;

        try
        {
            InetAddress lowestIP = inputStream.readInetAddress();
            InetAddress highestIP = inputStream.readInetAddress();
            short prefix = inputStream.readShort();

            // a prefix longer than the address allows is treated as no prefix
            if (prefix > lowestIP.getAddress().length * 8)
            {
                // For an IPv4 pair the limit is 4 * 8 = 32, so a stored 40 becomes 0. The
                // constructor also maps any negative value to 0.
                prefix = 0;
            }

            // A zero prefix makes the constructor render IPv4 bounds as wildcard text, for example
            // 10.3-5.*.11, and match them octet by octet.
            filter = new InetAddressFilter(lowestIP, highestIP, prefix);
            LOGGER.debug("Read InetAddressFilter from stream: " + filter.toDumpString());
        }
        catch (IOException e)
        {
            // A read failure is only logged, so callers get null and must check for it.
            LOGGER.debug(e.toString());
        }

        return filter;
    }


    public static void toStream(MxOutputStream stream, InetAddressFilter filter)
            throws IOException
    {
        stream.writeInetAddress(filter.getLowestIP());
        stream.writeInetAddress(filter.getHighestIP());
        // The prefix is written as 16 unsigned bits but read back as a signed short.
        stream.writeUnsignedShort(filter.getCIDRPrefix());  // 16 bit
    }

}
