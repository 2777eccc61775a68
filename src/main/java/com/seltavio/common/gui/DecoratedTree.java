package com.seltavio.common.gui;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * JTree subclass that can use the {@code DecoratedTreeNode} interface for
 * displaying the nodes in the tree.  The {@code DecoratedTreeNode} interface
 * provides the icon that is placed to the left of the text editor and the
 * text itself.
 *
 */
public class DecoratedTree extends JTree {

    private static final long serialVersionUID = 1L;

    public DecoratedTree() {
        super();
    }

    public DecoratedTree(final Hashtable<?, ?> value) {
        super(value);
    }

    public DecoratedTree(final Object[] value) {
        super(value);
    }

    public DecoratedTree(final TreeModel newModel) {
        super(newModel);
    }

    public DecoratedTree(final TreeNode root) {
        super(root);
    }

    public DecoratedTree(final TreeNode root, final boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    public DecoratedTree(final Vector<?> value) {
        super(value);
    }

    /** Subclassed to delegate this property to the {@code DecoratedTreeNode}
     * implementation.
     */
    @Override
    public boolean isPathEditable(final TreePath path) {
        // Only the last node of the path decides. For a DecoratedTreeNode, the tree's own editable
        // flag is not consulted in this method.
        final Object obj = path.getLastPathComponent();
        if (obj instanceof DecoratedTreeNode) {
            return ((DecoratedTreeNode)obj).isEditable();
        }
        // Nodes that do not implement DecoratedTreeNode, including wrappers around one, use
        // JTree's rule.
        return super.isPathEditable(path);
    }
}
