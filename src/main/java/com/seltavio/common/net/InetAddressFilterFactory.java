package com.seltavio.common.net;

/**
 * A convenience factory for creating instances of the InetAddressFilterIfc
 * interface.
 */
public final class InetAddressFilterFactory
{
    /**
     * Constructor.
     */
    private InetAddressFilterFactory()
    {
    }

    /**
     * Create a filter instance.
     * <p>
     * Valid address filter formats:
     *
     * <p>1. IPv4 address in notation <b>x.x.x.x</b>.
     * <p>2. IPv6 address in notation <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff</b> & other
     * <p>3. CIDR notation with IPv4 address and prefix <b>x.x.x.x/x</b>.
     * <p>4. CIDR notation with IPv6 address and prefix <b>ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff/x</b>
     * <p>5. User-definable wildcard format where a segment can be defined as:
     * <br> - a single number V, from 0-255, or
     * <br> - a hyphen-separated pair V1-V2, where 0&lt;=V1&lt;V2&lt;=255, or
     * <br> - a wildcard <b>*</b>; for example: <b>10.3-5.*.11</b> would:
     * <br> - allow 10.3.0.11 ... 10.5.255.11.
     *
     * @param filterText the filter text
     * @return a new InetAddressFilter, or null if the text could not be parsed
     */
    public static InetAddressFilterIfc createFilter(String filterText)
    {
        // Null, empty or unparsable text gives null, so callers must check the result before
        // calling matches.
        return InetAddressFilter.createFilter(filterText);
    }

}
