package com.seltavio.common.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A basic frame implementation.  The code adds the ability to:
 * <li>store frame positioning information in the preference file;</li>
 * <li>set the default configuration for a frame when running for the first time;</li>
 * <li>close resources before disposal of the window.</li>
 */
public abstract class AbstractFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null until loadPreferences finds all four keys or the first move or resize event is
     * recorded.
     */
    private Rectangle windowRect = null;
    /**
     * For a 1920x1080 screen the first-run size is 1536x864.
     */
    private static final float DEFAULT_PERCENTAGE_OF_SCREEN_SIZE = 0.8f;

    public void display() {
        loadPreferences(Preferences.userNodeForPackage(getClass()));

        if (null == windowRect) {
            // default the window size and center the window
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setSize(
                    (int) (screenSize.width * DEFAULT_PERCENTAGE_OF_SCREEN_SIZE),
                    (int) (screenSize.height * DEFAULT_PERCENTAGE_OF_SCREEN_SIZE)
            );
            setLocationRelativeTo(null);
        } else {
            setLocation(windowRect.x, windowRect.y);
            setSize(windowRect.width, windowRect.height);
        }

        // The window frame's close button does nothing by itself. CloseHandler routes it to
        // close(), which lets canClose keep the window open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // init runs after size and location are set but before the frame becomes visible.
        init();

        addWindowListener(new CloseHandler());
        setVisible(true);

        addComponentListener(new SizeAndPositionChangeListener());
    }

    protected void loadPreferences(final Preferences prefs) {
        final int x = prefs.getInt("WindowXPos", -1);
        final int y = prefs.getInt("WindowYPos", -1);
        final int w = prefs.getInt("WindowWidth", -1);
        final int h = prefs.getInt("WindowHeight", -1);

        // -1 means "not stored". A saved coordinate of exactly -1, such as a window at x = -1,
        // also falls back to the default size.
        if (-1 != x && -1 != y && -1 != w && -1 != h) {
            windowRect = new Rectangle(x, y, w, h);
        }
    }

    protected void savePreferences(final Preferences prefs) {
        // windowRect is null when nothing was loaded and no move or resize event has arrived; the
        // current bounds are saved then.
        if (null == windowRect) {
            windowRect = getBounds();
        }
        prefs.putInt("WindowXPos", windowRect.x);
        prefs.putInt("WindowYPos", windowRect.y);
        prefs.putInt("WindowWidth", windowRect.width);
        prefs.putInt("WindowHeight", windowRect.height);
    }

    private class SizeAndPositionChangeListener extends ComponentAdapter {

        @Override
        public void componentResized(final ComponentEvent componentEvent) {
            // Bounds are not recorded while maximized, so the saved rectangle keeps the last
            // normal size.
            if (AbstractFrame.this.getExtendedState() != Frame.MAXIMIZED_BOTH) {
                windowRect = getBounds();
            }
        }

        @Override
        public void componentMoved(final ComponentEvent componentEvent) {
            if (AbstractFrame.this.getExtendedState() != Frame.MAXIMIZED_BOTH) {
                windowRect = getBounds();
            }
        }
    }

    protected class CloseHandler extends WindowAdapter {

        @Override
        public void windowClosing(final WindowEvent windowEvent) {
            AbstractFrame.this.close();
        }
    }

    protected void close() {
        // When canClose returns false, nothing is saved and the frame stays open.
        if (canClose()) {
            // Preferences are written before shutdown and dispose, while the frame still exists.
            savePreferences(Preferences.userNodeForPackage(getClass()));
            shutdown();
            dispose();
        }
    }

    /**
     * This method is called when the window is about to be closed.  If the
     * subclass wants to prevent the window from closing, it can override this
     * method and return false.  The default behavior is to return true.
     */
    protected boolean canClose() {
        return true;
    }

    /**
     * This method is called right before the window is shut down.
     */
    protected void shutdown() {
    }

    /**
     * Guranteed to be called before the frame is made visible.  Thus any
     * given subclass can rely on this being the order of execution, and the
     * initialization can take place in this method.
     */
    protected void init() {
    }
}
