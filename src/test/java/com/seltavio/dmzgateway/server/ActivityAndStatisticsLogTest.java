/*
 * Integration tests that start one server for the whole class, with statistics logged every 1000
 * ms and a profile named Logged. They then read only the text the activity and statistics logs
 * gained after the class began. Each test drives the gateway through real loopback sockets, logs
 * sites in with GatewayTestServer.loginSite, and searches the appended text for entries whose
 * words are joined by plus signs. Entries that may appear after the action that causes them are
 * polled for every 200 ms, for up to five seconds.
 */
package com.seltavio.dmzgateway.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The activity log and the statistics log of a running server, read from the files its log
 * templates name. A site logs in with the project's message classes.
 */
public class ActivityAndStatisticsLogTest
{
    private static final File ACTIVITY_LOG = new File("logs/DMZActivity.log");
    private static final File STATISTICS_LOG = new File("logs/DMZStatistics.log");
    private static final String PROFILE = "Logged";
    private static final int TIMEOUT_MILLISECONDS = 5000;

    private static GatewayTestServer gateway;
    /**
     * These are the byte lengths of both logs before the server starts. read() searches only from
     * these offsets, so entries from earlier runs in the same files cannot satisfy an assertion.
     */
    private static long activityStart;
    private static long statisticsStart;

    @BeforeClass
    public static void startGateway() throws Exception
    {
        activityStart = ACTIVITY_LOG.length();
        statisticsStart = STATISTICS_LOG.length();
        // Statistics are logged every 1000 ms, so a line appears well within the five-second wait.
        // The default period in GatewayTestServer is 300000.
        gateway = new GatewayTestServer().set("StatisticsLoggingEnabled", true).set("StatisticsLoggingPeriod", 1000)
                .profile(PROFILE).start();
    }

    @AfterClass
    public static void stopGateway()
    {
        gateway.close();
    }

    @Test
    public void stateEntriesAlwaysAndConnectionEntriesOnlyWhenVerbose() throws Exception
    {
        // The first site logs in while verbose logging is still off. Its listener entry, a state
        // entry, must therefore be present, while its connection and login entries must be absent.
        try (Socket quiet = login("quiet", GatewayTestServer.freePort())) {
            // This is switched on at run time through the live configuration. The finally block
            // switches it off again because every test in the class shares this server.
            gateway.server().getConfiguration().setVerboseLoggingEnabled(true);
            try (Socket verbose = login("verbose", GatewayTestServer.freePort())) {
                String pnc = " /127.0.0.1:" + gateway.pncPort(PROFILE) + " ";
                String log = read(ACTIVITY_LOG, activityStart);
                assertTrue(log.contains(pnc + "Profile+" + PROFILE + ":+peer+notification+channel+listening+on"));
                assertTrue(log.contains(" - Peer+notification+channel+manager+started. "));

                // A site's entries name the site's own endpoint, then " - ", then the PNC
                // endpoint. The socket's local port is what tells the quiet site's entries apart
                // from the verbose site's.
                String quietSite = " /127.0.0.1:" + quiet.getLocalPort() + " - " + pnc.trim() + " ";
                assertTrue(log.contains(quietSite + "Site+quiet:+client+listener+on+"));
                assertFalse(log.contains(quietSite + "Connection+from"));
                assertFalse(log.contains(quietSite + "Site+quiet+logged+in"));

                String verboseSite = " /127.0.0.1:" + verbose.getLocalPort() + " - " + pnc.trim() + " ";
                assertTrue(log.contains(verboseSite + "Connection+from+/127.0.0.1+granted. "));
                assertTrue(log.contains(verboseSite + "Site+verbose+logged+in"));
            }
            finally {
                gateway.server().getConfiguration().setVerboseLoggingEnabled(false);
            }
        }
    }

    @Test
    public void channelStartedWhileRunningAndListenersClosedAtLogoutAreLogged() throws Exception
    {
        // This profile is added and then deleted straight away, so only its start entry is left to
        // check.
        Profile extra = new Profile();
        extra.getProfileConfig().setProfileName("Extra");
        extra.getProfileConfig().setPNCIPAddress("127.0.0.1");
        extra.getProfileConfig().setPNCPort(GatewayTestServer.freePort());
        extra.getProfileConfig().setClientIPAddress("127.0.0.1");
        // as the admin channel adds and deletes a profile
        assertTrue(gateway.server().getProfileManager().addProfile(extra));
        gateway.server().getPeerNotificationChannelManager().profileAdded(extra);
        gateway.server().getPeerNotificationChannelManager().profileDeleted(extra);
        gateway.server().getProfileManager().removeProfile(extra);
        String log = read(ACTIVITY_LOG, activityStart);
        assertTrue(log.contains(" /127.0.0.1:" + extra.getProfileConfig().getPNCPort()
                + " Profile+Extra:+peer+notification+channel+listening+on+"));
        String started = "Profile+" + PROFILE + ":+peer+notification+channel+listening+on+";
        // Adding the extra profile must not restart the existing channel. The Logged start entry
        // must therefore occur once, which makes its first and last index equal.
        assertEquals(log.indexOf(started), log.lastIndexOf(started));

        int listenPort = GatewayTestServer.freePort();
        // Closing the control channel at once logs the site out. The listener's closed entry can
        // be written later, hence the poll below.
        login("leaving", listenPort).close();
        String closed = "Site+leaving:+client+listener+on+/127.0.0.1:" + listenPort + "+closed.";
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
        while (!log.contains(closed) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            log = read(ACTIVITY_LOG, activityStart);
        }
        assertTrue(log.contains(closed));
    }

    @Test
    public void statisticsLineCountsBrokeredConnection() throws Exception
    {
        int listenPort = GatewayTestServer.freePort();
        // Three sockets are open here: the site's control channel, a client on the site's
        // listener, and a second PNC connection. That second connection becomes the data side once
        // it answers the announcement.
        try (Socket site = login("counted", listenPort);
             Socket client = new Socket("127.0.0.1", listenPort);
             Socket data = new Socket("127.0.0.1", gateway.pncPort(PROFILE))) {
            GenericMessage announced = GatewayTestServer.readMessage(site);
            assertEquals(4L, announced.messageId());
            // The response quotes the GRID from the announcement, which pairs this PNC connection
            // with the waiting client. The 5-byte and 6-byte payloads that follow are what set the
            // expected counters.
            new ClientConnectionResponseMessage(announced.getUnsignedInteger(FieldIdConstants.SRVCI_GRID))
                    .writeTo(data.getOutputStream());
            client.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
            data.setSoTimeout(TIMEOUT_MILLISECONDS);
            new DataInputStream(data.getInputStream()).readFully(new byte[5]);
            data.getOutputStream().write("world!".getBytes(StandardCharsets.US_ASCII));
            client.setSoTimeout(TIMEOUT_MILLISECONDS);
            new DataInputStream(client.getInputStream()).readFully(new byte[6]);

            // client read, client written, server read, server written, ..., accepted, refused
            String counts = ",\"" + PROFILE + "\",127.0.0.1,5,6,6,5,";
            long deadline = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
            String log = "";
            while (!log.contains(counts) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                log = read(STATISTICS_LOG, statisticsStart);
            }
            // (?s) lets .* span lines. After the four counts come four more numbers of any value,
            // then accepted 1 and refused 0, then a line break, so only a complete line matches.
            assertTrue(log, log.matches("(?s).*" + Pattern.quote(counts) + "\\d+,\\d+,\\d+,\\d+,1,0\\R.*"));
            // Unlike the searches above, this reads the first line of the whole file, which must
            // be the CSV header.
            assertTrue(Files.readAllLines(STATISTICS_LOG.toPath()).get(0).startsWith("Timestamp,Profile,Server,"));
        }
    }

    private static Socket login(String pSiteName, int pListenPort) throws Exception
    {
        return GatewayTestServer.loginSite(gateway.pncPort(PROFILE), pSiteName, pListenPort);
    }

    /**
     * Reads from pFrom up to the file length at the moment of the call. Text appended later is
     * picked up only by calling again, which the polling loops do.
     */
    private static String read(File pFile, long pFrom) throws Exception
    {
        try (RandomAccessFile file = new RandomAccessFile(pFile, "r")) {
            byte[] bytes = new byte[(int) (file.length() - pFrom)];
            file.seek(pFrom);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
