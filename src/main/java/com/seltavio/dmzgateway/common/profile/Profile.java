/*
 * Wraps a single ProfileConfig, which supplies the profile's name, equality, ordering and hash
 * code. The no-argument constructor starts from the config's defaults. The copy constructor builds
 * a new ProfileConfig from the source's config, so the copy holds a separate config object.
 */
package com.seltavio.dmzgateway.common.profile;

public class Profile implements Comparable<Profile> {
    private ProfileConfig profileConfig;

    public Profile() {
        profileConfig = new ProfileConfig();
        profileConfig.loadDefaults();
    }

    public Profile(Profile source) {
        profileConfig = new ProfileConfig(source.getProfileConfig());
    }

    public String getProfileName() {
        return profileConfig.getProfileName();
    }

    public ProfileConfig getProfileConfig() {
        return profileConfig;
    }

    /**
     * Stores the given config by reference, so later edits to that object show up in this profile.
     */
    public void setProfileConfig(ProfileConfig profileConfig) {
        this.profileConfig = profileConfig;
    }

    @Override public boolean equals(Object obj) {
        boolean result = (this == obj);

        if (!result && obj instanceof Profile) {
            Profile otherProfile = (Profile)obj;
            result = profileConfig.equals(otherProfile.profileConfig);
        }

        return result;
    }

    /**
     * A null argument returns 1, so null sorts before any profile; otherwise the order is that of
     * ProfileConfig.compareTo.
     */
    @Override public int compareTo(Profile obj) {
        return ((obj == null) ? 1
            : profileConfig.compareTo(obj.getProfileConfig()));
    }
    @Override public int hashCode() {
        return profileConfig.hashCode();
    }

    public void loadDefaults() {
        profileConfig.loadDefaults();
    }
}
