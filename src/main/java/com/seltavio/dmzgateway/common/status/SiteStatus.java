package com.seltavio.dmzgateway.common.status;

import com.seltavio.dmzgateway.common.profile.Profile;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents the current status of an individual site definition.  This object's state is provided
 * for all the listener addresses that a particular site has configured.
 */
public class SiteStatus implements Iterable<ListenerState> {

    /**
     * The profile to which this site belongs to.
     */
    private Profile associatedProfile;

    /**
     * The site name.
     */
    private final String siteName;

    /**
     * The address registered by the site definition.
     */
    private final InetSocketAddress pncAddress;
    
    /**
     * Of these, only serverAddress takes part in equals and hashCode.
     */
    private final String serverName;
    private final InetAddress serverAddress;
    private final String serverType;

    /**
     * The ListenerState collection.
     */
    private final List<ListenerState> listenerStates;

    /**
     * Creates a SiteStatus object.  In order to add listener entries to this object, use the
     * {@link #addListenerState(ListenerState)} method.
     *
     * @param associatedProfile the profile to which this object belongs to
     * @param siteName        The name of the Site component.
     * @param serverName      The server host name.
     * @param pncAddress      The PNC address associated with this site component.
     * @param serverAddr      The server address.
     * @param serverType      The server type.
     * @param listenerStates  The listener status objects, which are copied.
     */
    public SiteStatus(final Profile associatedProfile, final String siteName, final String serverName, final InetSocketAddress pncAddress, final InetAddress serverAddr, final String serverType, final Collection<ListenerState> listenerStates) {
        this.associatedProfile = associatedProfile;
        this.siteName = siteName;
        this.serverName = serverName;
        this.serverAddress = serverAddr;
        this.pncAddress = pncAddress;
        this.serverType = serverType;
        
        // Every listener state is copied, so status changes on this object never reach the
        // caller's states. The collection passed in must be non-null.
        this.listenerStates = new ArrayList<ListenerState>();
        for (final ListenerState state : listenerStates) {
            this.listenerStates.add(new ListenerState(state));
        }
    }
    
    /**
     * A copy constructor
     * @param toCopy the instance to copy values from.
     */
    public SiteStatus(final SiteStatus toCopy) {
        // Copies the listener states again. The profile and addresses are shared.
        this(toCopy.associatedProfile(), toCopy.siteName(), toCopy.serverHostName(), toCopy.pncAddress(), toCopy.serverAddress(), toCopy.serverType(), toCopy.listenerStates());
    }

    /**
     * Returns the tag of this site.
     *
     * @return The tag of this site.
     */
    public String siteName() {
        return this.siteName;
    }

    
    public String serverHostName() {
        return this.serverName;
    }
    
    /**
     * Returns the profile.
     * 
     * @return the profile field.
     */
    public Profile associatedProfile() {
        return this.associatedProfile;
    }

    /**
     * Returns the server address for the PNC for this site.
     * 
     * @return the server address.
     */
    public InetAddress serverAddress() {
    	return this.serverAddress;
    }
    
	/**
	 * Returns the PNC listener address.
	 * @return the PNC address field.
	 */
	public InetSocketAddress pncAddress() {
		return this.pncAddress;
	}

    /**
     * Returns the server type.
     * 
     * @return the server type.
     */
    public String serverType() {
    	return this.serverType;
    }

    /**
     * Sets the profile this object belongs to.
     *
     * @param associatedProfile the profile this object is associated with.
     */
    public void setProfile(final Profile associatedProfile) {
        // The profile is part of equals and hashCode, so do not change it while this object is a
        // key in a hash-based collection.
        this.associatedProfile = associatedProfile;
    }

    /**
     * Returns the listener states.
     *
     * @return The listener state objects.
     */
    public Collection<ListenerState> listenerStates() {
        // Returns the live list. Adding through it skips the duplicate check in addListenerState.
        return this.listenerStates;
    }

    /**
     * Returns the ListenerState object based on the listen address.
     * @param listenAddress the listen address to get the listener state object for.
     * @return The matching object.  If no object is found, null is returned.
     */
    public ListenerState getListenerState(final InetSocketAddress listenAddress) {
        ListenerState listenerState = null;
        // A probe built from only the address works because ListenerState equality ignores status.
        // The stored instance is returned, so setting its status updates this site.
        final int index = this.listenerStates.indexOf(new ListenerState(listenAddress));
        if (index != -1) {
            listenerState = this.listenerStates.get(index);
        }
        return listenerState;
    }

    /**
     * Removes a listener state.
     * @param listener the listener to remove.
     * @return true if it was removed; false otherwise.
     */
    public boolean removeListenerState(final ListenerState listener) {
        // Matches by listen address, whatever the status of the argument.
        return this.listenerStates.remove(listener);
    }

    /**
     * Adds a listener state object to the list, if not already present.
     * @param listenerState the listener state to add.
     */
    public void addListenerState(final ListenerState listenerState) {
        // If a state for the same address already exists, that entry is kept and the new one, with
        // its status, is ignored.
        if (this.listenerStates.indexOf(listenerState) == -1) {
            this.listenerStates.add(listenerState);
        }
    }

    /**
     * Returns an iterator for this object.
     *
     * @return An {@link Iterator}.
     */
    public Iterator<ListenerState> iterator() {
        return this.listenerStates.iterator();
    }

    /**
     * Compares the profile, server address and site name of this object with the one passed in to decide on equality.
     * @param o the object to compare.
     * @return true if the objects are equal; false otherwise.
     */
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SiteStatus)) {
            return false;
        }
        final SiteStatus statusObj = (SiteStatus) o;
        // Identity is the profile, server address and site name only. The PNC address, host name,
        // type and listener states are ignored. All three must be non-null on this side.
        return this.associatedProfile().equals(statusObj.associatedProfile()) &&
        	this.serverAddress().equals(statusObj.serverAddress()) &&
                this.siteName().equals(statusObj.siteName());
    }

    /**
     * Generate a hash code for this object by using the profile, server address and site name.
     * @return the hash code of this object
     */
    public final int hashCode() {
        // Built from the same three fields as equals.
        return new HashCodeBuilder().append(this.associatedProfile()).append(this.serverAddress()).append(this.siteName()).toHashCode();
    }
}
