package com.seltavio.common.gui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer that can use the {@code DecoratedTreeNode} interface for
 * displaying the nodes in the tree.  The {@code DecoratedTreeNode} interface
 * provides the icon that is placed to the left of the text and the text itself.
 *
 */
public class DecoratedTreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Does the icon rendering.  First delegates to the default implementation
     * (this super class) and then decorates the icon as necessary.
     */
    @Override
    public Component getTreeCellRendererComponent(
            final JTree tree,
            final Object value,
            final boolean selected,
            final boolean expanded,
            final boolean leaf,
            final int row,
            final boolean focusedLabel) {

        // The superclass call sets selection colors, the default icons and the text. The lines
        // below override the icon and the text.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focusedLabel);

        if (value instanceof DecoratedTreeNode) {
            final DecoratedTreeNode node = (DecoratedTreeNode)value;
            setIcon(node.icon());

            final String text = node.displayText();
            // A modified node named "notes" shows as "*notes".
            setText(node.isModified() ? "*" + text : text);
        } else {
            // Uses value.toString() rather than the tree's convertValueToText, so value must not
            // be null.
            setText(value.toString());
        }

        return this;
    }
}
