package com.seltavio.common.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI utility class.
 * <p/>
 * <em>Users: add to this javadoc as utilities are added.</em>
 */
@SuppressWarnings({"UtilityClass", "RefrainFromThrowingUndeclaredThrowableException"})
public final class GUIUtils {

    /** Private logger instance. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GUIUtils.class);

    /**
     * Private constructor to prevent creating instances of the class.
     */
    private GUIUtils() {
    } // end constructor

    /**
     * Will center a dialog box on top of a parent component. If the dialog box
     * is bigger than the parent component, the dialog box will be centered over
     * the parent component but positioned to be visible on the desktop.
     *
     * @param parent   the parent component.
     * @param child    the child component.
     */
    public static void centerComponent(final Component parent, final Component child) {
        final Point position = computeCenteringPoint(parent, child);
        child.setLocation(position);
    } // end centerComponent

    /**
     * Will compute a point indicating a location on the screen
     * that will center a dialog box on top of a parent component.
     * The point is adjusted so that the dialog stays within the
     * screen, falling back to the left or upper screen edge.
     *
     * @param parent   the parent component or <code>null</code>. 
     * If <code>null</code>, then the location on the display screen is
     * computed.
     * @param child    the child component.
     */
    public static Point computeCenteringPoint(final Component parent, final Component child) {

        if (null == child) {
            // A null child is rejected.
            throw new IllegalArgumentException("pChild == null");
        }

        final Dimension childSize = child.getSize();
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Dimension parentSize;
        final Point parentLocation;

        // A null parent centres the child on the whole screen.
        if (null == parent) {
            parentLocation = new Point(0, 0);
            parentSize = screenSize;
        } else {
            // getLocation is relative to the parent's own container, so the result is in screen
            // coordinates only when the parent is a top-level window.
            parentLocation = parent.getLocation();
            parentSize = parent.getSize();
        }

        // Compute centered location.
        int x = parentLocation.x + ((parentSize.width - childSize.width) / 2);

        // Force the location to be positive.
        if ((x <= 0) || (childSize.width >= screenSize.width)) {
            // A child at least as wide as the screen, or a centred x at or left of 0, is pinned to
            // the left edge.
            x = 0;
        } else {
            int tmp = x + childSize.width;
            if (tmp > screenSize.width) {
                // Example: screen width 1920, child width 600, x 1500 gives a right edge of 2100,
                // so x moves left by 180 to 1320.
                x -= (tmp - screenSize.width);
            }
        }

        // Compute centered location.
        int y = parentLocation.y + ((parentSize.height - childSize.height) / 2);

        // Force the location to be positive.
        if ((y <= 0) || (childSize.height >= screenSize.height)) {
            // The same clamping rule is applied vertically against the screen height.
            y = 0;
        } else {
            int tmp = y + childSize.height;
            if (tmp > screenSize.height) {
                y -= (tmp - screenSize.height);
            }
        }

        return new Point(x, y);
    } // end computeCenteringPoint

    /**
     * Runs operation on Swing thread metaphor, blocking until complete and
     *  converting all exceptions into {@link UndeclaredThrowableException}s.
     * @param run Runnable operation to run on Swing thread.
     */
    public static void invokeAndWait(final Runnable run) {
        Throwable exception = null;

        try {
            //If this is the event dispatch thread, run now
            if (SwingUtilities.isEventDispatchThread()) {
                // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch
                // thread, so the runnable is run directly there.
                run.run();
            } else {
                SwingUtilities.invokeAndWait(run);
            }
        } catch (InterruptedException ie) {
            exception = ie;
        } catch (InvocationTargetException ite) {
            // Unwraps the target so the cause passed on is the runnable's own exception.
            exception = ite.getTargetException();
        } catch (Exception e) {
            //Capture any unexpected exceptions
            exception = e;
        } //end try

        //Rethrow any possible exception
        if (null != exception) {
            // Every captured exception, checked or not, is rethrown wrapped. An Error from run()
            // on the event dispatch thread is not caught and propagates as it is.
            throw new UndeclaredThrowableException(exception);
        }

    } // end invokeAndWait

    /**
     * Sets the default look and feel as generically based on the current system.
     * Failure to set the look and feel will not result in an exception thrown from
     * this method. Instead, the failure is simply reported (currently to logging output).
     */
    public static void setDefaultLookAndFeel() {
        try {
            // use the system look and feel on all platforms
            final String classname = UIManager.getSystemLookAndFeelClassName();
            // Only components created afterwards pick up the new look and feel. Existing
            // components keep their current UI delegates.
            UIManager.setLookAndFeel(classname);

            final LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
            LOGGER.debug("Set look and feel to: " + lookAndFeel.getName() + " - " + lookAndFeel.getClass().getName());
        } catch (RuntimeException e) {
            LOGGER.error("Failed to set default look and feel.", e);
        } catch (Exception e) {
            LOGGER.error("Failed to set default look and feel.", e);
        }
    }

}
