package com.seltavio.dmzgateway.server;

import com.seltavio.common.application.ApplicationInstance;

/**
 * Holds the single DMZ Gateway Server instance executing in this process. Only the first
 * instance set is kept.
 */

public final class DMZGatewayServerInstance
{
    private static DMZGatewayServerIfc instance;

    private DMZGatewayServerInstance() {
    }

    public static DMZGatewayServerIfc getInstance() {
        return instance;
    }

    /**
     * Only the first non-null instance is kept, and later calls are ignored. A null call leaves
     * the slot open and is not passed on to ApplicationInstance.
     */
    public static void setInstance(DMZGatewayServerIfc pInstance) {
        synchronized (DMZGatewayServerInstance.class) {
            if (instance == null) {
                instance = pInstance;
                ApplicationInstance.setInstance(instance);
            }
        }
    }
}
