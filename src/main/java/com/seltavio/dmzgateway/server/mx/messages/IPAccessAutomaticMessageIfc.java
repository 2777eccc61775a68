package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.dmzgateway.server.IPAccessAutomaticConfigurationIfc;

/**
 * Common view of IPAccessAutomaticMessage and IPAccessAutomaticMessageEx, so callers can handle
 * either.
 */
public interface IPAccessAutomaticMessageIfc
{
    /**
     * Returns the site ID.
     *
     * @return the site ID
     */
    long siteId();

    /**
     * Gets the configuration object.
     *
     * @return the configuration object, which may be null if the field has not been set
     */
    IPAccessAutomaticConfigurationIfc getIPBanListConfiguration();
}
