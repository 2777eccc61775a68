package com.seltavio.common.net;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class has stateless methods to convert from an Inet4AddressFilter to a series of long values and
 * vice-versa.
 */
public final class Inet4AddressFilterTranslator
{
    /**
     * Three longs: low bounds, high bounds and match types. Byte i of each long holds octet i of
     * the address.
     */
    public static final int LONG_FORMAT_COUNT = 3;
    /**
     * Type code 0 is not a valid type, so an all-zero type long cannot become a filter.
     */
    static final int MATCH_EXACT_VALUE = 1;
    static final int MATCH_RANGE_VALUE = 2;
    static final int MATCH_ANY_VALUE = 3;
    private static final Logger LOGGER = LoggerFactory.getLogger(Inet4AddressFilterTranslator.class);
    private static final int BITMASK = 0xFF;

    private Inet4AddressFilterTranslator()
    {
    }

    /**
     * Get an Inet4AddressFilter with the given parameters. The first octet of the address is held in the
     * least significant byte of each value.
     *
     * @param lowOctets The lower bound octets.
     * @param highOctets The upper bound octets, if applicable.
     * @param typeOctets The types of matches.
     * @return The Inet4AddressFilter with the given parameters. Possibly null if an error occurs.
     */
    public static Inet4AddressFilter fromLongs(long lowOctets, long highOctets, long typeOctets)
    {
        // Rebuilt as text and run through the normal parser, so the same validation applies as for
        // configured filters.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < Inet4AddressFilter.OCTET_COUNT; ++i)
        {
            if (i > 0)
            {
                sb.append('.');
            }

            // Octet i is held in bits 8*i to 8*i+7. For types 1,1,3,2 ("a.b.*.c-d"), typeOctets is
            // 1 + (1<<8) + (3<<16) + (2<<24) = 33751297.
            int shift = (8 * i);
            int lowValue = (int) ((lowOctets >> shift) & BITMASK);
            int highValue = (int) ((highOctets >> shift) & BITMASK);
            int typeValue = (int) ((typeOctets >> shift) & BITMASK);

            switch (typeValue)
            {
                case MATCH_EXACT_VALUE:
                    sb.append(lowValue);
                    break;
                case MATCH_RANGE_VALUE:
                    sb.append(lowValue);
                    sb.append('-').append(highValue);
                    break;
                case MATCH_ANY_VALUE:
                    sb.append('*');
                    break;
                default:
                    // Nothing is appended for an invalid type. The empty token collapses, leaving
                    // too few octets, so createFilter returns null.
                    LOGGER.error("Encountered invalid octet type \"" + typeValue +
                        "\" during translation of Inet4AddressFilter: " + lowOctets + ", " + highOctets + ", " + typeOctets);
            }
        }

        Inet4AddressFilter filter = Inet4AddressFilter.createFilter(sb.toString());
        if (null == filter)
        {
            LOGGER.error("Failed to translate Inet4AddressFilter: " + lowOctets + ", " + highOctets + ", " + typeOctets);
        }

        return filter;
    }

    /**
     * Get a series of long values that describe the Inet4AddressFilter as 3 long values. The first value is the lower
     * bound IP octets, the second long value is the upper bound IP octets, and the third long value is the match type
     * of each octet. The first octet of the address is stored in the least significant byte.
     *
     * @param filter - The Inet4Address for which long values are required.
     * @return long[] The long values representing the Inet4Address.
     * @throws IllegalStateException if the filter holds an invalid octet type.
     */
    public static long[] toLongs(Inet4AddressFilter filter)
    {
        long[] octets = new long[LONG_FORMAT_COUNT];

        for (int i = 0; i < Inet4AddressFilter.OCTET_COUNT; ++i)
        {
            int shift = (8 * i);
            octets[0] |= (filter.lowOctets[i] << shift);
            octets[1] |= (filter.highOctets[i] << shift);

            long octetType = 0;

            // Every octetTypes entry must be set. A filter with an unset position is not valid
            // input to this method.
            switch (filter.octetTypes[i])
            {
                case MATCH_ANY:
                    octetType = MATCH_ANY_VALUE;
                    break;
                case MATCH_EXACT:
                    octetType = MATCH_EXACT_VALUE;
                    break;
                case MATCH_RANGE:
                    octetType = MATCH_RANGE_VALUE;
                    break;
                default:
                    String message =
                        "Encountered invalid octet type of \"" + filter.octetTypes[i] + "\" for filter: " + filter.toDumpString();
                    LOGGER.error(message);
                    throw new IllegalStateException(message);
            }

            // octetType is a long, so this shift is done in 64-bit arithmetic.
            octets[2] |= (octetType << shift);
        }

        return octets;
    }
}
