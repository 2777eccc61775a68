/*
 * End-to-end start of the admin console against a GatewayTestServer holding the profiles "Support"
 * and "Sales". System properties select bypass mode and a preferences root under the working
 * directory before main runs. The test polls the open frames until the console's AdminFrame shows
 * both profiles in its tree or 20 seconds pass. It then closes that window the way a user would,
 * with the JVM-ending listener removed. Finally it puts the server's I/O subsystem back and
 * deletes the console's pid file.
 */
package com.seltavio.dmzgateway.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.dmzgateway.server.GatewayTestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Test;

/**
 * The console's start against the real server in this working directory (bypass mode, so
 * MockGatewayServerController stands in for bin/dmzgatewayd): the main window opens, connects
 * through port.dat and fills the profile tree with the server's profiles. Needs a display (Xvfb).
 */
public class DMZGatewayAdminTest
{
    /**
     * Depth-first search of the component tree; returns the first JTree found, or null when there
     * is none.
     */
    private static JTree findTree(final Component pComponent)
    {
        if (pComponent instanceof JTree) {
            return (JTree) pComponent;
        }
        if (pComponent instanceof Container) {
            for (final Component child : ((Container) pComponent).getComponents()) {
                final JTree tree = findTree(child);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }

    /**
     * Reads the root's children on the event dispatch thread, because Swing models may only be
     * touched there. invokeAndWait blocks until the list is filled.
     */
    private static List<String> profileNames(final AdminFrame pFrame) throws Exception
    {
        final List<String> names = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            final TreeModel model = findTree(pFrame.getContentPane()).getModel();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                names.add(model.getChild(model.getRoot(), i).toString());
            }
        });
        return names;
    }

    @Test
    public void mainWindowConnectsAndFillsTheProfileTree() throws Exception
    {
        // window positions and selections go to a preferences tree of the test's own
        System.setProperty("java.util.prefs.userRoot", new File("prefs").getAbsolutePath());
        System.setProperty("DMZDevelBypassMode", "true");
        System.setProperty("DMZServiceStatePollingInterval", "-1");
        // try-with-resources stops the gateway even when an assertion fails.
        try (GatewayTestServer gw = new GatewayTestServer().profile("Support").profile("Sales").start()) {
            // the console installs an I/O subsystem of its own in place of the server's
            final AsynchronousIoSubsystem serverIo = AsynchronousIoSubsystem.instance();
            DMZGatewayAdmin.main(new String[0]);
            AdminFrame frame = null;
            List<String> names = new ArrayList<String>();
            final long end = System.currentTimeMillis() + 20000;
            // Polls every 200 ms for up to 20 s and stops once two profile names appear. The tree
            // may still be empty just after the window opens, which is why frame and names are
            // read again on each pass.
            while (names.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                for (final Frame candidate : Frame.getFrames()) {
                    if (candidate instanceof AdminFrame && candidate.isVisible()) {
                        frame = (AdminFrame) candidate;
                        names = profileNames(frame);
                    }
                }
            }
            try {
                assertNotNull("no main window", frame);
                // The profiles were created as Support then Sales but are expected as Sales before
                // Support, so the tree's order comes from the console, not from creation order.
                assertEquals("[Sales, Support]", names.toString());
            } finally {
                if (frame != null) {
                    // close as the user does, without the listener that ends the JVM after it
                    for (final WindowListener listener : frame.getWindowListeners()) {
                        // Only listeners declared inside DMZGatewayAdmin are removed; listeners
                        // the frame or Swing added itself stay and still handle the close.
                        if (listener.getClass().getEnclosingClass() == DMZGatewayAdmin.class) {
                            frame.removeWindowListener(listener);
                        }
                    }
                    final AdminFrame closing = frame;
                    SwingUtilities.invokeAndWait(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
                }
                // Stops the console's subsystem and reinstalls the saved server one, so the
                // gateway can still shut down cleanly when the try-with-resources closes it.
                AsynchronousIoSubsystem.instance().stop();
                AsynchronousIoSubsystem.init(serverIo);
                // Removes the pid file the console wrote in the working directory, so it does not
                // affect a later start.
                new File("dmzgatewayadmin.pid").delete();
            }
        }
    }
}
