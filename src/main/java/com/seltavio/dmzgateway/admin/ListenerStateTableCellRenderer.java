/*
 * Renders cells of a table whose model implements ListenerStateTableModel. Address values are
 * turned into text, Integer values are right-aligned, and the first column gets a status icon. The
 * icon comes from the model's state entry for the row, mapped through getIcon. After the
 * superclass has rendered the cell, the left and right padding is widened. The model cast in
 * getTableCellRendererComponent fails with a ClassCastException if the table's model does not
 * implement that interface.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.dmzgateway.common.status.ListenerState;

import java.awt.Component;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This is a cell renderer for a listener state table.
 */
public class ListenerStateTableCellRenderer<T extends ListenerState>
        extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    private static final int CELL_HORIZONTAL_MARGIN = 4;
    protected static final Icon ERRORICON =
            ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/exclamation.png"); //$NON-NLS-1$
    protected static final Icon OKICON =
            ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/accept.png"); //$NON-NLS-1$
    protected static final Icon WARNINGICON =
            ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/error.png"); //$NON-NLS-1$
    protected static final Icon INACTIVEICON =
            ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/inactive.png"); //$NON-NLS-1$

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
     * java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable pTable,
                                                   Object pValue,
                                                   boolean pIsSelected,
                                                   boolean pHasFocus,
                                                   int pRow,
                                                   int pColumn) {
        // Convert InetAddress value to a text representation.
        Object newValue = pValue;
        if (pValue instanceof InetAddress) {
            newValue = ((InetAddress)pValue).getHostAddress();
        }

        if (pValue instanceof InetSocketAddress) {
            final InetSocketAddress socketAddressValue = (InetSocketAddress)pValue;
            newValue = socketAddressValue.getAddress().getHostAddress() +
                       ":" +
                       socketAddressValue.getPort();
        }

        // Alignment is decided from the original value, not newValue, so converted addresses,
        // which are now strings, stay left-aligned.
        if (pValue instanceof Integer) {
            setHorizontalAlignment(SwingConstants.RIGHT);
        } else {
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        // Set an icon if in the first column.
        final ListenerStateTableModel<T> model = (ListenerStateTableModel<T>)pTable.getModel();

        if (pColumn == 0) {
            // The view row is converted to a model row because sorting or filtering can reorder
            // the table, and stateEntryForRow expects a model row.
            setIcon(getIcon(model.stateEntryForRow(pTable.convertRowIndexToModel(pRow))));
        } else {
            // The same renderer instance paints every cell, so the icon and alignment must be
            // reset on each call or values from the previous cell would carry over.
            setIcon(null);
        }

        // Call super. Supply the new value for display.
        super.getTableCellRendererComponent(pTable,
                                            newValue,
                                            pIsSelected,
                                            pHasFocus,
                                            pRow,
                                            pColumn);

        // Expand the insets.
        final Insets insets = getInsets();
        // Set after the superclass call, because the superclass sets the border itself on each
        // call and would overwrite the margin; an inset of 1 on the left becomes 5.
        setBorder(BorderFactory.createEmptyBorder(insets.top,
                                                  insets.left + CELL_HORIZONTAL_MARGIN,
                                                  insets.bottom,
                                                  insets.right + CELL_HORIZONTAL_MARGIN));

        return this;
    }

    /**
     * Get an icon for the given listener's current state.
     *
     * @param listener
     *            the listener state.
     *
     * @return the icon.
     */
    protected Icon getIcon(T listener) {
        Icon icon;

        // Any status not listed in the switch, including ones the default branch catches, keeps
        // this OK icon.
        icon = OKICON;

        switch (listener.status()) {
            case INACTIVE:
            case CLOSED:
                icon = INACTIVEICON;
                break;

            case LISTEN_ADDRESS_ALREADY_ASSIGNED:
                icon = WARNINGICON;
                break;

            case LISTEN_ADDRESS_BIND_FAILURE:
            case CREATION_FAILURE:
                icon = ERRORICON;
                break;

            default:
                break;
        }

        return icon;
    }
}
