package com.seltavio.dmzgateway.server.dao;

import com.seltavio.dmzgateway.server.DMZGatewayServerConfig;

import java.text.MessageFormat;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * This DAO purpose is to translate the {@link DMZGatewayServerConfig} object to and from primitive data structures for
 * persisting configuration.
 */
public final class DMZGatewayServerConfigDAO
{
    // The configuration key names.
    private static final String CONFIG_KEY_VERBOSE_LOGGING_ENABLED      = "VerboseLoggingEnabled";
    /**
     * These strings are the key names stored in the configuration. Renaming one leaves existing
     * stored values unread, and on load that setting falls back to its default.
     */
    private static final String CONFIG_KEY_GLOBAL_PNC_KEEPALIVE_PERIOD = "GlobalPNCKeepalivePeriod";
    private static final String CONFIG_KEY_STATISTICS_LOGGING_ENABLED   = "StatisticsLoggingEnabled";
    private static final String CONFIG_KEY_STATISTICS_LOGGING_PERIOD    = "StatisticsLoggingPeriod";
    private static final String CONFIG_KEY_ADMIN_PORT                   = "AdminPort";
    private static final String CONFIG_KEY_ADMIN_PORT_ENABLED           = "AdminPortEnabled";

    /**
     * Constructor private to disallow instances. This class is a static container only.
     */
    private DMZGatewayServerConfigDAO()
    {
    }

    /**
     * Creates a new DMZGatewayServerConfig from the given <code>pStorage</code>.
     *
     * @param pStorage The configuration storage.
     *
     * @return DMZGatewayServerConfig The new DMZGatewayServerConfig created from the given <code>pStorage</code>.
     *
     * @throws ConfigurationException Is thrown if there is an exception retrieving data from <code>pStorage</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pStorage == null</code>.
     */
    public static DMZGatewayServerConfig fromConfiguration(HierarchicalConfiguration pStorage) throws ConfigurationException
    {
        if (pStorage == null) {
            throw new IllegalArgumentException("pStorage == null");
        }

        DMZGatewayServerConfig result = new DMZGatewayServerConfig();

        StringBuilder error = new StringBuilder();

        // Parse the AdminPort
        int adminPort = pStorage.getInt(CONFIG_KEY_ADMIN_PORT, DMZGatewayServerConfig.DEFAULT_ADMIN_PORT);
        // The error buffer is shared by every check in this method, so it is emptied first. The
        // message then holds only the text from the check that failed.
        error.delete(0, error.length());
        // A missing AdminPort reads as 0 and still has to pass validateAdminPort, so that check
        // alone decides whether the key may be left out.
        if (!DMZGatewayServerConfig.validateAdminPort(adminPort, error))
        {
            throw new ConfigurationException(
                    MessageFormat.format("Invalid value for key \"{0}\". Error: {1}",
                                         CONFIG_KEY_ADMIN_PORT, error.toString()));
        }

        // Setters run only after their value validates. Any failure throws before result is
        // returned, so no half-filled config reaches the caller.
        result.setAdminPort(adminPort);

        // Parse the AdminPortEnabled and VerboseLoggingEnabled
        result.setAdminPortEnabled(pStorage.getBoolean(CONFIG_KEY_ADMIN_PORT_ENABLED, DMZGatewayServerConfig.DEFAULT_ADMIN_PORT_ENABLED));
        // These booleans have defaults and no validation: AdminPortEnabled defaults to true and
        // VerboseLoggingEnabled to false.
        result.setVerboseLoggingEnabled(pStorage.getBoolean(CONFIG_KEY_VERBOSE_LOGGING_ENABLED, DMZGatewayServerConfig.DEFAULT_VERBOSE_LOGGING_ENABLED));

        // Parse the GlobalPNCKeepalivePeriod.
        long globalPNCKeepalivePeriod = pStorage.getLong(CONFIG_KEY_GLOBAL_PNC_KEEPALIVE_PERIOD, DMZGatewayServerConfig.DEFAULT_GLOBAL_PNC_KEEPALIVE_PERIOD);
        error.delete(0, error.length());
        // A missing key yields 30000, and that default goes through the same validation as a
        // stored value.
        if (!DMZGatewayServerConfig.validateGlobalPNCKeepalivePeriod(globalPNCKeepalivePeriod, error))
        {
            throw new ConfigurationException(MessageFormat.format(
                    "Invalid value for key \"{0}\". Error: {1}", CONFIG_KEY_GLOBAL_PNC_KEEPALIVE_PERIOD, error.toString()));
        }

        result.setGlobalPNCKeepalivePeriod(globalPNCKeepalivePeriod);

        // Parse StatisticsLoggingEnabled
        result.setStatisticsLoggingEnabled(pStorage.getBoolean(CONFIG_KEY_STATISTICS_LOGGING_ENABLED, DMZGatewayServerConfig.DEFAULT_STATISTICS_LOGGING_ENABLED));

        // Parse StatisticsLoggingPeriod
        long statisticsLoggingPeriod = pStorage.getLong(CONFIG_KEY_STATISTICS_LOGGING_PERIOD, DMZGatewayServerConfig.DEFAULT_STATISTICS_LOGGING_PERIOD);
        error.delete(0, error.length());
        // A missing key yields 300000. The period is validated and stored even when statistics
        // logging is disabled.
        if (!DMZGatewayServerConfig.validateStatisticsLoggingPeriod(statisticsLoggingPeriod, error))
        {
            throw new ConfigurationException(MessageFormat.format(
                    "Invalid value for key \"{0}\". Error: {1}", CONFIG_KEY_STATISTICS_LOGGING_PERIOD, error.toString()));
        }

        result.setStatisticsLoggingPeriod(statisticsLoggingPeriod);

        return result;
    }

    /**
     * Save the given <code>pConfig</code> to <code>pStorage</code>.
     *
     * @param pStorage The storage to save the given <code>pConfig</code> to.
     * @param pConfig DMZGatewayServerConfig to save to <code>pStorage</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pStorage == null || pConfig == null</code>.
     */
    public static void toConfiguration(HierarchicalConfiguration pStorage, DMZGatewayServerConfig pConfig)
    {
        if (pStorage == null) {
            throw new IllegalArgumentException("pStorage == null");
        }

        if (pConfig == null) {
            throw new IllegalArgumentException("pConfig == null");
        }

        // Every key is written each time and nothing is validated here, so a saved config reloads
        // through the checks in fromConfiguration.
        pStorage.setProperty(CONFIG_KEY_ADMIN_PORT, pConfig.getAdminPort());
        pStorage.setProperty(CONFIG_KEY_ADMIN_PORT_ENABLED, pConfig.isAdminPortEnabled());
        pStorage.setProperty(CONFIG_KEY_VERBOSE_LOGGING_ENABLED, pConfig.isVerboseLoggingEnabled());
        pStorage.setProperty(CONFIG_KEY_GLOBAL_PNC_KEEPALIVE_PERIOD, pConfig.getGlobalPNCKeepalivePeriod());
        pStorage.setProperty(CONFIG_KEY_STATISTICS_LOGGING_ENABLED, pConfig.isStatisticsLoggingEnabled());
        pStorage.setProperty(CONFIG_KEY_STATISTICS_LOGGING_PERIOD, pConfig.getStatisticsLoggingPeriod());
    }

}
