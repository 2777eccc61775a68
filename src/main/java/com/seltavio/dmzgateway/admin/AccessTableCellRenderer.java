/*
 * Renders each cell of a table with the default text rendering and adds an icon when the table's
 * model is an AccessTableModel. The icon is chosen from that model's access policy, so every row
 * of the table shows the same icon.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.ResourceLoader;
import com.seltavio.common.net.AccessPolicyTypeEnum;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class AccessTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    /**
     * Both icons are loaded once per renderer instance and reused for every cell it paints.
     */
    private final Icon grantIcon = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/key.png");
    private final Icon denyIcon = ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/lock.png");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets the text, colors and selection state first, so only the icon is
        // decided here.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        TableModel model = table.getModel();

        if (model instanceof AccessTableModel) {
            AccessTableModel listModel = (AccessTableModel)model;
            // Under a grant-by-default policy the listed exceptions are denials and get the lock
            // icon; under any other policy type they get the key icon.
            setIcon((listModel.getAccessPolicy().getActiveAccessPolicyType() == AccessPolicyTypeEnum.GRANT_BY_DEFAULT)? denyIcon : grantIcon);
        }
        return this;
    }
}
