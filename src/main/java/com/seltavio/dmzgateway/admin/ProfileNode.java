/*
 * Represents one profile as a tree node: it wraps a ProfileProxy, takes its display text and
 * modified flag from that proxy, and looks up the profile's status in the ServerStatus held by the
 * superclass.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.ProfileProxy;

public class ProfileNode extends AbstractProfileTreeNode
{
    //= CLASS VARIABLES ==================================================================
    private static final long serialVersionUID = 1L;

    //= INSTANCE VARIABLES ===============================================================

    private final transient ProfileProxy profileProxy;

    //= CONSTRUCTORS =====================================================================

    public ProfileNode(final ServerStatus serverStatus, final ProfileProxy profileProxy)
    {
        super(serverStatus);

        this.profileProxy = profileProxy;
    }

    //= INSTANCE PROPERTY METHODS ========================================================

    public String displayText()
    {
        return this.profile().getProfileName();
    }

    public boolean isModified()
    {
        return this.profile().isModified();
    }

    public ProfileProxy profile()
    {
        return this.profileProxy;
    }

    /**
     * Status is not stored on the node; each call looks it up again by this node's proxy, so it
     * follows later server updates.
     */
    protected ServerStatus.Status status()
    {
        return this.getServerStatus().getProfileStatus(this.profile());
    }

    //= INTERFACE IMPLEMENTATIONS ========================================================

    public boolean isEditable()
    {
        // Returns true unconditionally, whatever the profile's status or modified flag.
        return true;
    }
}
