/*
 * Unit checks of ProfileConfig's static validators. Each call takes a value and a StringBuilder
 * and returns whether the value passes; a refusal must also leave text in the builder. Names are
 * checked at MAX_PROFILE_NAME_LENGTH and one past it, addresses against both notation and this
 * host's interfaces, and the PNC port at both ends of 1 to 65535.
 */
package com.seltavio.dmzgateway.common.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * The checks the console's rename editor, wizard and General tab run before a profile goes to the
 * server: each bad value is refused with a message, each good one passes.
 */
public class ProfileConfigTest
{
    /**
     * A refusal counts only if both hold: the validator returned false and appended at least one
     * message. A false with an empty builder fails the test.
     */
    private static void assertRefused(final boolean pValid, final StringBuilder pMessages)
    {
        assertFalse(pValid);
        assertTrue(pMessages.length() > 0);
    }

    @Test
    public void profileNamesAreCheckedForPresenceAndLength()
    {
        assertTrue(ProfileConfig.validateProfileName("Sales", new StringBuilder()));
        assertTrue(ProfileConfig.validateProfileName(StringUtils.repeat("n", ProfileConfig.MAX_PROFILE_NAME_LENGTH),
                                                     new StringBuilder()));
        // Each case gets a fresh builder, so a message left by one refusal cannot make the next
        // refusal's length check pass.
        StringBuilder messages = new StringBuilder();
        assertRefused(ProfileConfig.validateProfileName("   ", messages), messages);
        messages = new StringBuilder();
        assertRefused(ProfileConfig.validateProfileName(null, messages), messages);
        messages = new StringBuilder();
        // One past the limit: with the limit at N, a name of N characters passes above and a name
        // of N+1 characters is refused here.
        assertRefused(ProfileConfig.validateProfileName(StringUtils.repeat("n", ProfileConfig.MAX_PROFILE_NAME_LENGTH + 1),
                                                        messages), messages);
    }

    @Test
    public void addressesMustBeWildcardsOrLocalAddresses()
    {
        assertTrue(ProfileConfig.validatePNCIPAddress("127.0.0.1", new StringBuilder()));
        assertTrue(ProfileConfig.validatePNCIPAddress("AllIPv4", new StringBuilder()));
        assertTrue(ProfileConfig.validateClientIPAddress("All", new StringBuilder()));
        StringBuilder messages = new StringBuilder();
        assertRefused(ProfileConfig.validatePNCIPAddress("127.0.0.300", messages), messages);
        // valid notation, but no interface of this host has the address (TEST-NET-1)
        messages = new StringBuilder();
        assertRefused(ProfileConfig.validateClientIPAddress("192.0.2.1", messages), messages);
    }

    @Test
    public void pncPortMustLieBetweenOneAnd65535()
    {
        assertTrue(ProfileConfig.validatePNCPort(1, new StringBuilder()));
        assertTrue(ProfileConfig.validatePNCPort(65535, new StringBuilder()));
        StringBuilder messages = new StringBuilder();
        assertRefused(ProfileConfig.validatePNCPort(0, messages), messages);
        messages = new StringBuilder();
        assertRefused(ProfileConfig.validatePNCPort(65536, messages), messages);
    }
}
