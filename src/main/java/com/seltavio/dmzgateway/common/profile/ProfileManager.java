/*
 * Keeps an insertion-ordered set of profiles, capped by a limit of 15 unless the ProfileLimit
 * system property, read once at construction, gives a positive integer. The add, remove and lookup
 * methods synchronize on the set itself. Additions reject null, duplicates by Profile equality,
 * and any profile beyond the limit. isDuplicateServerListenerDefinition checks whether a profile
 * in the set already uses the same PNC address and port text.
 */
package com.seltavio.dmzgateway.common.profile;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileManager.class);

	private static final int DEFAULT_PROFILE_LIMIT = 15;
	private static final String PROFILE_LIMIT_KEY = "ProfileLimit";

    /**
     * LinkedHashSet keeps insertion order and detects duplicates through Profile's equals and
     * hashCode. The set also serves as the lock for every synchronized block here.
     */
    private final Collection<Profile> profiles = new LinkedHashSet<Profile>();
    private int profileLimit = DEFAULT_PROFILE_LIMIT;


    ////////////////////////////////////////////////////////////////
    // Methods - Creation

    public ProfileManager() {
    	initializeProfileLimit();
    }

	////////////////////////////////////////////////////////////////
	// Accessors

    public int getProfileLimit() {
    	return this.profileLimit;
    }

    /**
     * Returns the live set, and the lock is released on return, so callers that iterate over or
     * change the set must synchronize on it themselves.
     */
    public Collection<Profile> getProfiles() {
    	synchronized (this.profiles) {
    		return this.profiles;
    	}
    }

	////////////////////////////////////////////////////////////////
	// Methods

    /**
     * Adds a single profile with default settings to the profiles list.
     */
    public void loadDefaults() {
    	// addProfile's result is not checked, so no profile is added when the limit is already
    	// reached or an equal profile exists.
    	Profile defaultProfile = new Profile();
    	defaultProfile.loadDefaults();
    	addProfile(defaultProfile);
    }

    public boolean addProfile(final Profile profile) {
    	if (profile == null) {
    		return false;
    	}

    	synchronized (this.profiles) {
            // The duplicate check comes before the limit check, and both return false, so the
            // caller cannot tell which one failed.
            if (this.profiles.contains(profile)) {
                return false;
            }

            // If the number of profiles currently in use is at the limit allowed,
            // then reject the add.
            if (this.profiles.size() >= this.profileLimit) {
                return false;
            }

            // Add the profile.
            return this.profiles.add(profile);
		}
    }

    public boolean removeProfile(final Profile profile) {
    	if (profile == null) {
    		return false;
    	}

    	synchronized (this.profiles) {
            // Returns false when no equal profile is present.
            return this.profiles.remove(profile);
		}
    }

    public boolean isDuplicateProfile(final Profile profile) {
    	synchronized (this.profiles) {
            return this.profiles.contains(profile);
		}
    }

    /**
     * Builds "address:port" strings and compares them ignoring case, so "AllIPv4:44500" matches
     * "allipv4:44500", while "All:44500" and "AllIPv4:44500" do not match. The loop does not skip
     * the target, so a target already in the set matches itself. A null target throws
     * NullPointerException unless the set is empty.
     */
    public boolean isDuplicateServerListenerDefinition(final Profile targetProfile) {
        synchronized (this.profiles) {
            if (this.profiles.isEmpty()) {
                return false;
            }

            String targetServerListenerDefinition = targetProfile.getProfileConfig().getPNCIPAddress() +
                ":" + targetProfile.getProfileConfig().getPNCPort();
            for (Profile profile : this.profiles) {
                String currentServerListenerDefinition = profile.getProfileConfig().getPNCIPAddress() +
                    ":" + profile.getProfileConfig().getPNCPort();

                LOGGER.debug("Comparing \"" + targetServerListenerDefinition +
                             "\" with \"" + currentServerListenerDefinition + "\"");

                if (targetServerListenerDefinition.equalsIgnoreCase(currentServerListenerDefinition)) {
                    LOGGER.debug("\"" + targetServerListenerDefinition + "\" is a duplicate of \"" +
                                 currentServerListenerDefinition + "\"");
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * For example, the value "20" gives a limit of 20, while "0" or "abc" logs an error and keeps
	 * the limit at 15.
	 */
	private void initializeProfileLimit() {
		this.profileLimit = DEFAULT_PROFILE_LIMIT;

		String limitString = System.getProperty(PROFILE_LIMIT_KEY);
		if (limitString != null) {
			try {
				int limit = Integer.parseInt(limitString);
				if (limit <= 0) {
    				LOGGER.error("Invalid profile limit of \"" + limitString + "\" defined in system property \"" +
    							PROFILE_LIMIT_KEY + "\"");
				} else {
					this.profileLimit = limit;
					LOGGER.info("Number of Profiles is limited to: " + profileLimit);
				}
			} catch (final NumberFormatException e) {
				LOGGER.error("Failed to parse system property \"" + PROFILE_LIMIT_KEY + "\" value of \"" +
							 limitString + "\"", e);
			}
		}
	}
}
