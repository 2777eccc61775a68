/*
 * Test fixture that builds a gwconfig.xml from settings and profiles collected by chained set and
 * profile calls, then boots a DMZGatewayServer in the same JVM against that directory. The
 * intended order is set and profile, then start, then server, pncPort or adminPort, and finally
 * close. Settings added after start are never read, because the file is written once. Each profile
 * gets a loopback PNC port from freePort, remembered for pncPort. Static helpers log a site in and
 * read one framed message, for tests that speak the PNC protocol directly.
 */
package com.seltavio.dmzgateway.server;

import static org.junit.Assert.assertEquals;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageFactory;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test helper: runs the real server in the test JVM on loopback profiles with free ports. Settings
 * and profiles go into a gwconfig.xml that start() writes into a fresh configuration directory,
 * unless a gwconfig.xml is already there.
 */
public final class GatewayTestServer implements AutoCloseable
{
    /** The policy of a profile added by profile(String): grant all, no exceptions. */
    public static final String GRANT_ALL = "<NetworkAccessPolicy><DefaultAccessPolicy>Grant</DefaultAccessPolicy>"
            + "<GrantPolicyExceptions/><DenyPolicyExceptions/></NetworkAccessPolicy>";

    /**
     * Counts the instances created in this JVM, so each temporary directory gets its own prefix
     * such as gw1 or gw2, in addition to the random part that createTempDirectory adds.
     */
    private static int instanceCount = 0;

    private final File configDir;
    /**
     * This map keeps insertion order, so elements appear in gwconfig.xml in the order the
     * constructor puts them. A later set on an existing key overwrites it in place, and a new key
     * is appended.
     */
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, Integer> pncPorts = new LinkedHashMap<>();
    /**
     * Holds the accumulated Profile elements, spliced verbatim into the Profiles element, so pName
     * and pTail must already be valid XML text.
     */
    private final StringBuilder profiles = new StringBuilder();
    private DMZGatewayServer server;

    public GatewayTestServer() throws IOException
    {
        // The directory is created under the working directory, not the system temp folder, and
        // close does not delete it.
        configDir = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "gw" + (++instanceCount)).toFile();
        // The admin port actually in use is read back from port.dat by adminPort(), not taken from
        // this setting.
        settings.put("AdminPort", 0);
        settings.put("AdminPortEnabled", true);
        settings.put("VerboseLoggingEnabled", false);
        settings.put("GlobalPNCKeepalivePeriod", 30000);
        settings.put("StatisticsLoggingEnabled", false);
        settings.put("StatisticsLoggingPeriod", 300000);
    }

    /** Sets a top-level setting, e.g. set("StatisticsLoggingEnabled", true). */
    public GatewayTestServer set(String pKey, Object pValue)
    {
        settings.put(pKey, pValue);
        return this;
    }

    /** Adds a loopback profile on a free port that grants all. */
    public GatewayTestServer profile(String pName) throws IOException
    {
        return profile(pName, GRANT_ALL);
    }

    /** Adds a loopback profile on a free port; pTail is the XML after ClientIP (PNCKeepalivePeriod?, NetworkAccessPolicy). */
    public GatewayTestServer profile(String pName, String pTail) throws IOException
    {
        int port = freePort();
        // The port is remembered under pName. Calling profile twice with the same name replaces
        // the remembered port but appends a second Profile element.
        pncPorts.put(pName, port);
        profiles.append("<Profile><ProfileName>").append(pName).append("</ProfileName><ServerIP>127.0.0.1</ServerIP><ServerPort>")
                .append(port).append("</ServerPort><ClientIP>127.0.0.1</ClientIP>").append(pTail).append("</Profile>");
        return this;
    }

    /** Writes gwconfig.xml and gwconfig.dtd into the configuration directory unless a gwconfig.xml is there. */
    public File writeConfiguration() throws IOException
    {
        File cfgFile = new File(configDir, ConfigurationManager.CONFIGURATION_FILENAME);
        // A file that already exists wins: one saved earlier, for example by saveConfiguration, is
        // started as is, and the collected settings and profiles are ignored.
        if (!cfgFile.exists()) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<!DOCTYPE configuration SYSTEM \"gwconfig.dtd\"><configuration><ConfigurationVersion>3.0</ConfigurationVersion>");
            for (Map.Entry<String, Object> e : settings.entrySet()) {
                // Each value is written through toString; for example, set("AdminPort", 70000)
                // writes <AdminPort>70000</AdminPort>. Nothing is validated here, so a bad value
                // goes straight to the server.
                xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
            }
            xml.append("<Profiles>").append(profiles).append("</Profiles></configuration>");
            Files.write(cfgFile.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
            // The DTD is written beside the file because the DOCTYPE above refers to gwconfig.dtd
            // by a relative name.
            new ConfigurationManager(configDir).writeConfigurationDTD(false);
        }
        return cfgFile;
    }

    /** writeConfiguration(), initializes logging as the program does, then initialize() and startup(). */
    public GatewayTestServer start() throws Exception
    {
        writeConfiguration();
        // The property must be set before performExternalInitialization and the constructor so
        // that both find this directory. It is JVM-wide, so whichever instance started last
        // decides its value.
        System.setProperty(DMZGatewayServer.SHARED_CONFIGURATION_DIRECTORY_KEY, configDir.getAbsolutePath());
        if (!DMZGatewayServer.performExternalInitialization()) {
            throw new IllegalStateException("logging initialization failed");
        }
        DMZGatewayServer initialized = new DMZGatewayServer();
        initialized.initialize();
        // The field is assigned only after initialize returns. If initialize throws, as it does
        // for a refused configuration, close has no server to shut down.
        server = initialized;
        server.startup();
        return this;
    }

    public DMZGatewayServer server()
    {
        return server;
    }

    public File configDir()
    {
        return configDir;
    }

    /** The PNC port of the named profile. */
    public int pncPort(String pName)
    {
        // Unboxing throws NullPointerException for a name that was never passed to profile().
        return pncPorts.get(pName);
    }

    /** The admin port the server wrote to port.dat in the working directory. */
    public int adminPort() throws IOException
    {
        // port.dat sits in the working directory and is read as a four-byte big-endian int, which
        // is the form DataInputStream.readInt expects.
        try (DataInputStream in = new DataInputStream(new FileInputStream("port.dat"))) {
            return in.readInt();
        }
    }

    @Override
    public void close()
    {
        if (server != null) {
            server.shutdown();
        }
    }

    public static int freePort() throws IOException
    {
        // Binding port 0 makes the operating system choose a free port. The socket is closed
        // before returning, so nothing reserves that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Logs a site in on a PNC port with the project's own login message, asking for one client
     * listener on pListenPort (EFT Server 6.3: not IPv6 capable, so clients are announced with
     * ClientConnection, id 4), and checks the gateway's reply (id 1, ERRR 0). Returns the site's
     * control channel, off which exactly the reply has been read.
     */
    public static Socket loginSite(final int pPncPort, final String pSiteName, final int pListenPort) throws Exception
    {
        // The five-second read timeout keeps a missing reply from hanging the test.
        final Socket site = new Socket(InetAddress.getLoopbackAddress(), pPncPort);
        site.setSoTimeout(5000);
        // The site configuration asks for exactly one listener port and carries a default
        // NetworkAccessPolicy.
        final SiteConfiguration config = new SiteConfiguration(FieldIdConstants.SRVCI_GCFG,
                Collections.singleton(pListenPort), new NetworkAccessPolicy());
        new SiteLoginMessage(new SiteProperties(1L, pSiteName, "localhost", 1L, "6.3", config))
                .writeTo(site.getOutputStream());
        final GenericMessage reply = readMessage(site);
        assertEquals(1L, reply.messageId());
        assertEquals(0L, reply.getUnsignedInteger(FieldIdConstants.SRVCI_ERRR));
        return site;
    }

    /** Takes exactly one frame off the socket: its little-endian length first, then the rest. */
    public static GenericMessage readMessage(final Socket pSocket) throws Exception
    {
        final DataInputStream in = new DataInputStream(pSocket.getInputStream());
        // The first four bytes give the frame's total length, including those four bytes. For
        // example, a length of 20 grows the array to 20 bytes while keeping the first four, and
        // the remaining 16 bytes are read into offsets 4 to 19.
        byte[] frame = new byte[4];
        in.readFully(frame);
        frame = Arrays.copyOf(frame, ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt());
        in.readFully(frame, 4, frame.length - 4);
        // The whole frame, length prefix included, goes to the factory. DataInputStream does not
        // buffer, so any bytes after this frame stay on the socket for the next call.
        return (GenericMessage) new MessageFactory().fromStream(new ByteArrayInputStream(frame));
    }
}
