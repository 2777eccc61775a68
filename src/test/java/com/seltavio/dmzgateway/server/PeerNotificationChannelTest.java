/*
 * Drives the gateway's peer notification channel end to end on loopback, playing the site with
 * real message classes over plain sockets. One GatewayTestServer is started for the whole class
 * with the "sites" profile. Each test opens Peer connections to that profile's PNC port, usually
 * logs in as site 1, exchanges messages and checks that client sockets are relayed or closed.
 * Tests that change profile settings on the shared server restore them in finally blocks, so later
 * tests see the original profile.
 */
package com.seltavio.dmzgateway.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.IPv4AddressField;
import com.seltavio.common.mx.InetAddressField;
import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageFactory;
import com.seltavio.common.mx.StringField;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.mx.UnsignedShortField;
import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.BanListNetworkAccessPolicyRule;
import com.seltavio.common.net.Inet4AddressFilter;
import com.seltavio.common.net.InetAddressFilter;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.common.net.NetworkAccessPolicyRule;
import com.seltavio.common.net.RuleBasedNetworkAccessPolicy;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.server.mx.messages.ActiveModeReadyToRecieveMessage;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessAutomaticMessage;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessage;
import com.seltavio.dmzgateway.server.mx.messages.IPAccessManualMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.InitiateActiveModeMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.InitiatePassiveModeMessage;
import com.seltavio.dmzgateway.server.mx.messages.PassiveModeDirectionMessage;
import com.seltavio.dmzgateway.server.mx.messages.PingMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteConfigurationChangeMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginResponseMessage;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site jobs on the PNC port, driven through the real server on loopback. The site's side is
 * written with the project's message classes.
 */
public class PeerNotificationChannelTest {
    /**
     * Bounds every blocking read and accept, so a reply the gateway never sends fails the test
     * instead of hanging it.
     */
    private static final int TIMEOUT_MILLISECONDS = 5000;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Product ids sent at login; login asserts success both for this one with version "6.3" and
     * for BAM_SSP with "1.0".
     */
    private static final long EFT_SERVER = 1L;
    private static final long BAM_SSP = 4L;

    /**
     * The profile the server is started with; its name is also used for pncPort lookups and by
     * profile().
     */
    private static final String PROFILE = "sites";

    /**
     * Shared by every test, so any profile change made through it must be undone before the test
     * ends.
     */
    private static GatewayTestServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new GatewayTestServer().profile(PROFILE).start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.close();
    }

    @Test
    public void siteLoginOpensListenersAndIncompatibleLoginIsRefused() throws Exception {
        // A port nothing listens on, which the site's login asks the gateway to open as a client
        // listener.
        int listenPort = freePort();
        try (Peer site = login(listenPort, EFT_SERVER, "6.3");
             Socket client = new Socket(LOOPBACK, listenPort)) {
            // A successful connect proves the gateway opened the listener named in the login's
            // configuration.
            assertTrue(client.isConnected());
        }

        try (Peer site = new Peer()) {
            // Hand-built with id 1 and only configuration, site id, site name and host name
            // fields, so it carries none of the product id or version that login passes through
            // SiteProperties.
            GenericMessage login = new GenericMessage(1L);
            login.addField(new SiteConfiguration(FieldIdConstants.SRVCI_GCFG, Collections.<Integer>emptySet(), new NetworkAccessPolicy()));
            login.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, 1L));
            login.addField(new StringField(FieldIdConstants.SRVCI_SITE, "old"));
            login.addField(new StringField(FieldIdConstants.SRVCI_NAME, "localhost"));
            site.send(login);
            SiteLoginResponseMessage reply = (SiteLoginResponseMessage) site.read(1L);
            // A non-zero result with error text is the refusal; the gateway then closes the
            // connection.
            assertNotEquals(0L, reply.getResult());
            assertFalse(reply.getErrorMessage().isEmpty());
            assertTrue(site.closedByGateway());
        }
    }

    @Test
    public void clientConnectionIsBrokeredOrRefusedBySite() throws Exception {
        int listenPort = freePort();
        try (Peer site = login(listenPort, EFT_SERVER, "6.3");
             Socket client = new Socket(LOOPBACK, listenPort);
             Peer data = new Peer()) {
            // Id 4 announces the waiting client with its id in GRID; answering it on a fresh PNC
            // connection with no ERRR field accepts the client, and that connection's socket then
            // relays to it.
            data.send(new ClientConnectionResponseMessage(site.read(4L).getUnsignedInteger(FieldIdConstants.SRVCI_GRID)));
            assertRelays(client, data.socket);

            // a refusal on the control channel, then one on a new PNC connection, which is closed too
            try (Socket refused = new Socket(LOOPBACK, listenPort)) {
                refused.setSoTimeout(TIMEOUT_MILLISECONDS);
                // Refusing on the logged-in control connection ends only the client, which sees
                // end of stream.
                site.send(refusal(site.read(4L)));
                assertEquals(-1, refused.getInputStream().read());
            }
            try (Socket refused = new Socket(LOOPBACK, listenPort);
                 Peer refusing = new Peer()) {
                refused.setSoTimeout(TIMEOUT_MILLISECONDS);
                // Refusing on a separate PNC connection closes both the client and that
                // connection.
                refusing.send(refusal(site.read(4L)));
                assertEquals(-1, refused.getInputStream().read());
                assertTrue(refusing.closedByGateway());
            }
        }

        listenPort = freePort();
        try (Peer site = login(listenPort, BAM_SSP, "1.0");
             Socket client = new Socket(LOOPBACK, listenPort)) {
            // For this product and version the client is announced as message id 15 carrying the
            // listen port in GLPT, rather than as id 4.
            assertEquals(listenPort, site.read(15L).getUnsignedShort(FieldIdConstants.SRVCI_GLPT));
        }
    }

    @Test
    public void passiveModeRelaysAcceptedClient() throws Exception {
        try (Peer site = new Peer()) {
            // No port range is given, so the gateway picks the passive port and returns it in GRPT
            // of reply id 6.
            InitiatePassiveModeMessage pasv = new InitiatePassiveModeMessage();
            pasv.addField(new IPv4AddressField(FieldIdConstants.SRVCI_GRIP, LOOPBACK));
            site.send(pasv);
            GenericMessage reply = site.read(6L);
            assertEquals(0L, reply.getUnsignedInteger(FieldIdConstants.SRVCI_ERRR));
            try (Socket client = new Socket(LOOPBACK, (int) reply.getUnsignedInteger(FieldIdConstants.SRVCI_GRPT))) {
                // Message id 7 with ERRR 0 follows once the gateway has accepted the client on
                // that port.
                assertEquals(0L, site.read(7L).getUnsignedInteger(FieldIdConstants.SRVCI_ERRR));
                PassiveModeDirectionMessage direction = new PassiveModeDirectionMessage();
                // Sending the direction as the ordinal of DirectionBoth switches the same PNC
                // connection into relaying both ways.
                direction.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GDIR,
                        PassiveModeDirectionMessage.TRANSFER_DIRECTION.DirectionBoth.ordinal()));
                site.send(direction);
                // The relay runs over site.socket itself, the connection that carried the control
                // messages.
                assertRelays(client, site.socket);
            }
        }
    }

    @Test
    public void passivePortThatFailedToBindIsReservedAgainOnceFree() throws Exception {
        int port;
        // Backlog 1 on an ephemeral loopback port; holding it makes the gateway's bind in the
        // one-port range fail.
        try (ServerSocket holder = new ServerSocket(0, 1, LOOPBACK);
             Peer site = new Peer()) {
            port = holder.getLocalPort();
            site.send(passiveModeInRange(port));
            site.read(6L);
            // After the failed bind the gateway still replies with id 6 and then drops the
            // connection; leaving the try block frees the port.
            assertTrue(site.closedByGateway());
        }
        try (Peer site = new Peer()) {
            site.send(passiveModeInRange(port));
            GenericMessage reply = site.read(6L);
            assertEquals(0L, reply.getUnsignedInteger(FieldIdConstants.SRVCI_ERRR));
            // The same one-port range now yields that port with ERRR 0, so a port that failed to
            // bind went back to the pool.
            assertEquals(port, reply.getUnsignedInteger(FieldIdConstants.SRVCI_GRPT));
        }
    }

    @Test
    public void activeModeConnectsOutAndRelays() throws Exception {
        try (ServerSocket clientListener = new ServerSocket(0, 1, LOOPBACK);
             Peer site = new Peer()) {
            // Gives the client address, the clientListener port to connect to and the gateway's
            // local address; the gateway connects out to the listener.
            InitiateActiveModeMessageEx port = new InitiateActiveModeMessageEx();
            port.addField(new InetAddressField(FieldIdConstants.SRVCI_GRIP, LOOPBACK));
            port.addField(new UnsignedShortField(FieldIdConstants.SRVCI_GRPT, clientListener.getLocalPort()));
            port.addField(new InetAddressField(FieldIdConstants.SRVCI_GLIP, LOOPBACK));
            site.send(port);
            clientListener.setSoTimeout(TIMEOUT_MILLISECONDS);
            try (Socket client = clientListener.accept()) {
                // Message id 5 with ERRR 0 reports the outbound connect; the ready message must
                // follow before data is relayed.
                assertEquals(0L, site.read(5L).getUnsignedInteger(FieldIdConstants.SRVCI_ERRR));
                site.send(new ActiveModeReadyToRecieveMessage());
                assertRelays(client, site.socket);
            }
        }
    }

    @Test
    public void socks5ConnectsForSiteAddressAndRefusesAsCoded() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 1, LOOPBACK);
             Socket stranger = new Socket(LOOPBACK, gateway.pncPort(PROFILE), InetAddress.getByName("127.0.0.2"), 0)) {
            // a greeting from an address no site logged in from gets GENERAL_FAILURE and a close
            assertArrayEquals(new byte[] {5, 1}, socksGreeting(stranger));
            assertEquals(-1, stranger.getInputStream().read());

            try (Peer site = login(freePort(), EFT_SERVER, "6.3");
                 Socket socks = new Socket(LOOPBACK, gateway.pncPort(PROFILE));
                 Socket bind = new Socket(LOOPBACK, gateway.pncPort(PROFILE));
                 Socket unresolved = new Socket(LOOPBACK, gateway.pncPort(PROFILE))) {
                byte[] ipv4 = {1, 127, 0, 0, 1, (byte) (target.getLocalPort() >> 8), (byte) target.getLocalPort()};
                assertArrayEquals(new byte[] {5, 0}, socksGreeting(socks));
                // Byte 1 of the reply is the SOCKS reply code, 0 meaning the CONNECT succeeded,
                // after which the target has a connection to accept.
                assertEquals(0, socksRequest(socks, 1, ipv4)[1]);
                target.setSoTimeout(TIMEOUT_MILLISECONDS);
                try (Socket reached = target.accept()) {
                    assertRelays(reached, socks);
                }

                assertArrayEquals(new byte[] {5, 0}, socksGreeting(bind));
                // Command 2 (BIND) is answered with reply code 7, command not supported; the reply
                // echoes the request's 7 address bytes after version, code and reserved byte, 10
                // bytes in all.
                assertArrayEquals(new byte[] {5, 7, 0, 1, 127, 0, 0, 1, ipv4[5], ipv4[6]}, socksRequest(bind, 2, ipv4));

                // "1:x" is neither an address nor a name the JDK would look up, so no query leaves the host
                byte[] name = {3, 3, '1', ':', 'x', 0, 80};
                assertArrayEquals(new byte[] {5, 0}, socksGreeting(unresolved));
                // Reply code 4, host unreachable, with the name echoed back in the same form.
                assertArrayEquals(new byte[] {5, 4, 0, 3, 3, '1', ':', 'x', 0, 80}, socksRequest(unresolved, 1, name));
            }
        }
    }

    @Test
    public void pingIsAnsweredAndSilentSiteIsDroppedAfterKeepaliveChange() throws Exception {
        Profile profile = profile();
        Profile shortKeepalive = new Profile(profile);
        // A copy of the profile with a 1000 ms keepalive, well below the 5000 ms read timeout, so
        // the drop is seen before read gives up.
        shortKeepalive.getProfileConfig().setPNCKeepalivePeriod(1000L);
        shortKeepalive.getProfileConfig().setPNCKeepalivePeriodSpecified(true);
        try (Peer site = login(freePort(), EFT_SERVER, "6.3")) {
            site.send(new PingMessage());
            // Id 10 is the Pong answering the Ping.
            site.read(10L);

            // The site sends nothing after the change, so the next thing it receives is message id
            // 9 and then the connection is closed.
            gateway.server().getPeerNotificationChannelManager().profileKeepAlivePeriodChanged(profile, shortKeepalive);
            try {
                site.read(9L);
                assertTrue(site.closedByGateway());
            } finally {
                // Put the original keepalive back so the shared server is unchanged for later
                // tests.
                gateway.server().getPeerNotificationChannelManager().profileKeepAlivePeriodChanged(shortKeepalive, profile);
            }
        }
    }

    @Test
    public void siteRulesAndProfilePolicyDecideWhoConnects() throws Exception {
        int listenPort = freePort();
        try (Peer site = login(listenPort, EFT_SERVER, "6.3")) {
            NetworkAccessPolicy deny = new NetworkAccessPolicy();
            deny.setActiveAccessPolicyType(AccessPolicyTypeEnum.DENY_BY_DEFAULT);
            SiteConfigurationChangeMessage change = new SiteConfigurationChangeMessage();
            change.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, 1L));
            change.addField(new SiteConfiguration(FieldIdConstants.SRVCI_GCFG, Collections.<Integer>emptySet(), deny));
            // sendAndSync waits for the Pong, so the deny-by-default policy is in force before the
            // connect attempt.
            site.sendAndSync(change);
            assertRefused(listenPort);

            // manual rules: grant by default, with the ban list as the only rule
            IPAccessManualMessage manual = new IPAccessManualMessage();
            manual.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, 1L));
            manual.addField(new IPAccessManualConfiguration(FieldIdConstants.SRVCI_IPAM,
                    rules(AccessPolicyTypeEnum.GRANT_BY_DEFAULT, new BanListNetworkAccessPolicyRule())));
            // A grant-by-default policy whose only rule is an empty ban list lets the loopback
            // client through.
            site.sendAndSync(manual);
            try (Socket granted = new Socket(LOOPBACK, listenPort)) {
                // The granted client is announced as id 4; the site refuses it, ending that client
                // before the next step.
                site.send(refusal(site.read(4L)));
            }

            // automatic rules: ban 127.0.0.1
            IPAccessAutomaticMessage automatic = new IPAccessAutomaticMessage();
            automatic.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, 1L));
            IPAccessAutomaticConfiguration bans = new IPAccessAutomaticConfiguration(FieldIdConstants.SRVCI_IPAA.asLong());
            bans.getBannedIPSet().add(Inet4AddressFilter.createFilter("127.0.0.1"));
            automatic.addField(bans);
            site.sendAndSync(automatic);
            assertRefused(listenPort);

            Profile profile = profile();
            Profile denied = new Profile(profile);
            denied.getProfileConfig().setPNCAccessPolicy(deny);
            // Denying PNC access in the profile drops the logged-in site and closes a new PNC
            // connection at once.
            gateway.server().getPeerNotificationChannelManager().profileAccessPolicyChanged(profile, denied);
            try (Peer refused = new Peer()) {
                assertTrue(site.closedByGateway());
                assertTrue(refused.closedByGateway());
            } finally {
                // Restore the profile's own policy on the shared server even if the checks fail.
                gateway.server().getPeerNotificationChannelManager().profileAccessPolicyChanged(denied, profile);
            }
        }

        // an IPv6-capable site sends the Ex form: a rule denying 127.*
        listenPort = freePort();
        // The second site uses the product and version that were logged in for the Ex message
        // form.
        try (Peer site = login(listenPort, BAM_SSP, "1.0")) {
            IPAccessManualMessageEx manual = new IPAccessManualMessageEx();
            manual.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GSID, 1L));
            manual.addField(new IPAccessManualConfigurationEx(FieldIdConstants.SRVCI_IPAM, rules(AccessPolicyTypeEnum.GRANT_BY_DEFAULT,
                    new NetworkAccessPolicyRule(InetAddressFilter.createFilter("127.*.*.*"), AccessPolicyTypeEnum.DENY_BY_DEFAULT))));
            site.sendAndSync(manual);
            assertRefused(listenPort);
        }
    }

    /**
     * Builds a policy with the given default and exactly one rule.
     */
    private static RuleBasedNetworkAccessPolicy rules(AccessPolicyTypeEnum pDefault, NetworkAccessPolicyRule pRule) {
        RuleBasedNetworkAccessPolicy policy = new RuleBasedNetworkAccessPolicy();
        policy.setDefaultAccessPolicy(pDefault);
        policy.setNetworkAccessPolicyRules(Collections.singletonList(pRule));
        return policy;
    }

    private static int freePort() throws IOException {
        return GatewayTestServer.freePort();
    }

    /**
     * Looks up the live profile by name on the running server; without it there is nothing to copy
     * or restore.
     */
    private static Profile profile() {
        for (Profile profile : gateway.server().getProfileManager().getProfiles()) {
            if (profile.getProfileName().equals(PROFILE)) {
                return profile;
            }
        }
        throw new IllegalStateException("no profile " + PROFILE);
    }

    /**
     * Logs in as site id 1 named "site" on host localhost, asking for one listener on pListenPort;
     * fails the test unless the result is 0 and the reply's version matches the server's own
     * version number.
     */
    private static Peer login(int pListenPort, long pProductId, String pVersion) throws Exception {
        Peer site = new Peer();
        SiteConfiguration config = new SiteConfiguration(FieldIdConstants.SRVCI_GCFG, Collections.singleton(pListenPort), new NetworkAccessPolicy());
        site.send(new SiteLoginMessage(new SiteProperties(1L, "site", "localhost", pProductId, pVersion, config)));
        SiteLoginResponseMessage reply = (SiteLoginResponseMessage) site.read(1L);
        assertEquals(0L, reply.getResult());
        assertEquals(DMZGatewayServerInstance.getInstance().getVersionNumber(), reply.getString(FieldIdConstants.SRVCI_VERS));
        return site;
    }

    /** The site's ClientConnectionResponse refusing the announced client (ERRR 1). */
    private static ClientConnectionResponseMessage refusal(GenericMessage pClientConnection) {
        ClientConnectionResponseMessage response =
                new ClientConnectionResponseMessage(pClientConnection.getUnsignedInteger(FieldIdConstants.SRVCI_GRID));
        response.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, 1L));
        return response;
    }

    /** A PASV request for the one-port range pPort-pPort. */
    private static InitiatePassiveModeMessage passiveModeInRange(int pPort) {
        InitiatePassiveModeMessage pasv = new InitiatePassiveModeMessage();
        pasv.addField(new IPv4AddressField(FieldIdConstants.SRVCI_GRIP, LOOPBACK));
        pasv.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GRPI, pPort));
        pasv.addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GRPA, pPort));
        return pasv;
    }

    /** A client that connects to a site listener is closed at once. */
    private static void assertRefused(int pListenPort) throws IOException {
        try (Socket client = new Socket(LOOPBACK, pListenPort)) {
            client.setSoTimeout(TIMEOUT_MILLISECONDS);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    /** Bytes written on either socket arrive on the other. */
    private static void assertRelays(Socket pClient, Socket pServer) throws IOException {
        // Timeouts on both sides make a relay that stalls fail instead of blocking.
        pClient.setSoTimeout(TIMEOUT_MILLISECONDS);
        pServer.setSoTimeout(TIMEOUT_MILLISECONDS);
        pServer.getOutputStream().write("to client".getBytes(StandardCharsets.US_ASCII));
        // readNBytes(9) matches the 9 ASCII bytes of each string, so a partial relay fails the
        // comparison.
        assertEquals("to client", new String(pClient.getInputStream().readNBytes(9), StandardCharsets.US_ASCII));
        pClient.getOutputStream().write("to server".getBytes(StandardCharsets.US_ASCII));
        assertEquals("to server", new String(pServer.getInputStream().readNBytes(9), StandardCharsets.US_ASCII));
    }

    private static byte[] socksGreeting(Socket pSocks) throws IOException {
        pSocks.setSoTimeout(TIMEOUT_MILLISECONDS);
        // SOCKS version 5, one method offered, method 0 (no authentication); the reply is the
        // version and the chosen method.
        pSocks.getOutputStream().write(new byte[] {5, 1, 0});
        return pSocks.getInputStream().readNBytes(2);
    }

    /** Sends a request with the given command and address (type byte first); returns the reply. */
    private static byte[] socksRequest(Socket pSocks, int pCommand, byte[] pAddress) throws IOException {
        pSocks.getOutputStream().write(new byte[] {5, (byte) pCommand, 0});
        pSocks.getOutputStream().write(pAddress);
        // A reply has version, reply code and a reserved byte, then the address in the request's
        // form, so its length is 3 plus the address length.
        return pSocks.getInputStream().readNBytes(3 + pAddress.length);
    }

    /** The site's side of one PNC connection. */
    private static final class Peer implements Closeable {
        private final Socket socket;
        private final InputStream in;
        /**
         * Only SiteLoginResponseMessage is registered per peer; read casts every result to
         * GenericMessage, so that class must extend it.
         */
        private final MessageFactory factory = new MessageFactory();

        Peer() throws IOException {
            socket = new Socket(LOOPBACK, gateway.pncPort(PROFILE));
            // Every read on this connection gives up after the timeout.
            socket.setSoTimeout(TIMEOUT_MILLISECONDS);
            in = new BufferedInputStream(socket.getInputStream());
            factory.registerMessage(SiteLoginResponseMessage.class);
        }

        void send(Message pMessage) throws IOException {
            pMessage.writeTo(socket.getOutputStream());
        }

        /** The gateway handles a site's messages in order, so its Pong shows the message was applied. */
        void sendAndSync(Message pMessage) throws Exception {
            send(pMessage);
            send(new PingMessage());
            read(10L);
        }

        GenericMessage read(long pExpectedId) throws Exception {
            // Blocks until a whole message is parsed or the timeout expires, then checks its id.
            Message message = factory.fromStream(in);
            assertEquals(pExpectedId, message.messageId());
            return (GenericMessage) message;
        }

        boolean closedByGateway() throws IOException {
            try {
                // End of stream means the gateway closed its side; a byte arriving instead means
                // the connection is still open and gives false.
                return in.read() == -1;
            } catch (SocketException e) {
                // A reset or similar socket error also counts as the gateway having closed.
                return true;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
