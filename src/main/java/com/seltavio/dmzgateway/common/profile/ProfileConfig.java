/*
 * Holds the settings of one profile: a name, a PNC address and port, a client address, a keepalive
 * period with a flag for whether it was set explicitly, and a network access policy. Fields start
 * from static defaults, and the default name comes from a resource bundle. loadDefaults resets
 * every field, choosing IPv6 wildcards when IPv4 is disabled. Static validators check candidate
 * values and append messages to a caller's StringBuilder, labelled with strings from the same
 * bundle. equals, hashCode and compareTo use only the profile name, while deepEquals compares
 * every field.
 */
package com.seltavio.dmzgateway.common.profile;

import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.common.util.InetAddressUtils;
import com.seltavio.common.util.ValidationUtils;

import java.util.ResourceBundle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileConfig
	implements Cloneable, Comparable<ProfileConfig> {
	////////////////////////////////////////////////////////////////
	// Constants

	public static final int MIN_PROFILE_NAME_LENGTH = 1;
	/**
	 * Length bounds that validateProfileName passes to ValidationUtils.validateString.
	 */
	public static final int MAX_PROFILE_NAME_LENGTH = 260;

	/**
	 * Default keepalive period; the MIN and MAX below are the bounds validatePNCKeepalivePeriod
	 * passes to validateLong, and the default lies between them.
	 */
	public static final long DEFAULT_PNC_KEEPALIVE_PERIOD = 30000;
	public static final long MIN_PNC_KEEPALIVE_PERIOD = 1000;
	public static final long MAX_PNC_KEEPALIVE_PERIOD = 3600000;

	public static final int DEFAULT_PNC_PORT = 44500;


    ////////////////////////////////////////////////////////////////
    // Static data   
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ProfileConfig.class);

	private static final String RESOURCE_BUNDLE = "com.seltavio.dmzgateway.common.profile.ProfileConfig";
	/**
	 * Static initializers run in textual order, so this bundle must be loaded before
	 * DEFAULT_PROFILE_NAME reads from it. ResourceBundle.getBundle throws MissingResourceException
	 * when the bundle is absent, which makes loading this class fail.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);


	////////////////////////////////////////////////////////////////
	// Configuration data

	private static final String DEFAULT_PROFILE_NAME = resourceBundle.getString("DefaultProfileName");

    /**
     * One of the three wildcard values that isAddressSpecificIP treats as not specific.
     */
    private static final String DEFAULT_PNC_IP_ADDRESS = "AllIPv4";

    private static final String DEFAULT_CLIENT_IP_ADDRESS = "AllIPv4";
    
	/**
	 * False by default; setPNCKeepalivePeriod turns it on.
	 */
	private static final boolean DEFAULT_PNC_KEEPALIVE_PERIOD_SPECIFIED = false;

	private String profileName = DEFAULT_PROFILE_NAME;

	private String pncIPAddress = DEFAULT_PNC_IP_ADDRESS;

	private int pncPort = DEFAULT_PNC_PORT;

	private String clientIPAddress = DEFAULT_CLIENT_IP_ADDRESS;

	private long pncKeepalivePeriod = DEFAULT_PNC_KEEPALIVE_PERIOD;

	private boolean pncKeepalivePeriodSpecified = DEFAULT_PNC_KEEPALIVE_PERIOD_SPECIFIED;

	/**
	 * Created in the no-arg constructor and rebuilt from the source's policy in the copy
	 * constructor; loadDefaults needs it to be non-null.
	 */
	private NetworkAccessPolicy pncAccessPolicy;


	////////////////////////////////////////////////////////////////
	// Methods - Creation
    
	public ProfileConfig() {
        pncAccessPolicy = new NetworkAccessPolicy();
	}

	/**
	 * Copies each field through the source's getters, then builds a separate NetworkAccessPolicy
	 * from the source's policy, so the two configs do not share one policy object.
	 */
	public ProfileConfig(final ProfileConfig source) {
		this.profileName = source.getProfileName();
		this.pncIPAddress = source.getPNCIPAddress();
		this.pncPort = source.getPNCPort();
		this.clientIPAddress = source.getClientIPAddress();
		this.pncKeepalivePeriod = source.getPNCKeepalivePeriod();
		this.pncKeepalivePeriodSpecified = source.isPNCKeepalivePeriodSpecified();

        this.pncAccessPolicy = new NetworkAccessPolicy(source.getPNCAccessPolicy());
	}


	////////////////////////////////////////////////////////////////
	// Accessors

	public String getProfileName() {
		return this.profileName;
	}

	public String getPNCIPAddress() {
		return this.pncIPAddress;
	}

	public int getPNCPort() {
		return this.pncPort;
	}

	public String getClientIPAddress() {
		return this.clientIPAddress;
	}

	public long getPNCKeepalivePeriod() {
		return this.pncKeepalivePeriod;
	}

	public boolean isPNCKeepalivePeriodSpecified() {
		return this.pncKeepalivePeriodSpecified;
	}

    public static boolean isAddressSpecificIP(final String address) {
    	return  (!address.equals("All")) &&
    			(!address.equals("AllIPv4")) &&
    			(!address.equals("AllIPv6"));
    }

	public boolean isPNCAddressSpecificIP() {
		return isAddressSpecificIP(this.pncIPAddress);
	}

    public boolean isClientAddressSpecificIP() {
    	return isAddressSpecificIP(this.clientIPAddress);
    }
    
    public NetworkAccessPolicy getPNCAccessPolicy() {
        return this.pncAccessPolicy;
    }

	////////////////////////////////////////////////////////////////
	// Methods - Mutators

	public void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	public void setPNCIPAddress(final String pncIPAddress) {
		this.pncIPAddress = pncIPAddress;
	}

	public void setPNCPort(final int pncPort) {
		this.pncPort = pncPort;
	}

	public void setClientIPAddress(final String clientIPAddress) {
		this.clientIPAddress = clientIPAddress;
	}

	/**
	 * Any call marks the period as specified. To store a period while keeping the flag false, call
	 * setPNCKeepalivePeriodSpecified(false) afterwards.
	 */
	public void setPNCKeepalivePeriod(final long pncKeepalivePeriod) {
		this.pncKeepalivePeriodSpecified = true;
		this.pncKeepalivePeriod = pncKeepalivePeriod;
	}

	public void setPNCKeepalivePeriodSpecified(final boolean pncKeepalivePeriodSpecified) {
		this.pncKeepalivePeriodSpecified = pncKeepalivePeriodSpecified;
	}

    /**
     * Stores the given reference as is, so later changes to that object show here.
     */
    public void setPNCAccessPolicy(final NetworkAccessPolicy pncAccessPolicy) {
        this.pncAccessPolicy = pncAccessPolicy;
    }
    
	////////////////////////////////////////////////////////////////
	// Methods - Validators

    public static boolean validateProfileName(final String profileName, final StringBuilder failureMessages) {
    	return ValidationUtils.validateString(profileName, false, true,
    			ProfileConfig.MIN_PROFILE_NAME_LENGTH, ProfileConfig.MAX_PROFILE_NAME_LENGTH,
    			failureMessages, resourceBundle.getString("ProfileName"));
    }

    public static boolean validatePNCIPAddress(final String pncIPAddress, final StringBuilder failureMessages) {
    	// Null or specific addresses must pass the notation check before the existence check runs,
    	// because && short-circuits. Wildcards only need their address family to be enabled. For
    	// example, "AllIPv6" takes the else branch.
    	if ((pncIPAddress == null) || (isAddressSpecificIP(pncIPAddress))) {
            return ValidationUtils.validateIPAddressNotation(pncIPAddress, failureMessages, resourceBundle.getString("PNCIPAddress")) &&
            	   ValidationUtils.ensureIPAddressExists(pncIPAddress, failureMessages, resourceBundle.getString("PNCIPAddress"));
    	} else {
    		return ValidationUtils.ensureIPAddressFamilyEnabled(pncIPAddress, failureMessages, resourceBundle.getString("PNCIPAddress"));
    	}
    }

    public static boolean validatePNCPort(final int pncPort, final StringBuilder failureMessages) {
    	return ValidationUtils.validatePort(pncPort, false, failureMessages, resourceBundle.getString("PNCPort"));
    }

    public static boolean validateClientIPAddress(final String clientIPAddress, final StringBuilder failureMessages) {
    	if ((clientIPAddress == null) || (isAddressSpecificIP(clientIPAddress))) {
            return ValidationUtils.validateIPAddressNotation(clientIPAddress, failureMessages, resourceBundle.getString("ClientIPAddress")) &&
            	   ValidationUtils.ensureIPAddressExists(clientIPAddress, failureMessages, resourceBundle.getString("ClientIPAddress"));
    	} else {
    		return ValidationUtils.ensureIPAddressFamilyEnabled(clientIPAddress, failureMessages, resourceBundle.getString("ClientIPAddress"));
    	}
    }

    /**
     * Checks the period against MIN_PNC_KEEPALIVE_PERIOD and MAX_PNC_KEEPALIVE_PERIOD.
     */
    public static boolean validatePNCKeepalivePeriod(final long pncKeepalivePeriod, final StringBuilder failureMessages) {
    	return ValidationUtils.validateLong(pncKeepalivePeriod, ProfileConfig.MIN_PNC_KEEPALIVE_PERIOD, ProfileConfig.MAX_PNC_KEEPALIVE_PERIOD, failureMessages, resourceBundle.getString("PNCKeepalivePeriod"));
    }

    ////////////////////////////////////////////////////////////////
	// Other methods

    @Override
	public String toString() {
		return new ToStringBuilder(this).append("profileName", profileName).append("pncIPAddress",
				pncIPAddress).append("pncPort", pncPort).append("clientIPAddress", clientIPAddress)
				.append("pncKeepalivePeriod", pncKeepalivePeriod).append("pncKeepalivePeriodSpecified",
						pncKeepalivePeriodSpecified).append("pncAccessPolicy", pncAccessPolicy)
				.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		// Only the profile name is compared, so two configs that differ only in port or address
		// are equal. This keeps equals consistent with hashCode and compareTo.
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProfileConfig)) {
			return false;
		}

		final ProfileConfig rhs = (ProfileConfig) obj;
		

		return new EqualsBuilder().append(this.profileName, rhs.profileName).isEquals();
		
	}

	/**
	 * Compares all seven fields, with the policies compared by NetworkAccessPolicy.equals. Use
	 * this instead of equals when a change to any setting matters.
	 */
	public boolean deepEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProfileConfig)) {
			return false;
		}
		
		ProfileConfig rhs = (ProfileConfig)obj;
		return new EqualsBuilder()
			.append(profileName, rhs.profileName)
			.append(pncIPAddress, rhs.pncIPAddress)
			.append(pncPort, rhs.pncPort)
			.append(clientIPAddress, rhs.clientIPAddress)
			.append(pncKeepalivePeriod, rhs.pncKeepalivePeriod)
			.append(pncKeepalivePeriodSpecified, rhs.pncKeepalivePeriodSpecified)
			.append(pncAccessPolicy, rhs.pncAccessPolicy)
			.isEquals();
	}

	/**
	 * A null argument sorts before this object. A null profileName in this object throws
	 * NullPointerException here and in hashCode.
	 */
	public int compareTo(final ProfileConfig rhs) {
		if (rhs == null) {
			return 1;
		}

		// Sort based on the profile name.
		return this.profileName.compareTo(rhs.getProfileName());
	}

    public int hashCode() {
        return this.profileName.hashCode();
    }
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			LOGGER.error("Failed to clone object", e);
			throw e;
		}
	}

	/**
	 * Resets the policy in place, not by replacing it, so anyone holding the policy reference sees
	 * the reset.
	 */
	public void loadDefaults() {
		this.profileName = DEFAULT_PROFILE_NAME;
		
		// When IPv4 is disabled, both addresses become the IPv6 wildcard in place of the IPv4
		// default.
		if (InetAddressUtils.isIPv4Disabled()) {
			this.pncIPAddress = "AllIPv6";
			this.clientIPAddress = "AllIPv6";
		} else {
			this.pncIPAddress = DEFAULT_PNC_IP_ADDRESS;
			this.clientIPAddress = DEFAULT_CLIENT_IP_ADDRESS;
		}

		this.pncPort = DEFAULT_PNC_PORT;

		this.pncKeepalivePeriod = DEFAULT_PNC_KEEPALIVE_PERIOD;
		this.pncKeepalivePeriodSpecified = DEFAULT_PNC_KEEPALIVE_PERIOD_SPECIFIED;
		
		this.pncAccessPolicy.loadDefaults();
	}
}
