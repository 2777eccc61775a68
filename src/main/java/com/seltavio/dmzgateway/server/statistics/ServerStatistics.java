package com.seltavio.dmzgateway.server.statistics;

import com.seltavio.dmzgateway.common.profile.Profile;

import java.net.InetAddress;

/**
 * <code>ServerStatistics</code>
 * 
 * 
 */
public class ServerStatistics extends Statistics {

	private Profile profile;

	private final InetAddress serverAddress;

	/**
	 * Constructs a <code>ServerStatistics</code> corresponding to the specified
	 * profile and server address;
	 * 
	 * @param profile
	 *            the profile
	 * @param serverAddress
	 *            the server address
	 */
	public ServerStatistics(final Profile profile, final InetAddress serverAddress) {
		super();
		this.profile = profile;
		this.serverAddress = serverAddress;
	}

	/**
	 * Constructs a <code>ServerStatistics</code> with the specified initial statistics.
	 *
	 * @param profile the profile
	 * @param serverAddress the server address
	 * @param initialStatistics the initial statistics
	 */
	@SuppressWarnings("CopyConstructorMissesField")
	public ServerStatistics(final Profile profile, final InetAddress serverAddress, final Statistics initialStatistics) {
	    // Only the counters are copied. The rate deltas start unset, so the per-second rates read
	    // zero until setValue is called on this instance.
	    super(initialStatistics);
        this.profile = profile;
        this.serverAddress = serverAddress;
	}

	/**
	 * Copy constructor.
	 *
	 * @param that the original instance to copy
	 */
	@SuppressWarnings("CopyConstructorMissesField")
	public ServerStatistics(final ServerStatistics that) {
	    // The copy keeps the same profile and address references; only the counters become new
	    // objects.
	    this(that.associatedProfile(), that.serverAddress(), that);
	}

	/**
	 * Returns the server address corresponding to the tracked network
	 * statistics.
	 * 
	 * @return the server address
	 */
	public InetAddress serverAddress() {
		return serverAddress;
	}

	/**
	 * Returns the profile corresponding to the tracked network statistics.
	 * 
	 * @return the profile
	 */
	public Profile associatedProfile() {
		return profile;
	}

    /**
     * The profile can change after construction; ProfileStatistics.setProfile calls this for each
     * of its entries.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
