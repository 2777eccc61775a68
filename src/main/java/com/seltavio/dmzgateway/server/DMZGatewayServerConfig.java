/*
 * Holds the server's tunable settings as mutable fields that start at the DEFAULT_ constants and
 * can be put back to them with loadDefaults. The setters store values unchecked, while the static
 * validate methods test a candidate value against the MIN/MAX bounds (or port rules) and report a
 * failure through the supplied StringBuilder, naming the setting with a localized label from the
 * resource bundle. All periods are in milliseconds. The server falls back to the global keep-alive
 * period when a profile specifies none, and reads the statistics and admin-port settings during
 * initialization and startup.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.util.ValidationUtils;

import java.util.ResourceBundle;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Server configuration settings.
 */

public class DMZGatewayServerConfig
{
    /* These constants set defaults for settings the user can influence */

    public static final boolean DEFAULT_VERBOSE_LOGGING_ENABLED = false;

    /**
     * Periods are milliseconds: 1000L * 30L gives 30,000 ms, and the L suffixes keep the products
     * in long arithmetic.
     */
    public static final long DEFAULT_GLOBAL_PNC_KEEPALIVE_PERIOD = 1000L * 30L;     // 30 seconds
    public static final long MIN_GLOBAL_PNC_KEEPALIVE_PERIOD = 1000L;               //  1 second
    /**
     * 1000 * 60 * 60 gives 3,600,000 ms as the largest accepted keep-alive period.
     */
    public static final long MAX_GLOBAL_PNC_KEEPALIVE_PERIOD =
            1000L * 60L * 60L;                                                       //  1 hour

    public static final boolean DEFAULT_STATISTICS_LOGGING_ENABLED = false;
    public static final long DEFAULT_STATISTICS_LOGGING_PERIOD = 1000L * 60L * 5L;  //  5 minutes
    public static final long MIN_STATISTICS_LOGGING_PERIOD = 1000L;                 //  1 second
    /**
     * 1000 * 60 * 60 * 24 gives 86,400,000 ms as the largest accepted statistics logging period.
     */
    public static final long MAX_STATISTICS_LOGGING_PERIOD =
            1000L * 60L * 60L * 24L;                                                 // 24 hours

    /**
     * With these two defaults the admin port is enabled, so the server builds an administration
     * channel on the loopback address with whatever port this field holds.
     */
    public static final int DEFAULT_ADMIN_PORT = 0;
    public static final boolean DEFAULT_ADMIN_PORT_ENABLED = true;

    private static final String RESOURCE_BUNDLE =
            "com.seltavio.dmzgateway.server.DMZGatewayServerConfig"; //$NON-NLS-1$
    /**
     * Loaded once at class initialization; the validate methods read their setting labels from it,
     * so each of those keys must exist in the bundle.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    private boolean verboseLoggingEnabled = DEFAULT_VERBOSE_LOGGING_ENABLED;
    private long globalPNCKeepalivePeriod = DEFAULT_GLOBAL_PNC_KEEPALIVE_PERIOD;
    private boolean statisticsLoggingEnabled = DEFAULT_STATISTICS_LOGGING_ENABLED;
    private long statisticsLoggingPeriod = DEFAULT_STATISTICS_LOGGING_PERIOD;
    private int adminPort = DEFAULT_ADMIN_PORT;
    private boolean adminPortEnabled = DEFAULT_ADMIN_PORT_ENABLED;
    
    public boolean isVerboseLoggingEnabled() {
        return verboseLoggingEnabled;
    }
    
    public long getGlobalPNCKeepalivePeriod() {
        return globalPNCKeepalivePeriod;
    }
    
    public boolean isStatisticsLoggingEnabled() {
        return statisticsLoggingEnabled;
    }
    
    public long getStatisticsLoggingPeriod() {
        return statisticsLoggingPeriod;
    }
    
    public int getAdminPort() {
        return adminPort;
    }
    
    public boolean isAdminPortEnabled() {
        return adminPortEnabled;
    }
    
    public void setVerboseLoggingEnabled(boolean pVerboseLoggingEnabled) {
        verboseLoggingEnabled = pVerboseLoggingEnabled;
    }
    
    /**
     * No range check is done here; a caller that needs the bounds must call
     * validateGlobalPNCKeepalivePeriod first.
     */
    public void setGlobalPNCKeepalivePeriod(long pGlobalPNCKeepalivePeriod) {
        globalPNCKeepalivePeriod = pGlobalPNCKeepalivePeriod;
    }
    
    public void setStatisticsLoggingEnabled(boolean pStatisticsLoggingEnabled) {
        statisticsLoggingEnabled = pStatisticsLoggingEnabled;
    }
    
    /**
     * Stored as given; startup passes this value straight to the statistics logger when statistics
     * logging is enabled.
     */
    public void setStatisticsLoggingPeriod(long pStatisticsLoggingPeriod) {
        statisticsLoggingPeriod = pStatisticsLoggingPeriod;
    }

    public void setAdminPort(int pAdminPort) {
        adminPort = pAdminPort;
    }

    public void setAdminPortEnabled(boolean pAdminPortEnabled) {
        adminPortEnabled = pAdminPortEnabled;
    }
    
    /**
     * Delegates to ValidationUtils with the keep-alive bounds; the returned boolean is the
     * verdict, and the error text goes into pFormattedErrorMessage.
     */
    public static boolean validateGlobalPNCKeepalivePeriod(long pGlobalPNCKeepalivePeriod,
                                                           StringBuilder pFormattedErrorMessage) {
        return ValidationUtils.validateLong(pGlobalPNCKeepalivePeriod,
                                            MIN_GLOBAL_PNC_KEEPALIVE_PERIOD,
                                            MAX_GLOBAL_PNC_KEEPALIVE_PERIOD,
                                            pFormattedErrorMessage,
                                            resourceBundle.getString("GlobalPNCKeepalivePeriod")); //$NON-NLS-1$
    }

    public static boolean validateStatisticsLoggingPeriod(long pStatisticsLoggingPeriod,
                                                          StringBuilder pFormattedErrorMessage) {
        return ValidationUtils.validateLong(pStatisticsLoggingPeriod,
                                            MIN_STATISTICS_LOGGING_PERIOD,
                                            MAX_STATISTICS_LOGGING_PERIOD,
                                            pFormattedErrorMessage,
                                            resourceBundle.getString("StatisticsLoggingPeriod")); //$NON-NLS-1$
    }
    
    /**
     * Only the port rules in ValidationUtils apply; this class sets no bounds of its own for the
     * admin port.
     */
    public static boolean validateAdminPort(int pAdminPort, StringBuilder pFormattedErrorMessage) {
        return ValidationUtils.validatePort(pAdminPort,
                                            pFormattedErrorMessage,
                                            resourceBundle.getString("AdminPort")); //$NON-NLS-1$
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("verboseLoggingEnabled",    verboseLoggingEnabled)      //$NON-NLS-1$
                .append("globalPNCKeepalivePeriod", globalPNCKeepalivePeriod)   //$NON-NLS-1$
                .append("statisticsLoggingEnabled", statisticsLoggingEnabled)   //$NON-NLS-1$
                .append("statisticsLoggingPeriod",  statisticsLoggingPeriod)    //$NON-NLS-1$
                .append("adminPort",                adminPort)                  //$NON-NLS-1$
                .append("adminPortEnabled",         adminPortEnabled)           //$NON-NLS-1$
                .toString();
    }
    
    /**
     * Resets every field to the same DEFAULT_ value its initializer uses; a new setting needs a
     * field, an initializer, a line here and a toString entry to stay consistent.
     */
    public void loadDefaults() {
        verboseLoggingEnabled = DEFAULT_VERBOSE_LOGGING_ENABLED;
        globalPNCKeepalivePeriod = DEFAULT_GLOBAL_PNC_KEEPALIVE_PERIOD;
        statisticsLoggingEnabled = DEFAULT_STATISTICS_LOGGING_ENABLED;
        statisticsLoggingPeriod = DEFAULT_STATISTICS_LOGGING_PERIOD;
        adminPort = DEFAULT_ADMIN_PORT;
        adminPortEnabled = DEFAULT_ADMIN_PORT_ENABLED;
    }
}
