package com.seltavio.dmzgateway.common.status;

import com.seltavio.dmzgateway.common.profile.Profile;

import java.net.InetSocketAddress;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents the status of a single PNC listener.
 */
public class PeerNotificationChannelStatus extends ListenerState {

    /**
     * The profile to which this channel belongs to.
     */
    private Profile profile;

    /**
     * The count of active sites.
     */
    private int activeSiteCount;

    /**
     * Creates an instance of this object.
     *
     * @param profile         the profile to which this object belongs to
     * @param listenerAddr    The address this object is registered on.
     * @param status          The listener status.
     * @param activeSiteCount The number of sites within this channel that are currently active.
     */
    public PeerNotificationChannelStatus(final Profile profile, final InetSocketAddress listenerAddr, final Status status, final int activeSiteCount) {
        super(listenerAddr, status);
        this.profile = profile;
        this.activeSiteCount = activeSiteCount;
    }

    /**
     * Creates an instance of this object.
     *
     * @param profile      the profile to which this object belongs to
     * @param listenerAddr The address this object is registered on.
     * @param status       The listener status.
     */
    public PeerNotificationChannelStatus(final Profile profile, final InetSocketAddress listenerAddr, final Status status) {
        // The active site count starts at 0.
        this(profile, listenerAddr, status, 0);
    }

    /**
     * Creates an instance of this object by copying an existing instance of the same type.
     *
     * @param status the object to copy values from.
     */
    public PeerNotificationChannelStatus(final PeerNotificationChannelStatus status) {
        // The profile is shared by reference. The status is taken through the synchronized getter.
        super(status.listenAddress(), status.status());
        this.profile = status.associatedProfile();
        this.activeSiteCount = status.activeSiteCount();
    }

    /**
     * Returns the profile this object was configured under.
     *
     * @return the profile associated with this object.
     */
    public Profile associatedProfile() {
        return this.profile;
    }

    /**
     * Returns the number of sites currently active on this listener.
     *
     * @return the number of active sites.
     */
    public int activeSiteCount() {
        return this.activeSiteCount;
    }

    /**
     * Sets the profile this object belongs to.
     *
     * @param profile the profile this object is associated with.
     */
    public void setProfile(final Profile profile) {
        // The profile is part of equals and hashCode, so changing it while this object sits in a
        // hash-based collection makes it unreachable there.
        this.profile = profile;
    }

    /**
     * Assigns values from the passed in object to this one.
     *
     * @param toCopyFrom the object whose values to copy from.
     */
    public void assignValues(final PeerNotificationChannelStatus toCopyFrom) {
        // Only the count and status are copied. The profile and address, which define identity,
        // stay as they are, so an instance already held in a set or map can be updated in place.
        this.activeSiteCount = toCopyFrom.activeSiteCount();
        this.setStatus(toCopyFrom.status());
    }

    /**
     * Uses this object's profile and listen address to determine equality.
     *
     * @param o the object to compare.
     * @return true if the objects are equal based off of their profile and address; false otherwise.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PeerNotificationChannelStatus)) {
            return false;
        }
        final PeerNotificationChannelStatus channel = (PeerNotificationChannelStatus) o;
        // Both the profile and the listen address must match. The profile on this side must be
        // non-null.
        return this.associatedProfile().equals(channel.associatedProfile()) && super.equals(channel);
    }

    /**
     * Generates a hashcode using the profile and listen address.
     *
     * @return a hash based on this object's profile and listen address.
     */
    @Override
    public final int hashCode() {
        // Built from the same fields as equals, so equal objects hash alike.
        return new HashCodeBuilder().append(this.profile).append(this.listenAddress()).toHashCode();
    }

}
