package com.seltavio.common.net;

import java.net.InetAddress;
import java.util.StringTokenizer;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An InetAddressFilter for IPv4 addresses.
 */
public class Inet4AddressFilter implements InetAddressFilterIfc, Comparable<Inet4AddressFilter>
{
    /**
     * Each of the four positions holds a low bound, a high bound and a match type. Exact matches
     * store the value as both bounds, and wildcards store 0 for both.
     */
    protected static final int OCTET_COUNT = 4;
    private static final Logger LOGGER = LoggerFactory.getLogger(Inet4AddressFilter.class);
    private static final int MIN_OCTET_VALUE = 0;
    private static final int MAX_OCTET_VALUE = 255;
    private static final int BITMASK = 0xFF;

    protected int[] lowOctets = new int[OCTET_COUNT];
    protected int[] highOctets = new int[OCTET_COUNT];
    protected MatchType[] octetTypes = new MatchType[OCTET_COUNT];

    /**
     * @see InetAddressFilterIfc#matches(InetAddress)
     */
    public boolean matches(InetAddress address)
    {
        // use IPv4 octets to match wildcards and ranges
        byte[] octets = address.getAddress();

        // Only 4-byte addresses can match. An IPv6 address (16 bytes) is always rejected.
        if (octets.length != OCTET_COUNT)
        {
            return false;
        }

        boolean isGood = true;

        // precondition: filter arrays are initialized

        for (int i = 0; i < OCTET_COUNT; ++i)
        {
            // Every octet is checked even after a mismatch. The result is true only if all four
            // positions pass.
            switch (octetTypes[i])
            {
                case MATCH_ANY:
                    break;
                case MATCH_EXACT:
                    // Java bytes are signed, so the mask is needed to compare properly. For
                    // example, octet 200 arrives as -56 and becomes 200 again after & 0xFF.
                    if (lowOctets[i] != (octets[i] & BITMASK))
                    {
                        isGood = false;
                    }
                    break;
                case MATCH_RANGE:
                    if ((octets[i] & BITMASK) < lowOctets[i] || (octets[i] & BITMASK) > highOctets[i])
                    {
                        isGood = false;
                    }
                    break;
                default:
                    LOGGER.error("Encountered invalid MatchType at index: " + i + ". Filter: " + this.toDumpString());
                    break;
            }
        }

        return isGood;
    }

    /**
     * @param value The definition of the filter in string form.
     * @return A new Inet4AddressFilter, null if the value is malformed.
     * @see #fromString(String)
     */
    public static Inet4AddressFilter createFilter(String value)
    {
        Inet4AddressFilter filter = new Inet4AddressFilter();
        if (filter.fromString(value))
        {
            return filter;
        }

        return null;
    }

    /**
     * Build an InetAddressFilter from the provided String.
     *
     * @param value The definition of the filter in string form.
     *
     * @return boolean indicates success. Octets parsed before a failure keep their new values.
     */
    public boolean fromString(String value)
    {
        if (null == value)
        {
            return false;
        }

        if (value.length() <= 0)
        {
            return false;
        }

        StringTokenizer st = new StringTokenizer(value, ".");
        // StringTokenizer drops empty tokens, so "1..2.3" yields three tokens and is rejected.
        // Only the first four tokens are parsed.
        if (st.countTokens() < OCTET_COUNT)
        {
            return false;
        }

        // parseOctet() sets the filter values directly upon successful octet parse
        for (int i = 0; i < OCTET_COUNT; ++i)
        {
            // Returning early can leave earlier positions overwritten while later ones keep their
            // previous state.
            if (!parseOctet(st.nextToken(), i))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the InetAddressFilter in a String representation.
     * @return String The String representation for this filter.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < OCTET_COUNT; ++i)
        {
            if (i > 0)
            {
                sb.append('.');
            }

            switch (octetTypes[i])
            {
                case MATCH_ANY:
                    sb.append('*');
                    break;
                case MATCH_EXACT:
                    sb.append(lowOctets[i]);
                    break;
                case MATCH_RANGE:
                    sb.append(lowOctets[i]);
                    sb.append('-').append(highOctets[i]);
                    break;
                default:
                    LOGGER.error("Encountered invalid MatchType at index: " + i + ". Filter: " + this.toDumpString());
            }
        }

        return sb.toString();
    }

    public String toDumpString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < OCTET_COUNT; ++i)
        {
            sb.append('[').append(lowOctets[i]).append(',').append(highOctets[i]).append(',').append(octetTypes[i]).append(']');
        }

        return sb.toString();
    }

    /**
     * @param o An object to test for equivalence.
     * @return boolean indicates equality of two objects.
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof Inet4AddressFilter))
        {
            return false;
        }

        Inet4AddressFilter filter = (Inet4AddressFilter)o;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(lowOctets, filter.lowOctets);
        equalsBuilder.append(highOctets, filter.highOctets);
        equalsBuilder.append(octetTypes, filter.octetTypes);
        return equalsBuilder.isEquals();
    }

    /**
     * Compare two Inet4AddressFilter instances.
     *
     * @param filter The InetAddressFilter to compare to this instance.
     * @return <br/>&nbsp;&nbsp;-1: this < filter
     * <br/>&nbsp;&nbsp;0: this == filter
     * <br/>&nbsp;&nbsp;1: this > filter
     */
    public int compareTo(Inet4AddressFilter filter)
    {
        if (null == filter)
        {
            return 1;
        }

        CompareToBuilder ctb = new CompareToBuilder();
        ctb.append(lowOctets, filter.lowOctets);
        ctb.append(highOctets, filter.highOctets);
        ctb.append(octetTypes, filter.octetTypes);
        return ctb.toComparison();
    }

    /**
     * @return A consistent hash code instance for this object.
     */
    public int hashCode()
    {
        HashCodeBuilder hcb = new HashCodeBuilder(11, 51);
        hcb.append(lowOctets);
        hcb.append(highOctets);
        hcb.append(octetTypes);
        return hcb.toHashCode();
    }

    /**
     * Parse the textual representation of the octet at position.
     *
     * @param octetText The textual IP octet representation to parse.
     * @param position Indicates which octet this is in the address. Counting starts from the left of the IP address.
     * @return boolean signals success.
     */
    private boolean parseOctet(String octetText, int position)
    {
        LOGGER.debug("Parsing octet: " + octetText + " at index: " + position);
        // A lone "*" is a wildcard. Any other text without a dash is parsed as one number, and
        // text with a dash as a range.
        if ("*".equals(octetText))
        {
            return parseMatchAny(octetText, position);
        }
        else if (octetText.indexOf('-') < 0)
        {
            return parseMatchExact(octetText, position);
        }

        return parseMatchRange(octetText, position);
    }

    private boolean parseMatchAny(String octetText, int position)
    {
        // Length is always 1 here, because parseOctet only calls this for an exact "*".
        if (octetText.length() != 1)
        {
            return false;
        }

        // Zeroing the unused bounds keeps equals, hashCode and compareTo consistent across
        // wildcard filters.
        lowOctets[position] = 0;
        highOctets[position] = 0;
        octetTypes[position] = MatchType.MATCH_ANY;
        return true;
    }

    private boolean parseMatchExact(String octetText, int position)
    {
        int exactValue = parseInt(octetText);
        if (-1 == exactValue)
        {
            return false;
        }

        lowOctets[position] = exactValue;
        highOctets[position] = exactValue;
        octetTypes[position] = MatchType.MATCH_EXACT;
        return true;
    }

    private boolean parseMatchRange(String octetText, int position)
    {
        int dashIdx = octetText.indexOf('-');
        // Rejects a dash at the start or end, as in "-5" or "5-". In "1-2-3" the part after the
        // first dash, "2-3", fails to parse.
        if (dashIdx <= 0 || dashIdx == octetText.length() - 1)
        {
            return false;
        }

        int lowValue = parseInt(octetText.substring(0, dashIdx));
        if (-1 == lowValue)
        {
            return false;
        }

        int highValue = parseInt(octetText.substring(dashIdx + 1, octetText.length()));
        if (-1 == highValue)
        {
            return false;
        }

        // The low bound must be strictly less than the high bound. "5-5" is rejected, and a single
        // value has to be written as an exact match.
        if (lowValue >= highValue)
        {
            return false;
        }

        lowOctets[position] = lowValue;
        highOctets[position] = highValue;
        octetTypes[position] = MatchType.MATCH_RANGE;
        return true;
    }

    /**
     * Returns -1 on failure. That value can never be a valid result, since accepted values lie in
     * 0..255.
     */
    private int parseInt(String valueString)
    {
        LOGGER.debug("Parsing int: " + valueString);
        if (valueString.length() <= 0)
        {
            return -1;
        }

        int value = -1;

        try
        {
            value = Integer.parseInt(valueString);
        }
        catch (NumberFormatException nfe)
        {
            LOGGER.debug(nfe.toString());
            return -1;
        }

        if (value >= MIN_OCTET_VALUE && value <= MAX_OCTET_VALUE)
        {
            return value;
        }

        return -1;
    }

    public enum MatchType
    {
        MATCH_EXACT,
        MATCH_ANY,
        MATCH_RANGE
    }
}
