/*
 * Base node of the admin configuration tree that picks its status icon from a status supplied by
 * the subclass and identifies, orders and prints itself by its display text. equals, hashCode,
 * compareTo and toString all go through displayText, and orderedInsert compares the same text to
 * place children in display-text order. A node's text should not change while it sits in a sorted
 * parent or a hashed collection.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.common.gui.DecoratedTreeNode;
import com.seltavio.common.gui.ResourceLoader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Defines the interface for all the nodes of the Admin configuration tree.  This interface is the foundation
 * for the heterogeneous configuration tree.
 *
 * @see DecoratedTreeNode
 * @see DefaultMutableTreeNode
 */
public abstract class AbstractProfileTreeNode extends DefaultMutableTreeNode implements DecoratedTreeNode {
  private static final long serialVersionUID = 1L;
  private static final Icon INACTIVESTATUSICON =
      ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/gray.png");
  private static final Icon NORMALSTATUSICON =
      ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/green.png");
  private static final Icon WARNINGSTATUSICON =
      ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/yellow.png");
  private static final Icon ERRORSTATUSICON =
      ResourceLoader.loadIcon("com/seltavio/dmzgateway/admin/red.png");
  /**
   * Shared by every instance and used only by the binary search in orderedInsert.
   */
  private static final TreeNodeComparator PROFILE_TREE_NODE_COMPARATOR = new TreeNodeComparator();
  private final ServerStatus serverStatus;

  protected AbstractProfileTreeNode(ServerStatus pServerStatus) {
    serverStatus = pServerStatus;
  }

  protected ServerStatus getServerStatus() {
    return serverStatus;
  }

  /**
   * Returns the status of this node.
   *
   * @return the status of this node
   */
  protected abstract ServerStatus.Status status();

  public Icon icon() {
    // The status ordinal picks the icon: first constant gray, second green, third yellow, fourth
    // red. The status enum must keep at most four constants in that order, or the lookup throws or
    // shows the wrong color.
    return (new Icon[]{INACTIVESTATUSICON, NORMALSTATUSICON, WARNINGSTATUSICON, ERRORSTATUSICON})[status()
            .ordinal()];
  }

  public boolean isModified() {
    return false;
  }

  public int compareTo(Object pNode) {
    // Arguments that are not nodes are compared by their toString text, so a node can be ordered
    // against a plain string.
    String nodeDisplayText = pNode instanceof AbstractProfileTreeNode
        ? ((AbstractProfileTreeNode) pNode).displayText() : pNode.toString();

    return displayText().compareTo(nodeDisplayText);
  }

  @Override
  public boolean equals(Object pNode) {
    if (this == pNode) {
      return true;
    }
    if (pNode == null) {
      return false;
    }
    // Requires an exact class match, so nodes of different subclasses with the same text are never
    // equal.
    if (getClass() != pNode.getClass()) {
      return false;
    }
    AbstractProfileTreeNode node = (AbstractProfileTreeNode) pNode;

    if (displayText() == null) {
      if (node.displayText() != null) {
        return false;
      }
    } else if (!displayText().equals(node.displayText())) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Consistent with equals because it hashes only the display text; a null text gives 31.
    return 31 * 1 + ((displayText() == null) ? 0 : displayText().hashCode());
  }

  @Override
  public String toString() {
    return displayText();
  }

  /**
   * Inserts the given node among the children, keeping them sorted by display text.
   *
   * @param pNode node to insert
   *
   * @return index at which the node was inserted
   */
  public int orderedInsert(DefaultMutableTreeNode pNode) {
    int index = 0;

    // children stays null until the first child is added, so that first node goes in at index 0.
    if (children == null) {
      this.insert(pNode, index);
    } else {
      DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[children.size()];
      children.toArray(nodes);

      // The binary search assumes the existing children are already in display-text order, which
      // holds only if all of them were added through this method.
      index = Arrays.binarySearch(nodes, pNode, PROFILE_TREE_NODE_COMPARATOR);

      if (index < 0) {
        // A miss returns -(insertion point) - 1, so -3 becomes index 2. On an exact match the new
        // node goes in at the matching index, ahead of that child.
        index = -(index + 1);
      }

      this.insert(pNode, index);
    }

    return index;
  }

  private static class TreeNodeComparator implements Comparator<DefaultMutableTreeNode>, Serializable {
    private static final long serialVersionUID = 1L;

    public int compare(DefaultMutableTreeNode pTreeNode1, DefaultMutableTreeNode pTreeNode2) {
      // The inserted node and every existing child must be profile tree nodes, otherwise the
      // search throws IllegalArgumentException.
      if (!(pTreeNode1 instanceof AbstractProfileTreeNode)) {
        throw new IllegalArgumentException("pTreeNode1 must be instance of AbstractProfileTreeNode.");
      }

      if (!(pTreeNode2 instanceof AbstractProfileTreeNode)) {
        throw new IllegalArgumentException("pTreeNode2 must be instance of AbstractProfileTreeNode.");
      }

      AbstractProfileTreeNode node1 = (AbstractProfileTreeNode) pTreeNode1;
      AbstractProfileTreeNode node2 = (AbstractProfileTreeNode) pTreeNode2;

      return node1.displayText().compareTo(node2.displayText());
    }
  }

}
