/*
 * Checks the gateway's console start against files in the working directory and a shared
 * configuration directory supplied by GatewayTestServer. The first test drives a DMZGatewayServer
 * by hand (external initialization, initialize, save, startup, shutdown), then starts again
 * through the helper and checks that the saved values come back. The second saves an out-of-range
 * AdminPort and expects the start to be refused.
 */
package com.seltavio.dmzgateway.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltavio.dmzgateway.common.profile.ProfileConfig;

import java.io.File;
import java.net.Socket;

import org.junit.Test;

/**
 * The console start's sequence in its working directory: the first start creates the logging and
 * configuration files, the second reloads the saved gwconfig.xml; a bad saved value is refused.
 */
public class ConsoleStartTest
{
    @Test
    public void firstStartCreatesConfigurationAndSecondStartReloadsIt() throws Exception
    {
        try (GatewayTestServer gw = new GatewayTestServer()) {
            // Set before initialization so that gwconfig.xml and gwconfig.dtd are written under
            // gw.configDir(), where the later checks look for them.
            System.setProperty(DMZGatewayServer.SHARED_CONFIGURATION_DIRECTORY_KEY, gw.configDir().getAbsolutePath());
            assertTrue(DMZGatewayServer.performExternalInitialization());
            DMZGatewayServer first = new DMZGatewayServer();
            first.initialize();
            assertTrue(new File("logs").isDirectory());
            assertTrue(new File("conf/server_log_config.xml").isFile());
            assertTrue(new File("gwconfig.dtd").isFile());
            assertTrue(new File(gw.configDir(), "gwconfig.xml").isFile());
            assertTrue(new File(gw.configDir(), "gwconfig.dtd").isFile());

            // The default profile listens on every interface: move it to loopback before it starts.
            ProfileConfig defaults = first.getProfileManager().getProfiles().iterator().next().getProfileConfig();
            int pncPort = GatewayTestServer.freePort();
            defaults.setPNCIPAddress("127.0.0.1");
            defaults.setClientIPAddress("127.0.0.1");
            defaults.setPNCPort(pncPort);
            // Saving before startup puts the loopback addresses and the free port into
            // gwconfig.xml, which the second start reloads.
            assertTrue(first.saveConfiguration());
            first.startup();
            assertTrue(new File("port.dat").isFile());
            first.shutdown();
            // port.dat exists only while the server runs; shutdown removes it.
            assertFalse(new File("port.dat").exists());

            gw.start();
            ProfileConfig reloaded = gw.server().getProfileManager().getProfiles().iterator().next().getProfileConfig();
            assertEquals(defaults.getProfileName(), reloaded.getProfileName());
            assertEquals(pncPort, reloaded.getPNCPort());
            // Each socket only connects if something is listening on that port; a refused
            // connection throws and fails the test.
            new Socket("127.0.0.1", pncPort).close();
            new Socket("127.0.0.1", gw.adminPort()).close();
        }
    }

    @Test
    public void savedConfigurationWithBadValueIsRefused() throws Exception
    {
        try (GatewayTestServer gw = new GatewayTestServer()) {
            // 70000 is above 65535, the highest TCP port.
            gw.set("AdminPort", 70000).profile("p");
            try {
                gw.start();
                fail("an out-of-range port was accepted");
            }
            catch (InstantiationException expected) {
                // loadConfiguration refused the file
            }
        }
    }
}
