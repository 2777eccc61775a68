/*
 * A profile tree node with fixed display text whose status is the overall server status instead of
 * that of any single profile.
 */
package com.seltavio.dmzgateway.admin;

public class AllProfilesNode extends AbstractProfileTreeNode {
    private static final long serialVersionUID = 1L;

    private final String nodeText;

    public AllProfilesNode(String nodeText, ServerStatus serverStatus) {
        super(serverStatus);
        this.nodeText = nodeText;
    }

    /**
     * @see AbstractProfileTreeNode#displayText() 
     */
    public String displayText() {
        return nodeText;
    }

    /**
     * Delegates straight to the shared ServerStatus, so the node reflects the server as a whole.
     */
    protected ServerStatus.Status status() {
        return getServerStatus().getStatus();
    }

    /**
     * The node can never be edited.
     */
    public boolean isEditable() { return false; }
}
