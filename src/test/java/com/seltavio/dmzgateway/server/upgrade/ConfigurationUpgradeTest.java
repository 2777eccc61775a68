/*
 * Writes a gwconfig.xml into a GatewayTestServer's configuration directory before starting it,
 * then checks what the start did with the file. The legacy case expects an exact backup named
 * gwconfig_0.0.bak and the file rewritten at version 3.0. It also expects two profiles that carry
 * over each GWConfig's port, client IP and access lists, and live listeners that apply those
 * lists. The newer case expects InstantiationException, with the file untouched and no backup. The
 * helpers at the end sort profiles by name and render each exception list as a sorted string, so
 * comparisons don't depend on iteration order.
 */
package com.seltavio.dmzgateway.server.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.server.GatewayTestServer;

import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.XMLConfiguration;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A gwconfig.xml found at start is upgraded to version 3.0 before it is loaded; a newer one is
 * refused and left alone. The process keeps the first server it creates as its instance, so the
 * refused start, whose server never gets a configuration, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigurationUpgradeTest
{
    @Test
    public void legacyConfigurationIsUpgradedOnStartAndServed() throws Exception
    {
        try (GatewayTestServer gw = new GatewayTestServer()) {
            int alphaPort = GatewayTestServer.freePort();
            int betaPort = GatewayTestServer.freePort();
            String legacy = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DMZGateway>"
                    + "<GWConfig IP=\"127.0.0.1\" Port=\"" + alphaPort + "\" ClientIP=\"0.0.0.0\"><ConfigName string=\"Alpha\"/>"
                    + "<IPAccess AllowedDefault=\"1\"><Denied><Denied access=\"10.1.2.3\"/><Denied access=\"192.168.7.*\"/></Denied>"
                    + "<Allowed><Allowed access=\"10.4.4.4\"/></Allowed></IPAccess></GWConfig>"
                    + "<GWConfig IP=\"127.0.0.1\" Port=\"" + betaPort + "\" ClientIP=\"127.0.0.1\"><ConfigName string=\"Beta\"/>"
                    + "<IPAccess AllowedDefault=\"0\"><Denied><Denied access=\"10.9.9.9\"/></Denied>"
                    + "<Allowed><Allowed access=\"172.16.0.0/12\"/></Allowed></IPAccess></GWConfig></DMZGateway>";
            File cfgFile = write(gw, "gwconfig.xml", legacy);

            gw.start();

            assertEquals(legacy, new String(Files.readAllBytes(new File(gw.configDir(), "gwconfig_0.0.bak").toPath()),
                    StandardCharsets.UTF_8));
            XMLConfiguration saved = new XMLConfiguration(cfgFile);
            assertEquals("3.0", saved.getString("ConfigurationVersion"));
            assertEquals("AllIPv4", saved.getString("Profiles.Profile(0).ClientIP"));

            Iterator<Profile> profiles = sorted(gw.server().getProfileManager().getProfiles()).iterator();
            assertProfile(profiles.next(), "Alpha", alphaPort, "AllIPv4", AccessPolicyTypeEnum.GRANT_BY_DEFAULT,
                    "[10.1.2.3, 192.168.7.*]", "[10.4.4.4]");
            assertProfile(profiles.next(), "Beta", betaPort, "127.0.0.1", AccessPolicyTypeEnum.DENY_BY_DEFAULT,
                    "[10.9.9.9]", "[172.16.0.0/12]");

            // The server listens on both profiles and applies the carried-over policies to loopback.
            try (Socket granted = new Socket("127.0.0.1", alphaPort); Socket denied = new Socket("127.0.0.1", betaPort)) {
                denied.setSoTimeout(5000);
                assertEquals(-1, denied.getInputStream().read());
                granted.setSoTimeout(500);
                try {
                    granted.getInputStream().read();
                    fail("Alpha closed a connection its policy grants");
                }
                catch (SocketTimeoutException expected) {
                    // still open
                }
            }
        }
    }

    @Test
    public void newerConfigurationVersionIsRefused() throws Exception
    {
        try (GatewayTestServer gw = new GatewayTestServer()) {
            String newer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
                    + "<ConfigurationVersion>3.1</ConfigurationVersion></configuration>";
            File cfgFile = write(gw, "gwconfig.xml", newer);
            try {
                gw.start();
                fail("a version 3.1 configuration was accepted");
            }
            catch (InstantiationException expected) {
                // loadConfiguration refused the file
            }
            // The refused file must be left byte for byte as written, and no backup made for it.
            assertEquals(newer, new String(Files.readAllBytes(cfgFile.toPath()), StandardCharsets.UTF_8));
            assertFalse(new File(gw.configDir(), "gwconfig_3.1.bak").exists());
        }
    }

    private static File write(GatewayTestServer pGateway, String pName, String pText) throws Exception
    {
        File file = new File(pGateway.configDir(), pName);
        Files.write(file.toPath(), pText.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<Profile> sorted(Iterable<Profile> pProfiles)
    {
        List<Profile> list = new ArrayList<>();
        for (Profile profile : pProfiles) {
            list.add(profile);
        }
        list.sort((a, b) -> a.getProfileName().compareTo(b.getProfileName()));
        return list;
    }

    private static void assertProfile(Profile pProfile, String pName, int pPort, String pClientIP,
            AccessPolicyTypeEnum pDefault, String pGrantExceptions, String pDenyExceptions)
    {
        ProfileConfig config = pProfile.getProfileConfig();
        NetworkAccessPolicy policy = config.getPNCAccessPolicy();
        assertEquals(pName, config.getProfileName());
        assertEquals("127.0.0.1", config.getPNCIPAddress());
        assertEquals(pPort, config.getPNCPort());
        assertEquals(pClientIP, config.getClientIPAddress());
        assertEquals(pDefault, policy.getActiveAccessPolicyType());
        assertEquals(pGrantExceptions, sorted(policy, AccessPolicyTypeEnum.GRANT_BY_DEFAULT));
        assertEquals(pDenyExceptions, sorted(policy, AccessPolicyTypeEnum.DENY_BY_DEFAULT));
    }

    private static String sorted(NetworkAccessPolicy pPolicy, AccessPolicyTypeEnum pType)
    {
        List<String> list = new ArrayList<>();
        pPolicy.getExceptionList(pType).forEach(filter -> list.add(filter.toString()));
        list.sort(null);
        return list.toString();
    }
}
