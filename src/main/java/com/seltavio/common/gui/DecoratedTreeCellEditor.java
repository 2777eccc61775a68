package com.seltavio.common.gui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

/**
 * Cell editor that can be used with the {@code DecoratedTreeNode} interface
 * for editing nodes in the tree.  The {@code DecoratedTreeNode} interface
 * provides the icon that is placed to the left of the text editor.
 */
public class DecoratedTreeCellEditor extends DefaultTreeCellEditor {

    /** Stores a document filter for the text component.  Can be {@code null}. */
    private DocumentFilter documentFilter;


    public DecoratedTreeCellEditor(final JTree tree, final DefaultTreeCellRenderer renderer) {
        super(tree, renderer);
    }

    public DecoratedTreeCellEditor(final JTree tree, final DefaultTreeCellRenderer renderer, final DocumentFilter documentFilter) {
        super(tree, renderer);
        this.documentFilter = documentFilter;
    }

    public void setDocumentFilter(final DocumentFilter docFilter) {
        this.documentFilter = docFilter;
    }

    /** Overridden to check for the {@code DecoratedTreeNode} interface. */
    @Override
    public Component getTreeCellEditorComponent(
            final JTree tree,
            final Object value,
            final boolean isSelected,
            final boolean expanded,
            final boolean leaf,
            final int row) {

        // The superclass call sets editingComponent and editingIcon, so the node's icon has to be
        // applied after it.
        final Component comp = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);

        // apply the icon for the current node
        if (value instanceof DecoratedTreeNode) {
            // The icon may be null, as allowed by DecoratedTreeNode.
            this.editingIcon = ((DecoratedTreeNode)value).icon();
        }

        // apply the document filter to the text component
        if (null != documentFilter && editingComponent instanceof JTextField) {
            // The same text field is reused for every edit, so the filter is installed again on
            // each call.
            final JTextField tf = (JTextField)editingComponent;
            if (tf.getDocument() instanceof AbstractDocument) {
                ((AbstractDocument)tf.getDocument()).setDocumentFilter(documentFilter);
            }
        }

        return comp;
    }

    /**
     * Always allows editing to stop.
     */
    @Override
    public boolean stopCellEditing() {
        // The inner editor asks this method first. Returning false here would block every commit,
        // so a subclass can override it to veto edits.
        return true;
    }

    /**
     * Override the default behavior to customize the NOT top-level
     * {@code TreeCellEditor}.
     */
    @Override
    protected TreeCellEditor createTreeCellEditor() {
        final DefaultCellEditor editor = new DefaultCellEditor(new DefaultTextField(UIManager.getBorder("Tree.editorBorder"))) {

            private static final long serialVersionUID = 1L;

            /**
             * Overridden to ask the enclosing editor first whether editing
             * may stop.
             *
             * @see javax.swing.DefaultCellEditor#stopCellEditing()
             */
            @Override
            public boolean stopCellEditing() {
                // The enclosing veto is checked before the superclass commits the text value.
                boolean ok = DecoratedTreeCellEditor.this.stopCellEditing();
                if (ok) {
                    ok = super.stopCellEditing();
                }
                return ok;
            }
        };
        // One click starts editing, instead of the double click that DefaultCellEditor uses for
        // text fields.
        editor.setClickCountToStart(1);
        return editor;
    }
}
