package com.seltavio.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * AbstractDialog provides most of the essential functionality needed to
 * construct a dialog.  The content panel fills the center of the dialog and
 * the OK and Cancel buttons are placed either in a vertical panel on the
 * right or in a horizontal panel at the bottom.
 *
 * Notes:
 * 1. Several constants are defined for use with the button panel placement.
 *    Only one panel is created.  It is horizontal (or horizontal right justified)
 *    if the buttons align horizontal, vertical otherwise.  If the button panel
 *    is not desired, use the {@link #NO_OK_AND_CANCEL_BUTTONS} constant.
 *
 * 2. The OK button is registered with the root pane as the default button.
 */
public abstract class AbstractDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Convenience object for loading resources such as the button texts.
     */
    private final ResourceLoader resourceLoader = new ResourceLoader(AbstractDialog.class);

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    /**
     * When this value is passed into the constructor, no standard OK and Cancel
     * buttons are added to the dialog.
     */
    public static final int NO_OK_AND_CANCEL_BUTTONS = 0;

    /**
     * The OK/Cancel buttons are placed in a vertical panel.
     */
    public static final int VERTICAL_BUTTON_PLACEMENT = 1;

    /**
     * The OK/Cancel buttons are positioned horizontally, with the center
     * of the panel corresponding to the center of the dialog.
     */
    public static final int HORIZONTAL_BUTTON_PLACEMENT = 2;

    /**
     * The OK/Cancel buttons are justified at the rightmost part of the panel
     * (presumably horizontally).
     */
    public static final int HORIZONTAL_BUTTON_PLACEMENT_RIGHT_JUSTIFIED = 3;

    /**
     * Depends on resourceLoader having been assigned. Field initializers run in declaration order,
     * so this must stay below that field.
     */
    private final JButton okButton = resourceLoader.createButton("OkButton");
    private final JButton cancelButton = resourceLoader.createButton("CancelButton");
    private final JPanel buttonPanel = new JPanel();
    private final JPanel contentPanel = new JPanel();
    /**
     * Set only for vertical placement. showModal tests it for null to choose between the flow
     * layout and the grid bag layout for added buttons.
     */
    private JPanel buttonPanelWithinPanel;
    /**
     * Starts as 0, which equals RESULT_OK, until showModal resets it. Calling getResult before the
     * first showModal therefore reports RESULT_OK.
     */
    private int result;
    /**
     * Kept after createButtonPanel so showModal can reuse its fill, gridwidth and anchor for added
     * buttons. It is only assigned in vertical mode.
     */
    private GridBagConstraints gbc;
    private final List<JButton> additionalButtonList = new LinkedList<JButton>();

    public AbstractDialog(final Frame parentFrame, final String title) {
        this(parentFrame, title, HORIZONTAL_BUTTON_PLACEMENT);
    }

    public AbstractDialog(final Dialog parentDialog, final String title) {
        this(parentDialog, title, HORIZONTAL_BUTTON_PLACEMENT);
    }

    public AbstractDialog(final Frame parentFrame, final String title, final int type) {
        // The final true makes every dialog built through these constructors modal.
        super(parentFrame, title, true);
        setup(type);
    }

    public AbstractDialog(final Dialog parentDialog, final String title, final int type) {
        super(parentDialog, title, true);
        setup(type);
    }

    public AbstractDialog(final Frame parentFrame, final int type) {
        super(parentFrame, true);
        setup(type);
    }

    public AbstractDialog(final Dialog parentDialog, final int type) {
        super(parentDialog, true);
        setup(type);
    }

    public AbstractDialog(final Frame parentFrame) {
        this(parentFrame, HORIZONTAL_BUTTON_PLACEMENT);
    }

    public AbstractDialog(final Dialog parentDialog) {
        this(parentDialog, HORIZONTAL_BUTTON_PLACEMENT);
    }

    /**
     * Provides common setup actions.  See the comments in this class' header.
     */
    protected final void setup(final int buttonPanelType) {
        // Final so no subclass can alter it. Every constructor runs it after the JDialog
        // superclass constructor and after the field initializers.
        getContentPane().setLayout(new BorderLayout());

        // With NO_OK_AND_CANCEL_BUTTONS, buttonPanel is never placed in the content pane, no
        // default button is set, and the OK and Cancel listeners are never attached.
        if (NO_OK_AND_CANCEL_BUTTONS != buttonPanelType) {
            createButtonPanel(buttonPanelType);
        }

        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 0));
        contentPanel.setOpaque(false);
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // add a key binding (for dialog cancellation)
        getLayeredPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        // Bound on the layered pane with WHEN_IN_FOCUSED_WINDOW, so Escape reaches onCancel
        // whichever child has focus, even when no button panel exists.
        getLayeredPane().getActionMap().put("cancel", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                onCancel();
            }
        });
    }

    protected final void createButtonPanel(final int buttonPanelType) {
        buttonPanel.setOpaque(false);

        // Either create a horizontal button panel as the 3rd area of the main
        // border layout or a panel within a panel, where the parent panel is
        // the 3rd area of the border layout.  The outer panel is a border
        // layout.  Its NORTH position contains a grid bag panel with one button
        // in one vertical row.
        if ((HORIZONTAL_BUTTON_PLACEMENT == buttonPanelType) || (HORIZONTAL_BUTTON_PLACEMENT_RIGHT_JUSTIFIED == buttonPanelType)) {
            // Any type other than the two horizontal constants, including unknown values, takes
            // the vertical branch below.
            final int align = (HORIZONTAL_BUTTON_PLACEMENT == buttonPanelType) ? FlowLayout.CENTER : FlowLayout.RIGHT;
            buttonPanel.setLayout(new FlowLayout(align));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        } else {
            buttonPanel.setLayout(new BorderLayout());
            buttonPanelWithinPanel = new JPanel();
            buttonPanelWithinPanel.setOpaque(false);
            buttonPanelWithinPanel.setLayout(new GridBagLayout());
            gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.WEST;
            // The first button gets a 10 px top gap and later ones 5 px. showModal gives the last
            // added button a 10 px bottom gap.
            gbc.insets = new Insets(10, 10, 0, 10);
            buttonPanelWithinPanel.add(okButton, gbc);
            gbc.insets = new Insets(5, 10, 0, 10);
            buttonPanelWithinPanel.add(cancelButton, gbc);
            // In the NORTH slot the grid keeps its preferred height at the top, instead of
            // stretching over the full height of the EAST region.
            buttonPanel.add(buttonPanelWithinPanel, BorderLayout.NORTH);
            getContentPane().add(buttonPanel, BorderLayout.EAST);
        }

        // register the buttons with applicable actions and key bindings
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
                                       @Override
                                       public void actionPerformed(final ActionEvent actionEvent) {
                                           onOk();
                                       }
                                   }
        );

        cancelButton.addActionListener(new ActionListener() {
                                           @Override
                                           public void actionPerformed(final ActionEvent actionEvent) {
                                               onCancel();
                                           }
                                       }
        );
    }

    /**
     * Adds a button to the button panel.  Any number of buttons can be added.
     */
    public void addButton(final JButton button) {
        // Buttons are only placed into the panel when showModal runs. A button added while the
        // dialog is showing appears at the next showModal.
        additionalButtonList.add(button);
    }

    protected void onOk() {
        setResult(RESULT_OK);
        dispose();
    }

    protected void onCancel() {
        // Leaves result untouched. It is already RESULT_CANCEL because showModal sets that value
        // before the dialog is shown.
        dispose();
    }

    /**
     * Displays the dialog modally.  The return value corresponds to one of the
     * two button constants, RESULT_OK and RESULT_CANCEL.  The default value is
     * RESULT_CANCEL.
     */
    public int showModal() {
        // Reset on every call, so closing by Escape, Cancel or the window frame returns
        // RESULT_CANCEL. Only onOk changes it.
        setResult(RESULT_CANCEL);
        // Runs before the added buttons are placed and before pack. A subclass can fill the
        // content panel and call addButton here.
        init();

        // Add the additional buttons to the button panel, after the default
        // OK and Cancel buttons.
        final Iterator<JButton> iterator = additionalButtonList.iterator();
        while (iterator.hasNext()) {
            final JButton button = iterator.next();
            if (null == buttonPanelWithinPanel) {
                buttonPanel.add(button);
            } else {
                // Example with two added buttons and vertical placement: the first gets insets
                // 5/10/0/10 and the last 5/10/10/10.
                if (iterator.hasNext()) {
                    gbc.insets = new Insets(5, 10, 0, 10);
                } else {
                    gbc.insets = new Insets(5, 10, 10, 10);
                }
                buttonPanelWithinPanel.add(button, gbc);
            }
        }

        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so this blocks until dispose. result already holds the choice when
        // it returns.
        setVisible(true);

        return result;
    }

    protected void init() {
    }

    protected JPanel getButtonPanel() {
        return buttonPanel;
    }

    protected JPanel getContentPanel() {
        return contentPanel;
    }

    /**
     * Overridden to ensure that the background color of the dialog propagates
     * to all child parts of the dialog box.
     */
    @Override
    public void setBackground(final Color bkgdColor) {
        super.setBackground(bkgdColor);

        // the button panel may not be initialized yet
        if (null != getButtonPanel()) {
            // getButtonPanel returns null only while the field initializers have not yet run, for
            // example during the superclass constructor.
            getButtonPanel().setBackground(bkgdColor);
            getContentPanel().setBackground(bkgdColor);

            if (null != buttonPanelWithinPanel) {
                buttonPanelWithinPanel.setBackground(bkgdColor);
            }
        }
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public int getResult() {
        return result;
    }

    protected void setResult(final int value) {
        this.result = value;
    }
}
