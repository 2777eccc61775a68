/*
 * Integration tests for the admin channel. One GatewayTestServer with a single profile runs for
 * the whole class, and each test opens RemoteServerProxy consoles against it to send requests and
 * check replies, pushed notifications and the saved gwconfig.xml. Consoles and site sockets are
 * collected per test and torn down in closeSitesAndConsoles, which waits until the gateway has
 * dropped every site, so the next test starts with none. Events turns listener calls into text
 * lines that tests wait for by prefix. connectMaster covers the master role still being held by a
 * console from the previous test.
 */
package com.seltavio.dmzgateway.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.admin.mx.ClientOption;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.ListenerState;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeListener;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeListener;
import com.seltavio.dmzgateway.server.GatewayTestServer;
import com.seltavio.dmzgateway.server.statistics.ProfileStatistics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin channel jobs, each through RemoteServerProxy against the real server running in this
 * JVM on loopback ports.
 */
public class RemoteServerProxyJobsTest
{
    /**
     * Requested at every login, so each console receives channel, site and configuration pushes;
     * Events depends on all three.
     */
    private static final EnumSet<ClientOption> ALL_NOTIFICATIONS = EnumSet.of(
            ClientOption.IncludeChannelStatusChangeNotifications,
            ClientOption.IncludeSiteStatusChangeNotifications,
            ClientOption.IncludeConfigurationChangeNotifications);

    private static final String PROFILE = "main";
    /**
     * Bounds every wait in await and the read timeout of the refused-socket check.
     */
    private static final long TIMEOUT_MILLISECONDS = 5000;

    /**
     * Shared by all tests, so each test must leave the gateway with only the "main" profile and no
     * sites. Tests that add profiles delete them again before they finish.
     */
    private static GatewayTestServer gateway;
    /**
     * Filled through connect and loginSite; JUnit's new instance per test keeps these lists to the
     * current test.
     */
    private final List<RemoteServerProxy> proxies = new LinkedList<RemoteServerProxy>();
    private final List<Socket> sockets = new LinkedList<Socket>();

    @BeforeClass
    public static void startGateway() throws Exception
    {
        gateway = new GatewayTestServer().profile(PROFILE).start();
    }

    @AfterClass
    public static void stopGateway()
    {
        gateway.close();
    }

    /**
     * Closes the sites and waits until the gateway has let them go, then closes the consoles.
     */
    @After
    public void closeSitesAndConsoles() throws Exception
    {
        // Sites are closed before any console is disconnected, so a console still exists to watch
        // the gateway let them go.
        for (Socket socket : sockets) {
            socket.close();
        }
        if (!sockets.isEmpty()) {
            // A fresh console is needed because the test's own consoles may already be
            // disconnected. Being added to proxies, it is disconnected in the loop below with the
            // rest.
            final RemoteServerProxy console = connect();
            // Without this wait the next test could still see this test's sites and get wrong site
            // counts.
            await(() -> console.getStatusOfSites().isEmpty(), "sites still logged in");
        }
        for (RemoteServerProxy proxy : proxies) {
            proxy.disconnectFrom();
        }
    }

    @Test
    public void loginGivesMasterThenReadOnlyAndHandsMasterOnWhenItLeaves() throws Exception
    {
        final RemoteServerProxy master = connectMaster();
        assertEquals(15, master.getProfileLimit());
        assertFalse(master.isActivityLoggingEnabled());
        // The server addresses a console is given never include a loopback address, although the
        // gateway listens on loopback.
        for (InetAddress address : master.serverIPs()) {
            assertFalse(address.isLoopbackAddress());
        }

        final RemoteServerProxy second = connect();
        final Events events = new Events(second);
        // While a master is connected, every further console is read-only.
        assertTrue(second.isReadOnly());

        master.disconnectFrom();
        assertFalse(master.isConnected());
        // When the master leaves, the gateway promotes the remaining console and pushes
        // readOnlyStatusChanged with false.
        events.await("readOnlyStatusChanged false");
        assertFalse(second.isReadOnly());
        try {
            // A disconnected proxy throws IllegalStateException instead of sending the request; an
            // IOException here would fail the test.
            master.profiles();
            fail("a disconnected proxy answered");
        } catch (IllegalStateException expected) {
            // no connection
        }
    }

    @Test
    public void getsProfilesChannelsSitesAndStatistics() throws Exception
    {
        final RemoteServerProxy console = connect();
        // single fails with the collection's contents unless it holds exactly one element.
        final Profile profile = single(console.profiles());
        final int pncPort = gateway.pncPort(PROFILE);
        assertEquals(PROFILE, profile.getProfileName());
        assertEquals(pncPort, profile.getProfileConfig().getPNCPort());

        final PeerNotificationChannelStatus channel = single(console.getStatusOfPeerNotificationChannels());
        assertEquals(profile.getProfileName(), channel.associatedProfile().getProfileName());
        assertEquals(pncPort, channel.listenPort());
        assertEquals(ListenerState.Status.ACTIVE, channel.status());
        assertTrue(console.getStatusOfSites().isEmpty());

        // Logging a site in must show up in the site list, in the channel's active site count and
        // in the statistics request.
        loginSite(pncPort, "Site1");
        final SiteStatus site = single(console.getStatusOfSites());
        assertEquals("Site1", site.siteName());
        assertEquals(pncPort, site.pncAddress().getPort());
        assertEquals(1, single(console.getStatusOfPeerNotificationChannels()).activeSiteCount());
        final ProfileStatistics statistics = single(console.getStatistics());
        assertEquals(profile.getProfileName(), statistics.profile().getProfileName());
    }

    @Test
    public void profileChangesAreSavedAndPushedToEveryConsole() throws Exception
    {
        final RemoteServerProxy master = connectMaster();
        final RemoteServerProxy observer = connect();
        final Events events = new Events(observer);

        // Each call to loopbackProfile takes a new free port, so the added profile's channel can
        // bind without clashing with "main".
        final Profile added = loopbackProfile("Added");
        master.addProfile(added);
        events.await("profileAdded Added");
        // Adding a profile also pushes a new channel that is already ACTIVE. Events.await scans
        // all recorded lines, so these two awaits succeed in either arrival order.
        events.await("channelAdded Added ACTIVE");
        assertTrue(gwconfig().contains("<ProfileName>Added</ProfileName>"));
        assertEquals(2, observer.profiles().size());

        // A rename is pushed with the old and the new name and rewrites the saved file so the old
        // name disappears.
        master.renameProfile(added, "Renamed");
        events.await("profileRenamed Added Renamed");
        assertTrue(gwconfig().contains("<ProfileName>Renamed</ProfileName>"));
        assertFalse(gwconfig().contains("<ProfileName>Added</ProfileName>"));

        // A new Profile with the same name but another free port. updateProfile finds the target
        // by name, and the pushed event carries the name and the new port.
        final Profile updated = loopbackProfile("Renamed");
        final NetworkAccessPolicy policy = updated.getProfileConfig().getPNCAccessPolicy();
        policy.setActiveAccessPolicyType(AccessPolicyTypeEnum.DENY_BY_DEFAULT);
        policy.addException("127.0.0.2", AccessPolicyTypeEnum.DENY_BY_DEFAULT);
        master.updateProfile(updated);
        events.await("profileUpdated Renamed " + updated.getProfileConfig().getPNCPort());
        assertTrue(observer.profiles().stream().anyMatch(p -> p.getProfileConfig().getPNCPort() == updated.getProfileConfig().getPNCPort()));
        final String saved = gwconfig();
        assertTrue(saved.contains("<ServerPort>" + updated.getProfileConfig().getPNCPort() + "</ServerPort>"));
        assertTrue(saved.contains("<DefaultAccessPolicy>Deny</DefaultAccessPolicy>"));
        assertTrue(saved.contains("127.0.0.2"));
        // the channel moved to the new port and refuses this address now
        try (Socket refused = new Socket(InetAddress.getLoopbackAddress(), updated.getProfileConfig().getPNCPort())) {
            refused.setSoTimeout((int) TIMEOUT_MILLISECONDS);
            // A read of -1 means the gateway accepted the TCP connection and closed it at once.
            // The timeout makes a hanging connection fail the test instead of blocking it.
            assertEquals(-1, refused.getInputStream().read());
        }

        // Deleting a profile pushes three events: the profile removal, the channel removal and the
        // channel going INACTIVE.
        master.deleteProfile(updated);
        events.await("profileDeleted Renamed");
        events.await("channelRemoved Renamed");
        events.await("channelStatusChanged Renamed INACTIVE");
        assertFalse(gwconfig().contains("Renamed"));
        assertEquals(1, observer.profiles().size());
    }

    @Test
    public void readOnlyUnknownAndDuplicateRequestsFailAndChangeNothing() throws Exception
    {
        final RemoteServerProxy master = connectMaster();
        final RemoteServerProxy readOnly = connect();

        // expectFailure passes only on IOException, which is how the proxy reports the server's
        // failure reply. A read-only console may neither change profiles nor switch logging.
        expectFailure(() -> readOnly.addProfile(loopbackProfile("Denied")));
        expectFailure(() -> readOnly.enableActivityLogging(true));
        // The master is refused too when the named profile does not exist, or when an add or
        // rename would duplicate an existing name.
        expectFailure(() -> master.deleteProfile(loopbackProfile("Unknown")));
        expectFailure(() -> master.updateProfile(loopbackProfile("Unknown")));
        expectFailure(() -> master.renameProfile(loopbackProfile("Unknown"), "Other"));
        expectFailure(() -> master.addProfile(loopbackProfile(PROFILE)));
        // "Second" exists only so a rename onto the existing name "main" can be tried; it is
        // deleted right after.
        master.addProfile(loopbackProfile("Second"));
        expectFailure(() -> master.renameProfile(loopbackProfile("Second"), PROFILE));
        master.deleteProfile(loopbackProfile("Second"));
        // The saved file still lists only "main", so none of the refused requests were written.
        assertEquals(Collections.singletonList(PROFILE), savedProfileNames());
        assertEquals(1, master.getStatusOfPeerNotificationChannels().size());

        // a failed request leaves nothing behind that fails the next login
        readOnly.disconnectFrom();
        // Reconnecting the same proxy object must succeed after the refused requests.
        readOnly.connectTo(ALL_NOTIFICATIONS);
        assertTrue(readOnly.isConnected());
    }

    @Test
    public void activityLoggingIsSwitchedSavedAndPushed() throws Exception
    {
        final RemoteServerProxy master = connectMaster();
        final Events events = new Events(connect());

        // Switching logging must reach the server's live configuration, the saved file and the
        // other consoles.
        master.enableActivityLogging(true);
        events.await("activityLoggingStatusChanged true");
        assertTrue(master.isActivityLoggingEnabled());
        assertTrue(gateway.server().getConfiguration().isVerboseLoggingEnabled());
        assertTrue(gwconfig().contains("<VerboseLoggingEnabled>true</VerboseLoggingEnabled>"));

        master.enableActivityLogging(false);
        events.await("activityLoggingStatusChanged false");
        assertFalse(gateway.server().getConfiguration().isVerboseLoggingEnabled());
        assertTrue(gwconfig().contains("<VerboseLoggingEnabled>false</VerboseLoggingEnabled>"));
    }

    @Test
    public void siteAndChannelStatusChangesArePushed() throws Exception
    {
        final RemoteServerProxy console = connect();
        final Events events = new Events(console);

        // A site login pushes the site with its profile and the channel's active site count of 1.
        // Closing the socket pushes the removal and a count back to 0.
        final Socket site = loginSite(gateway.pncPort(PROFILE), "Pushed");
        events.await("siteAdded Pushed " + PROFILE);
        events.await("channelStatusChanged " + PROFILE + " ACTIVE 1");

        site.close();
        events.await("siteRemoved Pushed");
        events.await("channelStatusChanged " + PROFILE + " ACTIVE 0");
    }

    @Test
    public void concurrentRequestsEachGetTheirOwnReply() throws Exception
    {
        final RemoteServerProxy console = connect();
        loginSite(gateway.pncPort(PROFILE), "Busy");
        // An assertion error thrown in another thread would not fail the test, so it is stored
        // here and rethrown on the test thread.
        final Throwable[] failure = new Throwable[1];
        // This thread and the loop below use the same proxy at once. Each call must get the reply
        // to its own request, whose size is checked.
        final Thread statistics = new Thread(() -> {
            try {
                for (int i = 0; i < 20; i++) {
                    assertEquals(1, console.getStatistics().size());
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        statistics.start();
        for (int i = 0; i < 10; i++) {
            assertEquals(1, console.getStatusOfSites().size());
            assertEquals(1, console.getStatusOfPeerNotificationChannels().size());
        }
        // join waits at most 20 s, so a hung statistics thread cannot block the test forever.
        statistics.join(20000);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    //
    // Helpers
    //

    private RemoteServerProxy connect() throws IOException
    {
        final RemoteServerProxy proxy = new RemoteServerProxy(new File("."));
        // Recorded before connectTo, so @After disconnects this proxy even if the connection
        // attempt throws.
        proxies.add(proxy);
        proxy.connectTo(ALL_NOTIFICATIONS);
        return proxy;
    }

    /**
     * Connects the console meant to be master; a console of an earlier test may still be letting
     * go of that role, which the gateway then hands on with a read-only status change.
     */
    private RemoteServerProxy connectMaster() throws Exception
    {
        final RemoteServerProxy proxy = connect();
        // Polls until the gateway has handed the master role to this console, or fails after
        // TIMEOUT_MILLISECONDS.
        await(() -> !proxy.isReadOnly(), "the console stayed read-only");
        return proxy;
    }

    private interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms. The condition is checked before the deadline, so a condition that already
     * holds returns at once. After about 5000 ms the assertion fails with pFailure.
     */
    private static void await(final Condition pCondition, final String pFailure) throws Exception
    {
        final long end = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
        while (!pCondition.holds()) {
            assertTrue(pFailure, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static <T> T single(final Collection<T> pItems)
    {
        // The collection's text is the failure message, so a wrong count shows what was actually
        // there.
        assertEquals(String.valueOf(pItems), 1, pItems.size());
        return pItems.iterator().next();
    }

    private static Profile loopbackProfile(final String pName) throws IOException
    {
        final Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(pName);
        profile.getProfileConfig().setPNCIPAddress("127.0.0.1");
        // A new free port on every call. Two profiles with the same name therefore differ in port,
        // which the update test uses to see the change.
        profile.getProfileConfig().setPNCPort(GatewayTestServer.freePort());
        profile.getProfileConfig().setClientIPAddress("127.0.0.1");
        return profile;
    }

    private List<String> savedProfileNames() throws IOException
    {
        final List<String> names = new LinkedList<String>();
        // Collects the names in the order they appear in the saved configuration file.
        final Matcher matcher = Pattern.compile("<ProfileName>(.*)</ProfileName>").matcher(gwconfig());
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    private String gwconfig() throws IOException
    {
        // Read fresh on every call, so each check sees what the gateway last saved.
        return new String(Files.readAllBytes(new File(gateway.configDir(), "gwconfig.xml").toPath()),
                StandardCharsets.UTF_8);
    }

    /** Logs a site in with one client listener on a free port; closed after the test. */
    private Socket loginSite(final int pPncPort, final String pSiteName) throws Exception
    {
        // Kept in sockets so closeSitesAndConsoles logs the site out after the test.
        final Socket socket = GatewayTestServer.loginSite(pPncPort, pSiteName, GatewayTestServer.freePort());
        sockets.add(socket);
        return socket;
    }

    private interface Request
    {
        void run() throws IOException;
    }

    /**
     * Only IOException counts as the expected failure; any other exception leaves the test as an
     * error.
     */
    private static void expectFailure(final Request pRequest)
    {
        try {
            pRequest.run();
            fail("the request succeeded");
        } catch (IOException expected) {
            // the server's failure reply
        }
    }

    /**
     * Records what a console is told, one line per event ("channelAdded main ACTIVE 0"), and waits
     * for a line. Like the console, it gets the channel and site status first: the gateway pushes
     * changes only after that.
     */
    private static class Events implements InvocationHandler
    {
        /**
         * invoke and await both lock lines, so events delivered on any thread are seen by the test
         * thread that polls.
         */
        private final List<String> lines = new LinkedList<String>();

        Events(final RemoteServerProxy pProxy)
        {
            // One dynamic proxy implements all four listener interfaces and sends every call to
            // invoke, so one list records events of every kind in arrival order.
            final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                PeerNotificationChannelStatusChangeListener.class, SiteStatusChangeListener.class,
                ServerProxy.ConfigurationChangeListener.class, ServerProxy.ReadOnlyStatusChangeListener.class}, this);
            pProxy.addPeerNotificationChannelStatusChangeListener((PeerNotificationChannelStatusChangeListener) listener);
            pProxy.addSiteStatusChangeListener((SiteStatusChangeListener) listener);
            pProxy.addConfigurationChangeListener((ServerProxy.ConfigurationChangeListener) listener);
            pProxy.addReadOnlyStatusChangeListener((ServerProxy.ReadOnlyStatusChangeListener) listener);
            // The results are discarded; per the class comment, these requests are what make the
            // gateway start pushing changes to this console.
            pProxy.getStatusOfPeerNotificationChannels();
            pProxy.getStatusOfSites();
        }

        /** Waits for a line that starts with pLine and takes it; lines told in between stay. */
        void await(final String pLine) throws Exception
        {
            RemoteServerProxyJobsTest.await(() -> {
                synchronized (lines) {
                    for (String line : lines) {
                        if (line.startsWith(pLine)) {
                            // Removes and returns true for the first matching line, so waiting
                            // twice for the same text needs two events. Returning at once avoids
                            // changing the list while still iterating over it.
                            return lines.remove(line);
                        }
                    }
                    return false;
                }
            }, "not told: " + pLine);
        }

        @Override
        public Object invoke(final Object pListener, final Method pMethod, final Object[] pArguments)
        {
            // Object methods are answered directly, with equals and hashCode by identity and
            // toString as "Events". Listener lists can therefore store and compare the proxy
            // without recording these calls as events.
            if (pMethod.getDeclaringClass() == Object.class) {
                return pMethod.getName().equals("equals") ? pListener == pArguments[0]
                        : pMethod.getName().equals("hashCode") ? System.identityHashCode(pListener) : "Events";
            }
            // Builds the method name followed by each described argument. For example,
            // channelStatusChanged with the main channel ACTIVE and one site becomes
            // "channelStatusChanged main ACTIVE 1".
            final StringBuilder line = new StringBuilder(pMethod.getName());
            for (Object argument : pArguments) {
                line.append(' ').append(describe(argument));
            }
            synchronized (lines) {
                lines.add(line.toString());
            }
            return null;
        }

        /**
         * Channel status becomes profile name, status and active site count. Site status becomes
         * site name and profile name, and a Profile becomes name and PNC port. Anything else uses
         * String.valueOf, so a Boolean prints as true or false.
         */
        private static String describe(final Object pArgument)
        {
            if (pArgument instanceof PeerNotificationChannelStatus) {
                final PeerNotificationChannelStatus status = (PeerNotificationChannelStatus) pArgument;
                return status.associatedProfile().getProfileName() + " " + status.status() + " " + status.activeSiteCount();
            }
            if (pArgument instanceof SiteStatus) {
                final SiteStatus status = (SiteStatus) pArgument;
                return status.siteName() + " " + status.associatedProfile().getProfileName();
            }
            if (pArgument instanceof Profile) {
                final Profile profile = (Profile) pArgument;
                return profile.getProfileName() + " " + profile.getProfileConfig().getPNCPort();
            }
            return String.valueOf(pArgument);
        }
    }
}
