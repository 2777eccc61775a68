package com.seltavio.dmzgateway.admin;

/**
 * Enumerates the possible levels of settings detail.
 */
public enum DetailLevel {
    /**
     * Global-level settings.
     */
    GLOBAL,

    /**
     * Profile-level settings.
     */
    PROFILE;

}
