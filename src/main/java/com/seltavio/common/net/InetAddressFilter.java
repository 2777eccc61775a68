package com.seltavio.common.net;

import com.seltavio.common.util.InetAddressUtils;
import com.seltavio.common.util.ValidationUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a range of IP addresses.
 * <p>
 * There are a number of allowed input formats:
 * <p>
 * 1. IPv4 address in notation <b>x.x.x.x</b>.
 * <p>
 * 2. IPv6 address in notation <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff</b> & other
 * <p>
 * 3. CIDR notation with IPv4 address and prefix <b>x.x.x.x/x</b>.
 * <p>
 * 4. CIDR notation with IPv6 address and prefix <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff/x</b>
 * <p>
 * 5. User-definable wildcard format where a segment can be defined as:
 * <br> - a single number V, from 0-255, or
 * <br> - a hyphen-separated pair V1-V2, where 0&lt;=V1&lt;V2&lt;=255, or
 * <br> - a wildcard <b>*</b>; for example: <b>10.3-5.*.11</b> would:
 * <br> - allow 10.3.0.11, 10.3.1.11, ... 10.3.255.11, and
 * <br> - 10.4.0.11 ... 10.4.255.11 and
 * <br> - 10.5.0.11 ... 10.5.255.11
 * <p>
 * All comparisons to test for matching addresses are performed using unsigned bytes instead of Java signed bytes.
 */
public class InetAddressFilter implements InetAddressFilterIfc, Comparable<InetAddressFilter>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InetAddressFilter.class);

    private static final int IPV4_OCTET_COUNT = 4;
    private static final int IPV6_OCTET_COUNT = 16;

    private static final int MIN_IP_OCTET_VALUE = 0;
    private static final int MAX_IP_OCTET_VALUE = 255;
    private static final int UNSIGNED_BYTE_MASK = 0x00FF;

    private static final int MAX_IPV4_PREFIX = 32;
    private static final int MAX_IPV6_PREFIX = 128;

    private InetAddress lowestIP; // for CIDR rules, this is the lower-numeric IP subnet marker address
    private InetAddress highestIP; // for CIDR rules, this is the highest-numeric IP subnet marker address
    private int prefix;

    private String filterString;
    /**
     * Set for the per-octet dotted form. It makes matches() test each octet against its own range
     * instead of comparing whole addresses.
     */
    private boolean isWildCardFilter;

    /**
     * Constructor.
     */
    public InetAddressFilter()
    {
    }

    /**
     * Constructor.
     *
     * @param lowestIP the lowest valid IP address in the range
     * @param highestIP the highest valid IP address in the range
     * @param cidrPrefix the CIDR prefix
     */
    public InetAddressFilter(final InetAddress lowestIP, final InetAddress highestIP, final int cidrPrefix)
    {
        // No parsing is done here. Both bounds must be non-null and of one family, because
        // buildFilterString reads both. A negative prefix is stored as 0, which selects the
        // single-address or wildcard text form.
        this.lowestIP = lowestIP;
        this.highestIP = highestIP;
        this.prefix = cidrPrefix < 0 ? 0 : cidrPrefix;

        buildFilterString();
    }

    // for slightly more succinct readability inside of this class
    InetAddress getLowestIP()
    {
        return lowestIP;
    }

    // for slightly more succinct readability inside of this class
    InetAddress getHighestIP()
    {
        return highestIP;
    }

    // for slightly more succinct readability inside of this class
    int getCIDRPrefix()
    {
        return prefix;
    }

    /**
     * Attempts to determine if this filter matches this address, ie: if the address matches the filter.
     *
     * @param inetAddress the address to test against the filter to see if the address "matches"
     * @return true if inetAddress is within this filter; otherwise false
     */
    @Override
    public boolean matches(InetAddress inetAddress)
    {
        // addresses are in different families, ie: IPv4 vs IPv6; can't match
        if (!InetAddressUtils.areSameAddressFamily(lowestIP, inetAddress))
        {
            return false;
        }

        // this filter is a single IP address, and the numbers exactly match
        if (lowestIP.equals(highestIP))
        {
            // This covers single addresses and /32 or /128 CIDR filters, whose two bounds are
            // equal.
            return inetAddress.equals(lowestIP);
        }

        // convert to unsigned ints so can compare numerically
        int[] lower = unsignedBytesToInts(lowestIP.getAddress());
        int[] higher = unsignedBytesToInts(highestIP.getAddress());
        int[] addr = unsignedBytesToInts(inetAddress.getAddress());

        // one flag per bound: set once the address is strictly inside that bound at an earlier octet
        boolean matchesLowIP = false;
        boolean matchesHighIP = false;
        for (int i = 0; i < lower.length; i++)
        {
            // low bound not yet decided (wildcard filters check every octet)
            if (!matchesLowIP || isWildCardFilter)
            {
                // if filter's current ip_component > input address.ip_component
                if (lower[i] > addr[i])
                {
                    return false;
                }

                // This stays false while the address equals the bound so far, so the next octet is
                // still checked against that bound.
                matchesLowIP = lower[i] != addr[i];
            }

            // high bound not yet decided (wildcard filters check every octet)
            if (!matchesHighIP || isWildCardFilter)
            {
                // if filter's current ip_component < input address.ip_component
                if (addr[i] > higher[i])
                {
                    return false;
                }

                matchesHighIP = higher[i] != addr[i];
            }

            // both bounds decided... no need to continue checking!
            if (!isWildCardFilter && matchesLowIP && matchesHighIP)
            {
                return true;
            }
        }

        // Reached when every octet was checked. Either the address equals a bound in all remaining
        // octets, or, for a wildcard filter, each octet is within its range.
        return true;
    }

    /**
     * Constructs a filter based on a string formatted as:
     *
     * <p>1. IPv4 address in notation <b>x.x.x.x</b>.
     * <p>2. IPv6 address in notation <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff</b> & other
     * <p>3. CIDR notation with IPv4 address and prefix <b>x.x.x.x/x</b>.
     * <p>4. CIDR notation with IPv6 address and prefix <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff/x</b>
     * <p>5. User-definable wildcard format where a segment can be defined as:
     * <br> - a single number V, from 0-255, or
     * <br> - a hyphen-separated pair V1-V2, where 0&lt;=V1&lt;V2&lt;=255, or
     * <br> - a wildcard <b>*</b>; for example: <b>10.3-5.*.11</b> would:
     * <br> - allow 10.3.0.11, 10.3.1.11, ... 10.3.255.11, and
     * <br> - 10.4.0.11 ... 10.4.255.11 and
     * <br> - 10.5.0.11 ... 10.5.255.11
     *
     * @param str the filter string
     * @return true if string was successfully parsed, otherwise false
     */
    public boolean fromString(String str)
    {
        // First see if string matches wildcard format eg: 192.168.0.*
        if (containsWildCardsChars(str))
        {
            // A string containing '*' or '-' is only tried as a wildcard. If that parse fails, the
            // CIDR parser is not tried. Either parser may change fields such as isWildCardFilter
            // before returning false.
            if (buildFromWildCardString(str))
            {
                return true;
            }
        }
        // Otherwise see if string parses as a single IP or CIDR range IP/Prefix
        else if (buildFromCIDRString(str))
        {
            return true;
        }

        // Also reached for null or empty input, which neither parser accepts.
        return false;
    }

    /**
     * Factory method for creating a filter from a string formatted as:
     *
     * <p>1. IPv4 address in notation <b>x.x.x.x</b>.
     * <p>2. IPv6 address in notation <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff</b> & other
     * <p>3. CIDR notation with IPv4 address and prefix <b>x.x.x.x/x</b>.
     * <p>4. CIDR notation with IPv6 address and prefix <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff/x</b>
     * <p>5. User-definable wildcard format where a segment can be defined as:
     * <br> - a single number V, from 0-255, or
     * <br> - a hyphen-separated pair V1-V2, where 0&lt;=V1&lt;V2&lt;=255, or
     * <br> - a wildcard <b>*</b>; for example: <b>10.3-5.*.11</b> would:
     * <br> - allow 10.3.0.11, 10.3.1.11, ... 10.3.255.11, and
     * <br> - 10.4.0.11 ... 10.4.255.11 and
     * <br> - 10.5.0.11 ... 10.5.255.11
     *
     * @param str the filter text
     * @return A filter, or null if the filter string was invalid or could not be parsed
     */
    public static InetAddressFilter createFilter(String str)
    {
        InetAddressFilter filter = new InetAddressFilter();
        // A failed parse can leave lowestIP unset, so callers get null instead of a filter that
        // cannot match.
        return filter.fromString(str) ? filter : null;
    }

    /**
     * @return the filter text used to build this filter
     */
    @Override
    public String toString()
    {
        // Null until a parse succeeds or the three-argument constructor runs.
        return filterString;
    }

    /**
     * @return the dump string of this filter
     */
    public String toDumpString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("IP range ").append('[').append(lowestIP.getHostAddress())
                .append(" - ").append(highestIP.getHostAddress()).append(']')
                .append(" created from ").append(filterString);
        return sb.toString();
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof InetAddressFilter))
        {
            return false;
        }

        InetAddressFilter that = (InetAddressFilter) o;
        return new EqualsBuilder()
                .append(lowestIP, that.lowestIP)
                .append(highestIP, that.highestIP)
                .isEquals();
    }

    /**
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(InetAddressFilter pOtherFilter)
    {
        // shortcut to success (non-null > null)
        if (pOtherFilter == null)
        {
            return 1;
        }

        // treat input IP address as an unsigned array of bytes
        int[] ourLow = unsignedBytesToInts(lowestIP.getAddress());
        int[] theirLow = unsignedBytesToInts(pOtherFilter.getLowestIP().getAddress());

        // addresses of different families (IPv4 vs IPv6) are ordered by address length
        if (ourLow.length != theirLow.length)
        {
            // IPv4 (4 bytes) sorts before IPv6 (16 bytes).
            return new CompareToBuilder().append(ourLow.length, theirLow.length).toComparison();
        }

        int[] ourHigh = unsignedBytesToInts(highestIP.getAddress());
        int[] theirHigh = unsignedBytesToInts(pOtherFilter.getHighestIP().getAddress());

        return new CompareToBuilder()
                .append(ourLow, theirLow)
                .append(ourHigh, theirHigh)
                .toComparison();
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hashes the same two fields as equals, so equal filters collide in a hash set.
        return new HashCodeBuilder(11, 51)
                .append(lowestIP)
                .append(highestIP)
                .toHashCode();
    }

    /**
     * Construct a filterString that parses back to our original fields.
     *
     * <p>1. IPv4 address in notation <b>x.x.x.x</b>.
     * <p>2. IPv6 address in notation <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff</b> & other
     * <p>3. CIDR notation with IPv4 address and prefix <b>x.x.x.x/x</b>.
     * <p>4. CIDR notation with IPv6 address and prefix <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff/x</b>
     * <p>5. User-definable wildcard format where a segment can be defined as:
     * <br> - a single number V, from 0-255, or
     * <br> - a hyphen-separated pair V1-V2, where 0&lt;=V1&lt;V2&lt;=255, or
     * <br> - a wildcard <b>*</b>; for example: <b>10.3-5.*.11</b> would:
     * <br> - allow 10.3.0.11, 10.3.1.11, ... 10.3.255.11, and
     * <br> - 10.4.0.11 ... 10.4.255.11 and
     * <br> - 10.5.0.11 ... 10.5.255.11
     */
    private void buildFilterString()
    {
        isWildCardFilter = false;
        if (prefix <= 0)
        {
            int[] lower = unsignedBytesToInts(lowestIP.getAddress());
            int[] higher = unsignedBytesToInts(highestIP.getAddress());

            // Per-octet ranges exist only for IPv4. With prefix 0, an IPv6 filter is written as
            // its low address alone.
            if (lower.length == IPV4_OCTET_COUNT)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < lower.length; i++)
                {
                    if (i > 0)
                    {
                        sb.append(".");
                    }
                    if (lower[i] == higher[i])
                    {
                        sb.append(lower[i]);
                    }
                    else if (lower[i] == MIN_IP_OCTET_VALUE && higher[i] == MAX_IP_OCTET_VALUE)
                    {
                        sb.append("*");
                    }
                    else
                    {
                        sb.append(lower[i]).append("-").append(higher[i]);
                    }
                }
                filterString = sb.toString();
                isWildCardFilter = true;
            }
            else
            {
                filterString = lowestIP.getHostAddress();
            }
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append(lowestIP.getHostAddress()).append("/").append(prefix);
            filterString = sb.toString();
        }
    }

    private int[] unsignedBytesToInts(byte[] pSignedBytes)
    {
        int[] unsignedInts = new int[pSignedBytes.length];
        for (int i = 0; i < pSignedBytes.length; i++)
        {
            // Masking recovers 0-255 from Java's signed byte: (byte) 0xC0 is -64 and becomes 192.
            unsignedInts[i] = (pSignedBytes[i] & UNSIGNED_BYTE_MASK);
        }
        return unsignedInts;
    }

    /**
     * If string is integer in range 0-255, then return actual value, else return -1.
     */
    private static int parseInt(String str)
    {
        LOGGER.debug("Parsing byte: " + str);

        // Empty text is mapped to -1 here, like every other reject, so Integer.parseInt never sees
        // it.
        if (str.length() <= 0)
        {
            return -1;
        }

        int value;
        try
        {
            value = Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
            LOGGER.debug(e.toString());
            return -1;
        }

        // Integer.parseInt accepts leading zeros and a '+' sign, so '007' gives 7. Negative values
        // fail this range check.
        if (value >= MIN_IP_OCTET_VALUE && value <= MAX_IP_OCTET_VALUE)
        {
            return value;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Return true if the string contains any wildcard chars ('*' or '-').
     *
     * @param str to be examined
     * @return true if contains wildcard expressions
     */
    private static boolean containsWildCardsChars(String str)
    {
        if (str == null)
        {
            return false;
        }

        return str.indexOf('*') >= 0 || str.indexOf('-') >= 0;
    }

    private boolean buildFromWildCardString(String str)
    {
        // A colon means IPv6, which has no wildcard form.
        if (str == null || str.length() == 0 || str.contains(":"))
        {
            return false;
        }

        try
        {
            // Set before any validation, so a later false return leaves it true on this instance.
            isWildCardFilter = true;
            StringTokenizer tokenizer = new StringTokenizer(str, ".");

            // quick sanity check
            if (tokenizer.countTokens() < IPV4_OCTET_COUNT)
            {
                // StringTokenizer skips empty tokens, so '10..3.4' counts as three tokens and is
                // rejected.
                return false;
            }

            // Fill byte arrays with default values which are overwritten later
            byte[] lwrBytes = Inet4Address.getByName("0.0.0.0").getAddress();
            byte[] hiBytes = Inet4Address.getByName("255.255.255.255").getAddress();

            int i = 0;
            // iterate over x.x.x.x tokens
            while (i < IPV4_OCTET_COUNT)
            {
                String tok = tokenizer.nextToken();

                // point new pair of bytes at whatever was in the filter string
                if ("*".equals(tok))
                {
                    lwrBytes[i] = 0;
                    hiBytes[i] = (byte) 0xFF;
                }
                else if (tok.indexOf('-') > 0)
                {
                    // check if string contains a '-'
                    int dash = tok.indexOf('-');

                    // Rejects a trailing dash such as '3-'. A token with a leading dash never gets
                    // here, because the branch needs indexOf > 0.
                    if (dash > 0 && dash != tok.length() - 1)
                    {
                        // extract loIP and hiIP
                        int loByte = parseInt(tok.substring(0, dash));
                        if (loByte == -1)
                        {
                            return false;
                        }
                        int hiByte = parseInt(tok.substring(dash + 1, tok.length()));
                        if (hiByte == -1 || hiByte < MIN_IP_OCTET_VALUE || hiByte > MAX_IP_OCTET_VALUE)
                        {
                            return false;
                        }

                        // A range must be strictly ascending, so '5-3' and '3-3' are both
                        // rejected.
                        if (loByte >= hiByte)
                        {
                            return false;
                        }

                        // store as byte, interpreted as unsigned
                        lwrBytes[i] = (byte) (loByte & UNSIGNED_BYTE_MASK);
                        hiBytes[i] = (byte) (hiByte & UNSIGNED_BYTE_MASK);
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    // A token starting with '-' also lands here. parseInt rejects it, since a bare
                    // '-' or a negative number maps to -1.
                    int bv = parseInt(tok);
                    if (bv == -1)
                    {
                        return false;
                    }

                    // A plain number fixes both bounds of this octet.
                    lwrBytes[i] = (byte) (bv & UNSIGNED_BYTE_MASK);
                    hiBytes[i] = (byte) (bv & UNSIGNED_BYTE_MASK);
                }

                i++;
            }  // end of while loop

            // Both arrays are 4 bytes, so the filter is always IPv4.
            this.lowestIP = InetAddress.getByAddress(lwrBytes);
            this.highestIP = InetAddress.getByAddress(hiBytes);

            // Keeps the text as typed instead of rebuilding it.
            this.filterString = str;
            // Prefix 0 marks a non-CIDR filter for buildFilterString and the stream format.
            this.prefix = 0;

            LOGGER.debug(toDumpString());

            return true;
        }
        catch (UnknownHostException e)
        {
            LOGGER.debug(e.toString());

            return false;
        }
    }

    private boolean buildFromCIDRString(String str)
    {
        // sanity check
        if (str == null || str.length() == 0)
        {
            return false;
        }
        else
        {
            isWildCardFilter = false;
        }

        try
        {
            // split drops trailing empty strings, so 'x.x.x.x/' yields one part and goes to the
            // single-address branch with the slash still in it.
            String[] parts = str.split("/"); // expect to get back 2 strings, where [0]=ip string & [1] = cidr prefix

            // make sure there are at least two strings separated by separators
            if (parts.length < 2)
            {
                // no slash: assume single IP (x.x.x.x or ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff)
                if (ValidationUtils.validateIPAddressNotation(str))
                {
                    lowestIP = InetAddress.getByName(str);
                    highestIP = InetAddress.getByName(str);
                    prefix = 0;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // the part before the slash must be an IP
                if (ValidationUtils.validateIPAddressNotation(parts[0]))
                {
                    InetAddress inetAddress = InetAddress.getByName(parts[0]);

                    byte[] lowByteArray = inetAddress.getAddress();
                    // A separate array, so the low and high masks never write into the same bytes.
                    byte[] highByteArray = lowByteArray.clone();

                    int lwrArrayLen = lowByteArray.length;
                    // The family comes from the parsed bytes, so the prefix limit follows the
                    // address actually produced.
                    boolean ipv4 = lwrArrayLen == IPV4_OCTET_COUNT;

                    // parse the string after the slash
                    int prefix = parseInt(parts[1]);
                    // This local prefix shadows the field. The field is assigned only after both
                    // bounds are built.
                    if (prefix == -1)
                    {
                        return false;
                    }
                    // make sure prefix is in range 1-32 (for ipv4; 1-128 for ipv6)
                    else if (ipv4 && (prefix < 1 || prefix > MAX_IPV4_PREFIX))
                    {
                        // /0 is rejected, which keeps prefix 0 reserved for single-address and
                        // wildcard filters.
                        return false;
                    }
                    else if (!ipv4 && (prefix < 1 || prefix > MAX_IPV6_PREFIX))
                    {
                        return false;
                    }

                    // index of the first byte that contains host bits
                    int byteIdx = prefix / 8;

                    // The number of prefix bits inside byte byteIdx; 0 when the prefix is a
                    // multiple of 8.
                    int remainder = prefix % 8;

                    // number of bytes (including a partial one) that contain host bits
                    int fullWidthBytes = lwrArrayLen - prefix / 8;

                    while (fullWidthBytes > 0)
                    {
                        byte mask = (byte) 0xFF;

                        // handle prefixes that don't round evenly on byte boundaries
                        if (remainder > 0)
                        {
                            // keep only the host bits of the partial byte, e.g. remainder 3 gives 00011111
                            mask = (byte) (mask << (8 - remainder));
                            mask = (byte) ~mask;

                            // subsequent bytes consist of host bits only
                            remainder = 0;
                        }
                        // clear the host bits for the lowest address
                        lowByteArray[byteIdx] = (byte) (lowByteArray[byteIdx] & ~mask);

                        // set the host bits for the highest address
                        highByteArray[byteIdx] = (byte) (highByteArray[byteIdx] | mask);

                        // move over to next byte
                        byteIdx++;

                        fullWidthBytes--;
                    }

                    this.lowestIP = InetAddress.getByAddress(lowByteArray);
                    this.highestIP = InetAddress.getByAddress(highByteArray);

                    this.prefix = prefix;
                }
                else
                {
                    return false;
                }
            }

            this.filterString = str;

            LOGGER.debug(toDumpString());
        }
        catch (UnknownHostException e)
        {
            LOGGER.debug(e.toString());
            return false;
        }

        return true;
    }

}
