package com.seltavio.common.net;

import java.net.InetAddress;

/**
 * A Network Access Policy indicates an access rule regarding whether to grant or deny network access.
 */
public interface NetworkAccessPolicyIfc
{
    /**
     * Default maximum size of the exception list
     */
    int DEFAULT_EXCEPTION_LIMIT = 1000;

    /**
     * The property key for the exception limit
     */
    String EXCEPTION_LIMIT_KEY = "NetworkAccessPolicyExceptionLimit";

    /**
     * Convenience method for determining if this network access policy will grant network access
     */
    boolean allowAccess(InetAddress inetAddress);
}
