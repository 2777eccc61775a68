package com.seltavio.dmzgateway.admin;

import com.seltavio.common.application.ApplicationInstance;

/**
 * Singleton DMZGatewayadmin instance.
 */
public final class DMZGatewayAdminInstance {
    private static DMZGatewayAdminIfc instance;

    /**
     * Constructor.
     */
    private DMZGatewayAdminInstance() {
        super();
    }

    /**
     * Get the singleton instance.
     *
     * @return the instance.
     */
    public static DMZGatewayAdminIfc getInstance() {
        // Returns null until setInstance has been called.
        return instance;
    }

    /**
     * Assign the singleton instance.
     *
     * @param pInstance
     *            the instance to assign.
     */
    public static void setInstance(final DMZGatewayAdminIfc pInstance) {
        // Only the first call takes effect; later calls are ignored. The same instance is also
        // registered with ApplicationInstance.
        synchronized (DMZGatewayAdminInstance.class) {
            if (instance == null) {
                instance = pInstance;
                ApplicationInstance.setInstance(pInstance);
            }
        }
    }
}
