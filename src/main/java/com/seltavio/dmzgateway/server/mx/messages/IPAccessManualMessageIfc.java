package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.dmzgateway.server.IPAccessManualConfigurationIfc;

/**
 * Common view of IPAccessManualMessage and IPAccessManualMessageEx, so callers can handle either.
 */
public interface IPAccessManualMessageIfc
{
    /**
     * Returns the site ID.
     *
     * @return the site ID
     */
    long siteId();

    /**
     * Returns the configuration object.
     *
     * @return the configuration object
     */
    IPAccessManualConfigurationIfc config();
}
