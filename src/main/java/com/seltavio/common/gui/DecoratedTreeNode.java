package com.seltavio.common.gui;

import javax.swing.Icon;

/**
 * Interface that can be used with objects inserted into {@code JTree}s.  When
 * used with the {@code DecoratedTreeCellRenderer} and {@code DecoratedTree}
 * classes, the interface provides an optional appearance to the tree node, with
 * an icon shown to the left of the edit/text box.
 *
 */
public interface DecoratedTreeNode {

    /**
     * Should return a text representation of the tree node.
     */
    String displayText();

    /**
     * Provides an icon for display to the left of the node.  This method can
     * return {@code null} to avoid drawing the icon or otherwise mimic the
     * behavior of the {@code DefaultTreeCellRenderer#getOpenIcon} method.
     */
    Icon icon();

    /** Returns {@code true} if the node has been modified; {@code false} otherwise. */
    boolean isModified();

    /**
     * Delegates node editing to this method.  Return {@code true} to allow the
     * renaming of the node within the tree; {@code false} otherwise.
     */
    boolean isEditable();
}
