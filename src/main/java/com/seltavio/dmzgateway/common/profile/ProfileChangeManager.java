/*
 * Holds one editable proxy per profile and informs two groups of listeners. Proxy listeners hear
 * each edit made through a proxy's ProfileProxyChangeNotifier, and they can refuse a commit.
 * Profile listeners hear additions, deletions and renames. On a successful updateProfile they also
 * get one callback per changed group of fields, chosen by the invokers. No method here
 * synchronizes on the shared lists.
 */
package com.seltavio.dmzgateway.common.profile;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps proxies of the profiles and notifies listeners about profile changes.
 */
public class ProfileChangeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileChangeManager.class);
    private final List<ProfileChangeListener> changeListenerList = new LinkedList<ProfileChangeListener>();
    private final List<ProfileProxyChangeListener> proxyChangeListenerList = new LinkedList<ProfileProxyChangeListener>();
    private final List<ProfileProxy> proxyList = new LinkedList<ProfileProxy>();

    /**
     * Each entry maps a set of change types to one ProfileChangeListener method, which is looked
     * up by name whenever a manager is built; a missing method makes construction throw a
     * RuntimeException. PncIPAddress and PncPort share pncAddressChanged, so a change to both
     * gives one call, not two.
     */
    private final ChangeNotificationMethodInvoker[] changeNotificationInvokers = {
        new ChangeNotificationMethodInvoker(EnumSet.of(ProfileChangeType.Name), "profileNameChanged"),
        new ChangeNotificationMethodInvoker(EnumSet.of(ProfileChangeType.PncIPAddress, ProfileChangeType.PncPort), "pncAddressChanged"),
        new ChangeNotificationMethodInvoker(EnumSet.of(ProfileChangeType.ClientIPAddress), "clientIPAddressChanged"),
        new ChangeNotificationMethodInvoker(EnumSet.of(ProfileChangeType.PNCKeepAlivePeriod, ProfileChangeType.PNCKeepAlivePeriodSpecified), "profileKeepAlivePeriodChanged"),
        new ChangeNotificationMethodInvoker(EnumSet.of(ProfileChangeType.AccessPolicy), "profileAccessPolicyChanged")
    };

    /**
     * Drops all existing proxies without notifying any listener, then wraps each given profile in
     * a fresh proxy in the collection's iteration order.
     */
    public void setProfiles(Collection<Profile> profiles) {
        this.proxyList.clear();

        for (Profile profile : profiles) {
            proxyList.add(createProxy(profile));
        }
    }

    /**
     * A listener already in the list by equals is not added again, so it is called at most once
     * per event.
     */
    public void addChangeListener(ProfileChangeListener listener) {
        if (!changeListenerList.contains(listener)) {
            changeListenerList.add(listener);
        }
    }

    public void removeChangeListener(ProfileChangeListener listener) {
        changeListenerList.remove(listener);
    }

    public void addProxyChangeListener(ProfileProxyChangeListener listener) {
        if (!proxyChangeListenerList.contains(listener)) {
            proxyChangeListenerList.add(listener);
        }
    }

    public void removeProxyChangeListener(ProfileProxyChangeListener listener) {
        proxyChangeListenerList.remove(listener);
    }

    /**
     * Asks each proxy listener in registration order whether the commit may proceed. The first
     * refusal stops the loop and returns false, and later listeners are not asked. With no
     * listeners the commit is allowed.
     */
    protected boolean fireProxyCommitNotification(ProfileProxy proxy) {
        boolean result = true;

        for (ProfileProxyChangeListener listener : proxyChangeListenerList) {
            if (!listener.comitProxyChangesRequested(proxy)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the internal list itself, so changes made through it change the manager's proxies
     * directly.
     */
    public Collection<ProfileProxy> profiles() {
        return proxyList;
    }

    public int profileCount() {
        return proxyList.size();
    }

    /**
     * Searches with a throwaway default profile that carries only the wanted name. The result
     * depends on the proxy's equals matching such a probe; when nothing matches, it returns null.
     */
    public ProfileProxy getProxy(String profileName) {
        Profile profile = new Profile();
        profile.getProfileConfig().setProfileName(profileName);
        return getProxy(profile);
    }

    /**
     * Linear search that returns the first proxy equal to the given profile, or null.
     */
    public ProfileProxy getProxy(Profile profile) {
        ProfileProxy proxy = null;

        for (ProfileProxy currentProxy : proxyList) {
            if (currentProxy.equals(profile)) {
                proxy = currentProxy;
                break;
            }
        }

        return proxy;
    }

    /**
     * Adopts the given config by reference. The new proxy is appended and announced through
     * profileAdded before it is returned.
     */
    public ProfileProxy createProfile(ProfileConfig config) {
        Profile profile = new Profile();
        profile.setProfileConfig(config);

        ProfileProxy proxy = createProxy(profile);
        proxyList.add(proxy);

        for (ProfileChangeListener listener : changeListenerList) {
            listener.profileAdded(proxy);
        }

        return proxy;
    }

    /**
     * Listeners are told only when the proxy was actually removed, and they receive the profile
     * from getProfile rather than the proxy.
     */
    public void deleteProfile(ProfileProxy obj) {
        if (proxyList.remove(obj)) {
            for (ProfileChangeListener listener : changeListenerList) {
                listener.profileDeleted(obj.getProfile());
            }
        }
    }

    /**
     * Renames without calling updateProfile, so no proxy listener is asked for approval. Listeners
     * get copies taken before and after the proxy's name is set. The profile from getProfile is
     * renamed only after all callbacks, so it still holds the old name while they run. An equal
     * name does nothing.
     */
    public void renameProfile(ProfileProxy obj, String newName) {
        if (!obj.getProfileName().equals(newName)) {
            Profile oldProxy = new Profile(obj);

            obj.getProfileConfig().setProfileName(newName);
            Profile newProxy = new Profile(obj);

            for (ProfileChangeListener listener : changeListenerList) {
                listener.profileNameChanged(oldProxy, newProxy);
            }

            obj.getProfile().getProfileConfig().setProfileName(newName);
        }
    }

    /**
     * Commits only a modified proxy that every proxy listener approves. The old state is copied
     * from getProfile and listeners are notified before commitChanges, so during the callbacks
     * newProfile is the edited proxy. Returns false when nothing changed or a listener refused.
     */
    public boolean updateProfile(ProfileProxy profile) {
        boolean updated = false;

        if (profile.isModified()) {
            if (fireProxyCommitNotification(profile)) {
                Profile oldObj = new Profile(profile.getProfile());
                fireChangeNotifications(oldObj, profile, profile.getChangeFlags());
                profile.commitChanges();
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Compares names case-sensitively against every proxy, including one being edited, so a
     * proxy's own current name counts as taken.
     */
    public boolean isProfileNameUnique(String profileName) {
        boolean unique = true;

        for (ProfileProxy currentProfile : proxyList) {
            if (currentProfile.getProfileName().equals(profileName)) {
                unique = false;
                break;
            }
        }

        return unique;
    }

    public boolean isServerListenerDefinitionUnique(String ipAddress, int port) {
        boolean unique = true;
        String uniqueString = ipAddress + ":" + port;

        for (ProfileProxy profileProxy : proxyList) {
            ProfileConfig currentConfig = profileProxy.getProfileConfig();
            String currentUniqueString = currentConfig.getPNCIPAddress() + ":" + currentConfig.getPNCPort();

            if (currentUniqueString.equalsIgnoreCase(uniqueString)) {
                unique = false;
                break;
            }
        }

        return unique;
    }

    /**
     * Uses the same key test as the string form, but the given proxy is skipped by equals, so a
     * profile does not clash with its own listener definition.
     */
    public boolean isServerListenerDefinitionUnique(ProfileProxy profile) {
        boolean unique = true;
        ProfileConfig config = profile.getProfileConfig();
        String uniqueString = config.getPNCIPAddress() + ":" + config.getPNCPort();

        for (ProfileProxy currentProxy : proxyList) {
            /* Don't compare against same profile since we are ensuring uniqueness. */
            if (currentProxy.equals(profile)) {
                continue;
            }

            ProfileConfig currentConfig = currentProxy.getProfileConfig();
            String currentUniqueString = currentConfig.getPNCIPAddress()
                + ":" + currentConfig.getPNCPort();

            if (currentUniqueString.equalsIgnoreCase(uniqueString)) {
                unique = false;
                break;
            }
        }

        return unique;
    }

    /**
     * True only when this profile's client address is a specific IP or it is the sole profile. It
     * must also be that every other profile has a specific IP that differs from this address.
     */
    public boolean isClientListenerAddressUnique(ProfileProxy profile) {
        String clientAddr = profile.getProfileConfig().getClientIPAddress();
        boolean clientSpecificIP = profile.getProfileConfig().isClientAddressSpecificIP();

        /* 1 profile is definitely unique. Any profile that has a specific client address is
         * unique. */
        boolean unique = clientSpecificIP || (proxyList.size() == 1);

        // Example: this proxy has specific address A, another has specific B and a third has no
        // specific address. B is passed over, the third fails the check, and the result is false.
        // When the list holds only this proxy, the loop skips it, and the result stays true even
        // without a specific address.
        if (unique) {
            /* Search the other profiles for one without a specific client address or with the
             * same client address. */
            for (ProfileProxy currentProxy : proxyList) {
                if (currentProxy.equals(profile)) {
                    continue;
                }

                boolean currentSpecificIP =
                    currentProxy.getProfileConfig().isClientAddressSpecificIP();

                if (!currentSpecificIP || currentProxy.getProfileConfig().getClientIPAddress()
                    .equalsIgnoreCase(clientAddr)) {
                    unique = false;
                    break;
                }
            }
        }

        return unique;
    }

    /**
     * Unlike the proxy form, a non-specific address passes only when the list is empty, not when
     * it holds one profile. No proxy is skipped, so an address already used by an existing profile
     * returns false.
     */
    public boolean isClientListenerAddressUnique(String address) {
        /*
         * No profile yet means unique.
         * Any profile that has a specific client address is unique.
         */
        boolean isUnique = ProfileConfig.isAddressSpecificIP(address) || proxyList.isEmpty();

        if (isUnique) {
            for (ProfileProxy tempProxy : proxyList) {
                String clientIPAddress = tempProxy.getProfileConfig().getClientIPAddress();
                if (!ProfileConfig.isAddressSpecificIP(clientIPAddress) || clientIPAddress
                    .equalsIgnoreCase(address)) {
                    return false;
                }
            }
        }

        return isUnique;
    }

    /**
     * Invokers run in array order, so a name change is reported before address, keep-alive and
     * access policy changes.
     */
    protected void fireChangeNotifications(Profile oldProfile, Profile newProfile, EnumSet<ProfileChangeType> changedTypes) {
        for (ChangeNotificationMethodInvoker invoker : changeNotificationInvokers) {
            invoker.notifyIfChanged(oldProfile, newProfile, changedTypes, changeListenerList);
        }
    }

    /**
     * The proxy's constructor takes the notifier, so the notifier must exist first and is linked
     * to the proxy afterwards. Until setProxy runs, any proxyChanged call would pass null.
     */
    protected ProfileProxy createProxy(Profile profile) {
        ProfileProxyChangeNotifier changeNotifier = new ProfileProxyChangeNotifier();
        ProfileProxy proxy = new ProfileProxy(profile, changeNotifier);
        changeNotifier.setProxy(proxy);

        return proxy;
    }

    /**
     * Being an inner class, it reads the manager's current proxy listener list on each
     * notification, so listeners added later are reached too.
     */
    private class ProfileProxyChangeNotifier implements ProxyChangeNotifier {
        private ProfileProxy proxy;

        public void setProxy(ProfileProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void emitChangeNotification() {
            for (ProfileProxyChangeListener listener : proxyChangeListenerList) {
                listener.proxyChanged(proxy);
            }
        }
    }

    /**
     * Calls one ProfileChangeListener method through reflection when any type in its fixed set has
     * changed.
     */
    private static class ChangeNotificationMethodInvoker {
        private final EnumSet<ProfileChangeType> changeTypes;
        private final Method notificationMethod;

        public ChangeNotificationMethodInvoker(EnumSet<ProfileChangeType> changeTypes,
            String methodName) {
            this.changeTypes = changeTypes;

            try {
                notificationMethod =
                    ProfileChangeListener.class.getMethod(methodName, Profile.class, Profile.class);
            } catch (Exception ex) {
                /* Should not happen. */
                throw new RuntimeException(ex);
            }
        }

        /**
         * Stops at the first matching type, so listeners are called at most once, however many of
         * this invoker's types changed.
         */
        public void notifyIfChanged(Profile oldProfile, Profile newProfile,
            EnumSet<ProfileChangeType> changedTypes,
            Collection<ProfileChangeListener> listeners) {
            for (ProfileChangeType changedType : changedTypes) {
                if (changeTypes.contains(changedType)) {
                    notifyAll(oldProfile, newProfile, listeners);
                    break;
                }
            }
        }

        /**
         * An exception from one listener arrives wrapped by invoke; it is logged, and the loop
         * goes on, so the remaining listeners are still called.
         */
        protected void notifyAll(Profile oldProfile, Profile newProfile,
            Collection<ProfileChangeListener> listeners) {
            for (ProfileChangeListener listener : listeners) {
                try {
                    notificationMethod.invoke(listener, oldProfile, newProfile);
                } catch (Exception e) {
                    LOGGER.error("Error occurred while invoking profile config change listener", e);
                }
            }
        }
    }
}
