/*
 * Tests the edit-then-apply cycle of ProfileChangeManager on one real Profile. The test edits
 * through the ProfileProxy that getProxy hands out and checks that undoChanges restores the server
 * values. It also checks that updateProfile first asks the proxy listeners, which this test can
 * make refuse through allowCommit, and only then commits into the real profile and reports each
 * change. Listener calls are recorded as short strings in events, so order and content can be
 * asserted. The last test checks the client address uniqueness check across two profiles.
 */
package com.seltavio.dmzgateway.common.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Edits on the General and Access tabs go to a ProfileProxy: Revert puts the server's values back,
 * Apply asks the listeners (the config panel may refuse) and then commits into the real profile
 * and announces what changed.
 */
public class ProfileChangeManagerTest
{
    private final ProfileChangeManager manager = new ProfileChangeManager();
    private final Profile real = new Profile();
    /**
     * Records listener calls in order: "edited" for a proxy edit, "pnc old->new" for a port change
     * and "access" for a policy change.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Answer given when the manager asks whether the proxy may be committed; false simulates the
     * config panel refusing Apply.
     */
    private boolean allowCommit = true;
    private ProfileProxy proxy;

    @Before
    public void setUp()
    {
        manager.setProfiles(Collections.singletonList(real));
        manager.addProxyChangeListener(new ProfileProxyChangeListener() {
            @Override
            public boolean comitProxyChangesRequested(final ProfileProxy pProxy)
            {
                return allowCommit;
            }

            @Override
            public void proxyChanged(final ProfileProxy pProxy)
            {
                events.add("edited");
            }
        });
        manager.addChangeListener(new ProfileChangeListenerAdapter() {
            @Override
            public void pncAddressChanged(final Profile pOld, final Profile pNew)
            {
                events.add("pnc " + pOld.getProfileConfig().getPNCPort() + "->" + pNew.getProfileConfig().getPNCPort());
            }

            @Override
            public void profileAccessPolicyChanged(final Profile pOld, final Profile pNew)
            {
                events.add("access");
            }
        });
        // Taken after the listeners are registered, so the first edit already reports "edited".
        proxy = manager.getProxy(real);
    }

    private void edit()
    {
        // Changes the port and the access policy type and adds an exception, so both the address
        // listener and the policy listener have something to report.
        proxy.getProfileConfig().setPNCPort(45000);
        proxy.getProfileConfig().getPNCAccessPolicy().setActiveAccessPolicyType(AccessPolicyTypeEnum.DENY_BY_DEFAULT);
        proxy.getProfileConfig().getPNCAccessPolicy().addActiveException("10.1.2.*");
    }

    @Test
    public void revertRestoresTheServerValues()
    {
        edit();
        assertTrue(proxy.isModified());
        // Edits stay in the proxy, and the real profile keeps the default port until Apply.
        assertEquals(ProfileConfig.DEFAULT_PNC_PORT, real.getProfileConfig().getPNCPort());
        proxy.undoChanges();
        assertFalse(proxy.isModified());
        assertEquals(ProfileConfig.DEFAULT_PNC_PORT, proxy.getProfileConfig().getPNCPort());
        // After undoChanges the proxy's policy equals the real one again, so the added exception
        // and policy type are gone.
        assertEquals(real.getProfileConfig().getPNCAccessPolicy(), proxy.getProfileConfig().getPNCAccessPolicy());
    }

    @Test
    public void applyCommitsAndAnnouncesUnlessRefused()
    {
        edit();
        assertEquals("edited", events.get(0));
        events.clear();
        allowCommit = false;
        // A refused commit returns false, keeps the proxy marked modified and sends no change
        // event.
        assertFalse(manager.updateProfile(proxy));
        assertTrue(proxy.isModified());
        assertTrue(events.isEmpty());

        allowCommit = true;
        assertTrue(manager.updateProfile(proxy));
        assertFalse(proxy.isModified());
        // On commit, the address change is announced before the access policy change, both with
        // the old and the new profile.
        assertEquals("pnc " + ProfileConfig.DEFAULT_PNC_PORT + "->45000", events.get(0));
        assertEquals("access", events.get(1));
        final NetworkAccessPolicy policy = real.getProfileConfig().getPNCAccessPolicy();
        assertEquals(45000, real.getProfileConfig().getPNCPort());
        assertEquals(AccessPolicyTypeEnum.DENY_BY_DEFAULT, policy.getActiveAccessPolicyType());
        assertTrue(policy.isDuplicateActiveException("10.1.2.*"));
        // nothing left to apply
        assertFalse(manager.updateProfile(proxy));
    }

    @Test
    public void clientAddressIsUniqueOnlyAgainstOtherSpecificAddresses()
    {
        final Profile other = new Profile();
        other.getProfileConfig().setProfileName("other");
        other.getProfileConfig().setClientIPAddress("127.0.0.2");
        real.getProfileConfig().setClientIPAddress("127.0.0.1");
        manager.setProfiles(Arrays.asList(real, other));
        assertTrue(manager.isClientListenerAddressUnique(manager.getProxy(real)));

        manager.getProxy(other).getProfileConfig().setClientIPAddress("127.0.0.1");
        // The check reads the other profile's proxy, so an edit not yet applied already counts as
        // a clash.
        assertFalse(manager.isClientListenerAddressUnique(manager.getProxy(real)));
        // "All" on the other profile also makes real's address not unique.
        manager.getProxy(other).getProfileConfig().setClientIPAddress("All");
        assertFalse(manager.isClientListenerAddressUnique(manager.getProxy(real)));
    }
}
