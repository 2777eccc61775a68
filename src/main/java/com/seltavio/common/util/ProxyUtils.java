/*
 * Logs, at debug level, the JVM's proxy-related system properties and the proxies that the default
 * ProxySelector picks for a given URI. dumpProxySettings walks the static SYSTEM_PROPS set, filled
 * once in the static initializer, and hands each key to dumpSystemProperty. That method masks a
 * value only when its key is also in PASSWORD_PROPS and hiding is requested. dumpProxyForURI uses
 * neither set and logs only what the selector returns.
 */
package com.seltavio.common.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for use in detecting and using proxies.
 */
public final class ProxyUtils {

    /**
     * Standard JDK networking property that tells the default ProxySelector to use the operating
     * system's proxy settings.
     */
    public static final String SYSTEM_PROP_USE_SYSTEM_PROXIES = "java.net.useSystemProxies";

    public static final String SYSTEM_PROP_HTTP_PROXY_HOST = "http.proxyHost";
    public static final String SYSTEM_PROP_HTTP_PROXY_PORT = "http.proxyPort";
    public static final String SYSTEM_PROP_HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";

    public static final String SYSTEM_PROP_HTTPS_PROXY_HOST = "https.proxyHost";
    public static final String SYSTEM_PROP_HTTPS_PROXY_PORT = "https.proxyPort";
    public static final String SYSTEM_PROP_HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";

    public static final String SYSTEM_PROP_FTP_PROXY_HOST = "ftp.proxyHost";
    public static final String SYSTEM_PROP_FTP_PROXY_PORT = "ftp.proxyPort";
    public static final String SYSTEM_PROP_FTP_NON_PROXY_HOSTS = "ftp.nonProxyHosts";

    public static final String SYSTEM_PROP_SOCKS_PROXY_HOST = "socksProxyHost";
    public static final String SYSTEM_PROP_SOCKS_PROXY_PORT = "socksProxyPort";

    /**
     * Credential keys; of these only the two password keys go into PASSWORD_PROPS, so usernames
     * are logged as set even when hiding is requested.
     */
    public static final String SYSTEM_PROP_HTTP_PROXY_USERNAME = "http.proxyUser";
    public static final String SYSTEM_PROP_HTTP_PROXY_PASSWORD = "http.proxyPassword";
    public static final String SYSTEM_PROP_SOCKS_PROXY_USERNAME = "java.net.socks.username";
    public static final String SYSTEM_PROP_SOCKS_PROXY_PASSWORD = "java.net.socks.password";


    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyUtils.class);
    /**
     * A HashSet, so dumpProxySettings logs the keys in hash order, not in the order they are added
     * below.
     */
    private static final Set<String> SYSTEM_PROPS = new HashSet<String>();
    /**
     * Subset of SYSTEM_PROPS whose values dumpSystemProperty replaces with asterisks when hiding
     * is requested.
     */
    private static final Set<String> PASSWORD_PROPS = new HashSet<String>();

    static {
        SYSTEM_PROPS.add(SYSTEM_PROP_USE_SYSTEM_PROXIES);

        SYSTEM_PROPS.add(SYSTEM_PROP_HTTP_PROXY_HOST);
        SYSTEM_PROPS.add(SYSTEM_PROP_HTTP_PROXY_PORT);
        SYSTEM_PROPS.add(SYSTEM_PROP_HTTP_NON_PROXY_HOSTS);

        SYSTEM_PROPS.add(SYSTEM_PROP_HTTPS_PROXY_HOST);
        SYSTEM_PROPS.add(SYSTEM_PROP_HTTPS_PROXY_PORT);
        SYSTEM_PROPS.add(SYSTEM_PROP_HTTPS_NON_PROXY_HOSTS);

        SYSTEM_PROPS.add(SYSTEM_PROP_FTP_PROXY_HOST);
        SYSTEM_PROPS.add(SYSTEM_PROP_FTP_PROXY_PORT);
        SYSTEM_PROPS.add(SYSTEM_PROP_FTP_NON_PROXY_HOSTS);

        SYSTEM_PROPS.add(SYSTEM_PROP_SOCKS_PROXY_HOST);
        SYSTEM_PROPS.add(SYSTEM_PROP_SOCKS_PROXY_PORT);

        SYSTEM_PROPS.add(SYSTEM_PROP_HTTP_PROXY_USERNAME);
        SYSTEM_PROPS.add(SYSTEM_PROP_HTTP_PROXY_PASSWORD);
        SYSTEM_PROPS.add(SYSTEM_PROP_SOCKS_PROXY_USERNAME);
        SYSTEM_PROPS.add(SYSTEM_PROP_SOCKS_PROXY_PASSWORD);

        PASSWORD_PROPS.add(SYSTEM_PROP_HTTP_PROXY_PASSWORD);
        PASSWORD_PROPS.add(SYSTEM_PROP_SOCKS_PROXY_PASSWORD);
    }

    private ProxyUtils() {
        // Private constructor - don't instantiate this class
    }

    /**
     * Dumps system proxy settings to the log.
     *
     * @param pHidePasswords If true, passwords will remain hidden. If false, the passwords will be
     * revealed in the log file.
     */
    public static void dumpProxySettings(final boolean pHidePasswords) {
        for (final String systemProp : SYSTEM_PROPS) {
            dumpSystemProperty(systemProp, pHidePasswords);
        }
    }

    /**
     * Uses the default proxy selector to dump out proxy settings for a URI.
     *
     * @param pUri The string-representation of the URI for which proxy information is
     * to be retrieved.
     */
    public static void dumpProxyForURI(final String pUri) {
        URI uri = null;
        // A malformed string is logged as an error and ends the method before any selector is
        // consulted.
        try {
            uri = new URI(pUri);
        } catch (URISyntaxException pEx) {
            LOGGER.error("Failed to process URI \"" + pUri + "\"", pUri);
            return;
        }

        LOGGER.debug("Detecting proxy for accessing URI: " + pUri);

        // Each proxy in the returned list is logged on its own debug line, numbered by its list
        // index.
        List<Proxy> proxies = ProxySelector.getDefault().select(uri);

        LOGGER.debug("Proxies selected: " + proxies.size());

        StringBuilder proxyInfo = new StringBuilder();
        for (int i = 0; i < proxies.size(); i++) {
            Proxy proxy = proxies.get(i);
            SocketAddress proxyAddress = proxy.address();

            // One builder is reused across iterations, so it is emptied first to keep each line to
            // a single proxy.
            proxyInfo.delete(0, proxyInfo.length());
            proxyInfo.append("Proxy ");
            proxyInfo.append(i);
            proxyInfo.append(": ");

            // A proxy with no address is a direct connection, so only the word DIRECT follows the
            // index.
            if (proxyAddress == null) {
                proxyInfo.append("DIRECT");
            } else {
                proxyInfo.append(proxy.toString());
                // Only socket addresses get the extra host, port and IP text; any other address
                // type is shown through proxy.toString() alone.
                if (proxyAddress instanceof InetSocketAddress) {
                    InetSocketAddress inetProxyAddress = (InetSocketAddress) proxyAddress;
                    proxyInfo.append(" ");
                    proxyInfo.append(inetProxyAddress.getHostName());
                    proxyInfo.append(":");
                    proxyInfo.append(inetProxyAddress.getPort());
                    proxyInfo.append(" - ");
                    // An unresolved address has no InetAddress, so UNRESOLVED is written instead
                    // of calling getHostAddress on null.
                    if (inetProxyAddress.isUnresolved() || inetProxyAddress.getAddress() == null) {
                        proxyInfo.append("UNRESOLVED");
                    } else {
                        proxyInfo.append(inetProxyAddress.getAddress().getHostAddress());
                    }
                }
            }

            LOGGER.debug(proxyInfo.toString());
        }
    }

    /**
     * Handles three cases: an unset key logs <Not Set> even for a password key, a set password key
     * logs a fixed eight asterisks when hiding is on, and anything else logs the value in quotes.
     */
    private static void dumpSystemProperty(final String pPropName, final boolean pHidePasswords) {
        final String value = System.getProperty(pPropName);
        if (value == null) {
            LOGGER.debug(pPropName + " = <Not Set>");
        } else if (pHidePasswords && PASSWORD_PROPS.contains(pPropName)) {
            LOGGER.debug(pPropName + " = \"********\"");
        } else {
            LOGGER.debug(pPropName + " = \"" + value + "\"");
        }
    }

}
