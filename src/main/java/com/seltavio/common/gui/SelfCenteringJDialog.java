package com.seltavio.common.gui;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * Extension to <code>JDialog</code> that centers itself over its parent component. This class inherits from
 * <code>javax.swing.JDialog</code>, so everything you know about <code>javax.swing.JDialog</code> still applies.
 * <p>
 * The positioning of instances of this class may be controlled via three positioning policies: CENTER_NEVER,
 * CENTER_ALWAYS or CENTER_ONCE. The CENTER_NEVER policy leaves the dialog wherever it was last placed. A policy of
 * CENTER_ALWAYS results in the dialog being centered over its parent component whenever <code>setVisible(true)</code>
 * is called. A policy of CENTER_ONCE will result in one-time centering upon initial appearance. If the parent is not
 * visible, the dialog is centered without reference to it.
 * </p>
 * <p>
 * An example of this behavior is illustrated below:
 * 
 * <pre>
 * 
 *  	// Parent frame that will own the dialog
 *  	JFrame frame = new JFrame(&quot;JLabelSandbox&quot;);
 *  	frame.setSize(300, 300);
 *  	frame.setLocation(
 *  	                  (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() - frame.getWidth()) / 2,
 *  	                  (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() - frame.getHeight()) / 2 );
 *  	frame.setVisible(true);
 * 
 *  	// Create the self centering dialog, with the default centering policy which is CENTER_ONCE
 *  	SelfCenteringJDialog dialog = new SelfCenteringJDialog(frame);
 * 
 *  	// The dialog will be centered over the parent when its setVisible method is
 *  	// called,
 *  	dialog.setVisible(true);
 * 
 * </pre>
 * 
 * </p>
 */

public class SelfCenteringJDialog extends JDialog {

    /**
     * This is the default policy. A null policy matches neither branch in setVisible, so the
     * dialog is then never centered.
     */
    private SelfCenteringPolicy selfCenteringPolicy = SelfCenteringPolicy.CENTER_ONCE;

    /**
     * This is set on every show, so CENTER_ONCE centers only on the first setVisible(true).
     * Switching to CENTER_ONCE after a show does not center again.
     */
    private boolean haveBeenVisible = false;

    public SelfCenteringJDialog() {
        super();
    }

    public SelfCenteringJDialog(final Dialog owner) {
        super(owner);
    }

    public SelfCenteringJDialog(final Dialog owner, final boolean modal) {
        super(owner, modal);
    }

    public SelfCenteringJDialog(final Dialog owner, final String title) {
        super(owner, title);
    }

    public SelfCenteringJDialog(final Dialog owner, final String title, final boolean modal) {
        super(owner, title, modal);
    }

    public SelfCenteringJDialog(final Frame owner) {
        super(owner);
    }

    public SelfCenteringJDialog(final Frame owner, final boolean modal) {
        super(owner, modal);
    }

    public SelfCenteringJDialog(final Frame owner, final String title) {
        super(owner, title);
    }

    public SelfCenteringJDialog(final Frame owner, final String title, final boolean modal) {
        super(owner, title, modal);
    }

    public SelfCenteringPolicy getSelfCenteringPolicy() {
        return selfCenteringPolicy;
    }

    public void setSelfCenteringPolicy(final SelfCenteringPolicy newSelfCenteringPolicy) {
        selfCenteringPolicy = newSelfCenteringPolicy;
    }

    /**
     * Shrinks the packed size to fit the screen, e.g. 2000x900 on a 1920x1080 screen becomes
     * 1920x900. The location is left unchanged.
     */
    @Override
    public void pack() {
        super.pack();

        // Keep the packed dialog within the screen bounds
        final Dimension dimension = getSize();
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (dimension.getWidth() > screenSize.getWidth() || dimension.getHeight() > screenSize.getHeight()) {
            dimension.setSize(Math.min(dimension.getWidth(), screenSize.getWidth()),
                Math.min(dimension.getHeight(), screenSize.getHeight()));
            setSize(dimension);
        }
    }

    /**
     * Centering runs before super.setVisible so the dialog first appears at its centered position.
     * Hiding never changes the policy or the flag.
     */
    public void setVisible(final boolean visible) {
        if (visible) {
            final SelfCenteringPolicy policy = getSelfCenteringPolicy();
            if (SelfCenteringPolicy.CENTER_ALWAYS.equals(policy)
                || SelfCenteringPolicy.CENTER_ONCE.equals(policy) && !haveBeenVisible) {
                selfCenter();
            }
            haveBeenVisible = true;
        }
        super.setVisible(visible);
    }

    /**
     * A hidden parent is replaced by null so the dialog is centered without reference to it.
     */
    private void selfCenter() {
        Container parent = getParent();
        if (parent != null && !parent.isVisible()) {
            parent = null;
        }
        GUIUtils.centerComponent(parent, this);
    }

}
