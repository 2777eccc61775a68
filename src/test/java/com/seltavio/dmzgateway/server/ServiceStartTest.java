/*
 * Drives the service as the admin console does. The test copies bin/dmzgatewayd and its conf from
 * the project root into the working directory and links target there. It writes a
 * GatewayTestServer profile named service as gwconfig.xml. It then asserts four things: the
 * service is down, it starts and listens on the profile's PNC port with port.dat written, it
 * stops, and port.dat is gone. gwconfig.xml is removed whatever the outcome.
 */
package com.seltavio.dmzgateway.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltavio.dmzgateway.server.service.DMZGatewayServerControllerUnix;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The service start as the admin console drives it: DMZGatewayServerControllerUnix runs
 * bin/dmzgatewayd start|status|stop in the install root, here the test's working directory (the
 * build's target/ is linked into it), with a loopback profile in its gwconfig.xml.
 */
public class ServiceStartTest
{
    @Test
    public void scriptStartsReportsAndStopsTheService() throws Exception
    {
        // Without the basedir property, the project root is taken to be two directories above the
        // working directory.
        Path base = Paths.get(System.getProperty("basedir", "../.."));
        Files.createDirectories(Paths.get("bin"));
        Files.createDirectories(Paths.get("conf"));
        Files.copy(base.resolve("bin/dmzgatewayd"), Paths.get("bin/dmzgatewayd"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(base.resolve("conf/DMZGatewayServerService.conf"), Paths.get("conf/DMZGatewayServerService.conf"),
                StandardCopyOption.REPLACE_EXISTING);
        // createSymbolicLink throws if the path already exists, so the link to the parent
        // directory is made only on the first run.
        if (!Files.exists(Paths.get("target"))) {
            Files.createSymbolicLink(Paths.get("target"), Paths.get(".."));
        }
        try (GatewayTestServer gw = new GatewayTestServer()) {
            Files.copy(gw.profile("service").writeConfiguration().toPath(), Paths.get("gwconfig.xml"),
                    StandardCopyOption.REPLACE_EXISTING);
            DMZGatewayServerControllerUnix controller = new DMZGatewayServerControllerUnix();
            assertFalse(controller.isServiceRunning());
            try {
                assertTrue(controller.startService());
                assertTrue(controller.isServiceRunning());
                // Connecting and closing at once proves only that the PNC port accepts; the
                // constructor throws if nothing listens there.
                new Socket("127.0.0.1", gw.pncPort("service")).close();
                assertTrue(new File("port.dat").isFile());
            }
            finally {
                assertTrue(controller.stopService());
            }
            assertFalse(controller.isServiceRunning());
            // the listener's stop ran server.shutdown(), which deletes port.dat
            assertFalse(new File("port.dat").exists());
        }
        finally {
            Files.deleteIfExists(Paths.get("gwconfig.xml"));
        }
    }
}
