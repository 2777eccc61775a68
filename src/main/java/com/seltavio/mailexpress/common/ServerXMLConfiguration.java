/*
 * Reads, edits and rewrites a Tomcat-style server.xml through Apache Commons Configuration. Each
 * public mutator calls getConnectors to load the file fresh and take views of its
 * Service.Connector elements. It then edits those views in memory and passes the same loaded
 * configuration to saveXMLConfiguration. Saving writes a temporary copy, converts its line endings
 * to the platform's style and swaps it in with IOUtils.safeReplace. Only the path is kept between
 * calls, and failures are logged and reported as a false or null result rather than thrown.
 */
package com.seltavio.mailexpress.common;

import com.seltavio.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for operations permitted against server.xml file
 */
public class ServerXMLConfiguration
{
    /**
     * Relative, so java.io.File resolves it against the process working directory.
     */
    public static final String DEFAULT_RELATIVE_SERVER_XML_PATH = "conf/server.xml";

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerXMLConfiguration.class);

    private static final String REDIRECT_KEY = "[@redirectPort]";
    private static final String PORT_KEY = "[@port]";
    private static final String ADDRESS_KEY = "[@address]";
    private static final String SSL_CERT_KEY = "[@SSLCertificateKeyFile]";
    private static final String SSL_PASSWORD_KEY = "[@SSLPassword]";
    private static final String PROTOCOL_KEY = "[@protocol]";

    /**
     * Together with DEFAULT_IP, identifies the connector that getDefaultConnector prefers as the
     * template for new connectors.
     */
    private static final int DEFAULT_PORT = 8443;
    private static final String DEFAULT_IP = "localhost";

    /**
     * Fixed at construction; every operation builds a new File from it, so each call sees the file
     * as it is on disk at that moment.
     */
    private final String serverXMLPath;

    public ServerXMLConfiguration()
    {
        this.serverXMLPath = DEFAULT_RELATIVE_SERVER_XML_PATH;
    }

    public ServerXMLConfiguration(String pServerXMLPath)
    {
        this.serverXMLPath = pServerXMLPath;
    }

    /**
     * Builds a new File on each call and logs its absolute path at debug level.
     */
    public File getConfigFile()
    {
        File _file = new File(this.serverXMLPath);
        LOGGER.debug("Server configuration file: " + _file.getAbsolutePath());
        return _file;
    }

    /**
     * Checks existence before readability so the log names the exact reason; writability is not
     * checked here, and any write failure surfaces later during saving.
     */
    public boolean configFileAvailable()
    {
        File _file = getConfigFile();
        if (!_file.exists())
        {
            LOGGER.error("Server configuration file \"" + _file.getAbsolutePath() + "\" does not exist.");
            return false;
        }

        if (!_file.canRead())
        {
            LOGGER.error("Unable to read server configuration file \"" + _file.getAbsolutePath() + "\"");
            return false;
        }

        return true;
    }

    /**
     * Returns null when the file is missing, unreadable or fails to parse, so every caller must
     * check for null before use.
     */
    public XMLConfiguration loadXMLConfiguration()
    {
        // simple access to server.xml file in memory
        if (!configFileAvailable())
        {
            return null;
        }

        try
        {
            return new XMLConfiguration(getConfigFile());
        }
        catch (ConfigurationException pCE)
        {
            LOGGER.error("Failed to load server configuration from file \"" + getConfigFile().getAbsolutePath() + "\"");
            return null;
        }
    }

    /**
     * True only when the temporary save, the line-ending conversion and the replacement of the
     * real file all succeed.
     */
    public boolean saveXMLConfiguration(XMLConfiguration pConfiguration)
    {
        return saveToFile(getConfigFile(), pConfiguration);
    }

    /**
     * Sets SSLPassword on every connector whose SSLCertificateKeyFile ends with the fixed key-file
     * name checked below, and leaves all other connectors alone. The file is saved even when no
     * connector matches. Any exception, including one from the password value, is logged and
     * returns false.
     */
    public boolean updateSSLPassword(final String pSSLKeyPassword)
    {
        try
        {
            Map.Entry<XMLConfiguration, ?> _entry = getConnectors();
            if (_entry == null)
            {
                return false;
            }

            XMLConfiguration _config = _entry.getKey();
            // The raw cast is needed because getConnectors returns the list typed as a wildcard;
            // it is the list from configurationsAt.
            List<?> _connectorConfigurations = (List)_entry.getValue();
            Iterator<?> _it = _connectorConfigurations.iterator();
            while (_it.hasNext())
            {
                // Entries that are not HierarchicalConfiguration are logged by getConnector and
                // skipped.
                HierarchicalConfiguration _connectorConfiguration = getConnector(_it.next());
                if (_connectorConfiguration == null)
                {
                    continue;
                }

                String _keyFile = _connectorConfiguration.getString(SSL_CERT_KEY);
                if (_keyFile == null)
                {
                    LOGGER.debug("SSLCertificateKeyFile is null, skipping connector.");
                    continue;
                }

                // A suffix match, so the key file may sit in any directory.
                if (_keyFile.endsWith("MailExpress.key"))
                {
                    LOGGER.debug("Located applicable connector.");
                    _connectorConfiguration.setProperty(SSL_PASSWORD_KEY, pSSLKeyPassword);
                }
            }

            // Edits made through the connector views change _config's node tree, which is why this
            // same object is saved.
            return saveXMLConfiguration(_config);
        }
        catch (Exception pE)
        {
            return handleException(pE, "Failed to update \"SSLPassword\" attribute in server configuration file");
        }
    }

    /**
     * Reconciles the file's connectors with the requested set. Adding runs before deleting because
     * addConnectors reads its template from the loaded list, and deleting first could clear that
     * template. The list is captured before anything is added, so deleteConnectors never sees the
     * new nodes and cannot remove them.
     */
    public boolean setConnctors(Set<ServerXMLConnector> pConnectors)
    {
        try
        {
            Map.Entry<XMLConfiguration, ?> _entry = getConnectors();
            if (_entry == null)
            {
                return false;
            }

            XMLConfiguration _config = _entry.getKey();
            List<?> _connectorConfigurations = (List)_entry.getValue();
            addConnectors(_config, _connectorConfigurations, pConnectors);
            deleteConnectors(_connectorConfigurations, pConnectors);
            return saveXMLConfiguration(_config);
        }
        catch (Exception pE)
        {
            return handleException(pE, "Failed to update connectors in server configuration file");
        }
    }

    /**
     * Applies the on or off cipher settings to every connector, DMZ ones included, each with the
     * attribute key for its own kind.
     */
    public boolean toggleFipsCompliance(boolean pOn)
    {
        try
        {
            Map.Entry<XMLConfiguration, ?> _entry = getConnectors();
            if (_entry == null)
            {
                return false;
            }

            XMLConfiguration _config = _entry.getKey();
            List<?> _connectorConfigurations = (List)_entry.getValue();
            for (Object _tmpCon : _connectorConfigurations)
            {
                HierarchicalConfiguration _connector = getConnector(_tmpCon);
                if (_connector == null)
                {
                    continue;
                }

                if (pOn)
                {
                    turnOnFips(_connector);
                }
                else
                {
                    turnOffFips(_connector);
                }
            }

            return saveXMLConfiguration(_config);
        }
        catch (Exception pE)
        {
            return handleException(pE, "Failed to toggle FIPS compliance in server configuration file");
        }
    }

    /**
     * Narrows a list entry to HierarchicalConfiguration; null means the entry cannot be read and
     * callers skip it.
     */
    protected static HierarchicalConfiguration getConnector(Object pConnectorConfiguration)
    {
        if (!(pConnectorConfiguration instanceof HierarchicalConfiguration))
        {
            LOGGER.error("Encountered unexpected object type in XMLConfiguration: " + pConnectorConfiguration);
            return null;
        }

        return (HierarchicalConfiguration)pConnectorConfiguration;
    }

    /**
     * A connector counts as DMZ only when its protocol attribute equals this exact handler class
     * name; a missing protocol attribute means non-DMZ.
     */
    protected static boolean isDMZConnector(HierarchicalConfiguration pConnectorConfiguration)
    {
        return "com.seltavio.protocolhandler.DMZProtocolHandler".equals(pConnectorConfiguration.getString(PROTOCOL_KEY));
    }

    /**
     * Returns the loaded configuration paired with its connector views, so callers can edit the
     * views and then save the configuration that owns them. Null means either the load failed or
     * no connector was found, and both cases are logged.
     */
    protected Map.Entry<XMLConfiguration, ?> getConnectors()
    {
        XMLConfiguration _config = loadXMLConfiguration();
        if (_config == null)
        {
            LOGGER.error("Failed to load configuration from file \"" + getConfigFile().getAbsolutePath() + "\"");
            return null;
        }

        // Matches only Connector elements that sit directly under a Service element of the root.
        List<?> _connectorConfigurations = _config.configurationsAt("Service.Connector");
        if (_connectorConfigurations.size() <= 0)
        {
            LOGGER.error("Failed to locate any connectors in server configuration file \""
                    + getConfigFile().getAbsolutePath() + "\"");
            return null;
        }

        return Kit.newEntry(_config, _connectorConfigurations);
    }

    private void turnOnFips(HierarchicalConfiguration pConnector)
    {
        boolean _isDmz = isDMZConnector(pConnector);

        for (DefaultSecurity _attribute : DefaultSecurity.getValues(_isDmz))
        {
            pConnector.clearProperty(_attribute.key);
        }

        for (FipsComplianceSecurity _attribute : FipsComplianceSecurity.getValues(_isDmz))
        {
            pConnector.setProperty(_attribute.key, _attribute.value);
        }
    }

    /**
     * The mirror of turnOnFips, restoring the default cipher value under the same key.
     */
    private void turnOffFips(HierarchicalConfiguration pConnector)
    {
        boolean _isDmz = isDMZConnector(pConnector);

        for (FipsComplianceSecurity _attribute : FipsComplianceSecurity.getValues(_isDmz))
        {
            pConnector.clearProperty(_attribute.key);
        }

        for (DefaultSecurity _attribute : DefaultSecurity.getValues(_isDmz))
        {
            pConnector.setProperty(_attribute.key, _attribute.value);
        }
    }

    /**
     * Appends the file path and the stack trace to the message, and always returns false so
     * callers can return its result directly.
     */
    private boolean handleException(Exception pException, String pMsg)
    {
        LOGGER.error(pMsg + " \"" + getConfigFile().getAbsolutePath() + "\"", pException);
        return false;
    }

    /**
     * The real file is touched only after a complete temporary copy has been written and
     * converted.
     */
    private boolean saveToFile(File pConfigurationFile, XMLConfiguration pConfiguration)
    {
        // Wrapper for safe saving to file
        File _tempFile = saveToTempFile(pConfigurationFile, pConfiguration);
        if (_tempFile == null)
        {
            return false;
        }

        if (IOUtils.safeReplace(pConfigurationFile, _tempFile))
        {
            LOGGER.info("Saved configuration to file \"" + pConfigurationFile.getAbsolutePath() + "\"");
            return true;
        }

        return false;
    }

    private File saveToTempFile(File pConfigurationFile, XMLConfiguration pConfiguration)
    {
        // The temporary file is derived from the target file by IOUtils; null means it could not
        // be created, and nothing has been written yet.
        File _tempFile = IOUtils.createTemporaryFile(pConfigurationFile);
        if (_tempFile == null)
        {
            return null;
        }

        try
        {
            LOGGER.debug("Saving to temporary file \"" + _tempFile.getAbsolutePath() + "\"");
            pConfiguration.save(_tempFile);
        }
        catch (ConfigurationException pCE)
        {
            LOGGER.error("Failed to save new configuration to file \"" + _tempFile.getAbsolutePath() + "\"", pCE);
            // Removes the partly written temporary file so a failed save leaves only the original
            // behind.
            if (_tempFile.exists() && !_tempFile.delete())
            {
                LOGGER.error("Failed to delete temporary file \"" + _tempFile.getAbsolutePath() + "\"");
            }
            return null;
        }

        try
        {
            // Converts the line endings to the style of the running OS, so the replaced file
            // matches the platform whichever style the save produced.
            if (SystemUtils.IS_OS_WINDOWS)
            {
                IOUtils.unix2Dos(_tempFile.getAbsolutePath());
            }
            else
            {
                IOUtils.dos2Unix(_tempFile.getAbsolutePath());
            }
        }
        catch (IOException pIOE)
        {
            LOGGER.error("Failed to convert file \"" + _tempFile.getAbsolutePath() + "\" to native format.", pIOE);
            return null;
        }

        return _tempFile;
    }

    /**
     * Clears each non-DMZ connector that no requested connector matches; DMZ connectors are always
     * kept. Because && binds tighter than ||, a match needs the same address and one of two port
     * pairings. The first is a plain match: port equals port and redirectPort equals
     * redirectFromPort, both -1 when absent. The second is a redirect match: port equals
     * redirectFromPort and redirectPort equals port. Example: request (A, 8443, 80) keeps an
     * existing connector with address A, port 80 and redirectPort 8443.
     */
    private void deleteConnectors(List<?> pConnectorConfigurations, Set<ServerXMLConnector> pConnectors)
    {
        for (int i = 0; i < pConnectorConfigurations.size(); i++)
        {
            boolean _delete = true;
            HierarchicalConfiguration _connectorConfiguration = getConnector(pConnectorConfigurations.get(i));
            if (!isDMZConnector(_connectorConfiguration))
            {
                String _address = _connectorConfiguration.getString(ADDRESS_KEY);
                // Read as a string, so it is compared with Integer.toString of the requested ports
                // rather than as a number.
                String _port = _connectorConfiguration.getString(PORT_KEY);
                int _redirectPort = _connectorConfiguration.containsKey(REDIRECT_KEY)
                        ? _connectorConfiguration.getInt(REDIRECT_KEY) : -1;
                for (ServerXMLConnector _connector : pConnectors)
                {
                    if (_connector.getIpAddress().equals(_address)
                            && (Integer.toString(_connector.getPort()).equals(_port)
                            && _redirectPort == _connector.getRedirectFromPort()
                            || Integer.toString(_connector.getRedirectFromPort()).equals(_port)
                            && _redirectPort == _connector.getPort()))
                    {
                        _delete = false;
                        break;
                    }
                }

                if (_delete)
                {
                    LOGGER.info(String.format("Deleting connector [%s:%s] to server.xml", _address, _port));
                    // Clears the connector's properties through its subnode view, which edits the
                    // shared tree that setConnctors later saves.
                    _connectorConfiguration.clear();
                }
            }
            else
            {
                _delete = false;
            }
        }
    }

    /**
     * A request with redirectFromPort above -1 stands only for a redirect connector, so only
     * _addRedirect starts true; otherwise only _add starts true. Each flag is cleared when a
     * non-DMZ connector with the same address already matches. Whatever remains true causes a
     * clone of the template to be appended under Service.
     */
    private void addConnectors(XMLConfiguration pConfig, List<?> pConnectorConfigurations,
                               Set<ServerXMLConnector> pConnectors)
    {
        // Tomcat connectors must be cloned, as we cannot create them from
        // scratch

        ConfigurationNode _newConnector = cloneConnector(getDefaultConnector(pConnectorConfigurations));
        SubnodeConfiguration _subnodeConfig = pConfig.configurationAt("Service");
        for (ServerXMLConnector _connector : pConnectors)
        {
            boolean _addRedirect = _connector.getRedirectFromPort() > -1;
            // Exactly one of _add and _addRedirect starts true.
            boolean _add = !_addRedirect;
            for (int i = 0; i < pConnectorConfigurations.size(); i++)
            {
                HierarchicalConfiguration _connectorConfiguration = getConnector(pConnectorConfigurations.get(i));
                if (_connectorConfiguration == null)
                {
                    // not an error, just can't look at it
                    continue;
                }

                // dmz connectors are not verbose enough to determine a proper match;
                // besides, they should essentially be hidden from the user
                if (!isDMZConnector(_connectorConfiguration))
                {
                    String _address = _connectorConfiguration.getString(ADDRESS_KEY);
                    int _port = _connectorConfiguration.containsKey(PORT_KEY)
                            ? _connectorConfiguration.getInt(PORT_KEY) : -1;
                    // skip connectors that already exist with the same address and ports
                    if (_connector.getIpAddress().equals(_address))
                    {
                        // Once a matching plain connector clears _add it stays false, because
                        // later iterations skip this branch. A match needs the same port and no
                        // redirectPort attribute.
                        if (_add)
                        {
                            // not an exact match: we still have to add it
                            _add = _connector.getPort() != _port ||
                                    _connectorConfiguration.containsKey(REDIRECT_KEY);
                        }
                        else if (_addRedirect)
                        {
                            // The ternary leaves _addRedirect true unless both ports pair up.
                            // Example: request (A, 8443, 80) finds port 80 with redirectPort 8443,
                            // so nothing is added.
                            int _redirectPort = _connectorConfiguration.containsKey(REDIRECT_KEY)
                                    ? _connectorConfiguration.getInt(REDIRECT_KEY) : -1;
                            _addRedirect = _connector.getPort() != _redirectPort
                                    || _connector.getRedirectFromPort() != _port
                                    ? _addRedirect : false;
                        }
                    }
                }
            }

            if (_add)
            {
                LOGGER.info(String.format("Adding connector [%s:%s] to server.xml",
                        _connector.getIpAddress(), _connector.getPort()));
                // The clone carries the template's attributes minus address and port, so the
                // requested values are the only ones present.
                _newConnector.addAttribute(new HierarchicalConfiguration.Node("address", _connector.getIpAddress()));
                _newConnector.addAttribute(new HierarchicalConfiguration.Node("port", _connector.getPort()));
                // The node is parented to the Service root and then added with a null key, which
                // attaches it directly below that root.
                _newConnector.setParentNode(_subnodeConfig.getRootNode());
                _subnodeConfig.addNodes(null, Arrays.asList(new ConfigurationNode[]{_newConnector}));
                // get a "fresh" connector in the event we need to add another one
                _newConnector = cloneConnector(getDefaultConnector(pConnectorConfigurations));
            }

            if (_addRedirect)
            {
                LOGGER.info(String.format("Adding redirect connector [%s:%d:%d] to server.xml",
                        _connector.getIpAddress(), _connector.getPort(), _connector.getRedirectFromPort()));
                _newConnector.addAttribute(new HierarchicalConfiguration.Node("address", _connector.getIpAddress()));
                _newConnector.addAttribute(new HierarchicalConfiguration.Node("port", _connector.getRedirectFromPort()));
                _newConnector.addAttribute(new HierarchicalConfiguration.Node("redirectPort", _connector.getPort()));
                // Removes the template's secure-transport attributes so the redirect connector
                // keeps only address, port, redirectPort and the template's remaining settings.
                _newConnector.removeAttribute("SSLEnabled");
                _newConnector.removeAttribute("scheme");
                _newConnector.removeAttribute("secure");
                _newConnector.setParentNode(_subnodeConfig.getRootNode());
                _subnodeConfig.addNodes(null, Arrays.asList(new ConfigurationNode[]{_newConnector}));
                _newConnector = cloneConnector(getDefaultConnector(pConnectorConfigurations));
            }
        }
    }

    /**
     * Copies the template's root node and then adds clones of its attributes one by one, skipping
     * address and port so the caller can set fresh values. Only attributes are copied in the loop.
     */
    private ConfigurationNode cloneConnector(HierarchicalConfiguration pConnectorConfiguration)
    {
        ConfigurationNode _newConnector =
                (ConfigurationNode)pConnectorConfiguration.getRootNode().clone();
        for (int _j = 0; _j < pConnectorConfiguration.getRootNode().getAttributeCount(); _j++)
        {
            if (!"address".equals(pConnectorConfiguration.getRootNode().getAttribute(_j).getName())
                    && !"port".equals(pConnectorConfiguration.getRootNode().getAttribute(_j).getName()))
            {
                _newConnector.addAttribute((ConfigurationNode)pConnectorConfiguration
                        .getRootNode().getAttribute(_j).clone());
            }
        }
        return _newConnector;
    }

    /**
     * Prefers the first connector with address localhost, port 8443 and no redirectPort. If none
     * exists, it logs an error and falls back to the first connector in the list; for example, a
     * file whose only connectors are on port 8080 clones the first of them.
     */
    private HierarchicalConfiguration getDefaultConnector(List<?> pConnectorConfigurations)
    {
        // The structure of the server.xml insists on using a particular Tomcat connector instance for cloning
        for (int i = 0; i < pConnectorConfigurations.size(); i++)
        {
            HierarchicalConfiguration _connectorConfiguration = getConnector(pConnectorConfigurations.get(i));
            String _address = _connectorConfiguration.getString(ADDRESS_KEY);
            // A missing port becomes -1, which can never equal DEFAULT_PORT.
            int _port = _connectorConfiguration.containsKey(PORT_KEY) ? _connectorConfiguration.getInt(PORT_KEY) : -1;
            if (DEFAULT_IP.equals(_address) && DEFAULT_PORT == _port && !_connectorConfiguration.containsKey(REDIRECT_KEY))
            {
                return _connectorConfiguration;
            }
        }

        LOGGER.error("Could not find default connector in server.xml [{}][{}] with no redirect port.", DEFAULT_IP, DEFAULT_PORT);

        // if we cannot find one, we'll try with the first listed connector
        return getConnector(pConnectorConfigurations.get(0));
    }

    protected static enum FipsComplianceSecurity
    {
        ME_CIPHER_SUITE("[@SSLCipherSuite]", "AES128-SHA, AES256-SHA, DES-CBC3-SHA, DHE-DSS-AES128-SHA, " +
                "DHE-DSS-AES256-SHA, DHE-DSS-DES-CBC3-SHA"),
        DMZ_CIPHERS("[@ciphers]", "TLS_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_AES_256_CBC_SHA," +
                " TLS_DHE_DSS_WITH_AES_128_CBC_SHA," +
                " TLS_DHE_DSS_WITH_AES_256_CBC_SHA");

        /**
         * getValues returns these shared arrays directly, so any change to them would affect every
         * later call.
         */
        private static final FipsComplianceSecurity[] ME_VALUES = new FipsComplianceSecurity[]{ME_CIPHER_SUITE};
        private static final FipsComplianceSecurity[] DMZ_VALUES = new FipsComplianceSecurity[]{DMZ_CIPHERS};

        protected final String key, value;

        private FipsComplianceSecurity(String pKey, String pValue)
        {
            key = pKey;
            value = pValue;
        }

        /**
         * Picks the one-element array for the connector kind, so each toggle touches exactly one
         * attribute per connector.
         */
        static FipsComplianceSecurity[] getValues(boolean pIsDmz)
        {
            return pIsDmz ? DMZ_VALUES : ME_VALUES;
        }
    }

    /**
     * The non-FIPS counterpart of FipsComplianceSecurity, using the same key for each connector
     * kind so that toggling replaces one value with the other.
     */
    protected static enum DefaultSecurity
    {
        ME_CIPHER_SUITE("[@SSLCipherSuite]", "ALL:!ADH:!aNULL:!RC4:!MEDIUM:!SSLv2:!EXPORT40:!EXP:!LOW"),
        DMZ_CIPHERS("[@ciphers]", "TLS_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_AES_256_CBC_SHA," +
                " TLS_DHE_RSA_WITH_AES_128_CBC_SHA," +
                " TLS_DHE_RSA_WITH_AES_256_CBC_SHA," +
                " TLS_DHE_DSS_WITH_AES_128_CBC_SHA," +
                " TLS_DHE_DSS_WITH_AES_256_CBC_SHA");

        private static final DefaultSecurity[] ME_VALUES = new DefaultSecurity[]{ME_CIPHER_SUITE};
        private static final DefaultSecurity[] DMZ_VALUES = new DefaultSecurity[]{DMZ_CIPHERS};

        protected final String key, value;

        private DefaultSecurity(String pKey, String pValue)
        {
            key = pKey;
            value = pValue;
        }

        static DefaultSecurity[] getValues(boolean pIsDmz)
        {
            return pIsDmz ? DMZ_VALUES : ME_VALUES;
        }
    }

    /**
     * One requested connector passed to setConnctors. A redirectFromPort of -1 describes a plain
     * connector on port. Any higher value describes a redirect connector that listens on
     * redirectFromPort and sets redirectPort to port.
     */
    public static class ServerXMLConnector
    {
        private final String ipAddress;
        private final int port;
        private final int redirectFromPort;

        public ServerXMLConnector(String pIpAddress, int pPort, int pRedirectPort)
        {
            this.ipAddress = pIpAddress;
            this.port = pPort;
            // The constructor parameter is named pRedirectPort but is stored as redirectFromPort,
            // the port the redirect connector listens on.
            this.redirectFromPort = pRedirectPort;
        }

        public String getIpAddress()
        {
            return this.ipAddress;
        }

        public int getPort()
        {
            return this.port;
        }

        public int getRedirectFromPort()
        {
            return this.redirectFromPort;
        }
    }
}
