package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.InetAddressAwareTableRowSorter;
import com.seltavio.common.gui.TableColumnSizer;

import java.awt.AWTKeyStroke;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table used to display information by the admin tool.
 */
public class AdminTable extends JTable {
    private static final long serialVersionUID = 1L;

    public AdminTable(TableModel dm) {
        super(dm);
        
        // Backward traversal only on Shift-Tab.
        Set keystrokes = new HashSet();
        // Replaces JTable's default Ctrl-based traversal keys. Tab and Shift-Tab now move focus
        // out of the table instead of between cells.
        keystrokes.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keystrokes);

        // Tab traverses to the next field
        keystrokes = new HashSet();
        keystrokes.add(AWTKeyStroke.getAWTKeyStroke("TAB"));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keystrokes);


        setShowGrid(false);
        setRequestFocusEnabled(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
        // With a sorter, view row indices can differ from model indices. Convert them before
        // passing a row to the model.
        setRowSorter(new InetAddressAwareTableRowSorter(dm));

        TableColumnModel colModel = getColumnModel();
        colModel.setColumnMargin(0);

        // makes sure the viewport is colored appropriately.
        addAncestorListener(new AncestorHandler());
        // Columns keep the widths set by TableColumnSizer instead of being stretched to fit; a
        // wider table scrolls horizontally.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * Resets the table colors so the look and feel defaults are used.
     */
    @Override
    public void updateUI() {
        // Remove existing colors to ensure the default colors will be used.
        selectionBackground = null;
        selectionForeground = null;
        gridColor = null;

        // Because the renderers are opaque, make sure the table is as well
        setOpaque(true);

        // Update the UI with the default colors.
        super.updateUI();
        // Sized after super.updateUI so the widths use the renderers and fonts just installed.
        TableColumnSizer.sizeColumns(this);

        setViewportBackground();
    }

    protected void setViewportBackground()
    {
        // JTables should always have a JViewport which is its parent.
        final Container parent = getParent();

        // But if the above doesn't hold true, do nothing.
        if( parent instanceof JViewport ) {
            ((JViewport)parent).setBackground(getBackground());
        }        
    }

    // Listen for when this table is added in.
    private class AncestorHandler implements AncestorListener {

        /**
         * At construction the table has no parent yet, so the viewport colour is applied again
         * once it is added.
         */
        public void	ancestorAdded(AncestorEvent event) {
            setViewportBackground();
        }

        public void	ancestorRemoved(AncestorEvent event) {} // Nothing to do here.
        public void	ancestorMoved(AncestorEvent event) {}   // Nothing to do here.
    }
}
