package com.seltavio.common.net;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A deny-by-default rule that checks InetAddresses against a set of banned address filters.
 * An address matches this rule when any filter in the ban list matches it.
 */
public class BanListNetworkAccessPolicyRule extends NetworkAccessPolicyRule
{
    /**
     * Its deny-by-default rule is decided by one filter that checks the address against every
     * entry in the ban list.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BanListNetworkAccessPolicyRule.class);

    private final Set<InetAddressFilterIfc> bannedIPSet = new HashSet<InetAddressFilterIfc>();

    /**
     * Default constructor
     */
    public BanListNetworkAccessPolicyRule()
    {
        super(AccessPolicyTypeEnum.DENY_BY_DEFAULT);
        setFilter(new BanListFilter());
    }

    /**
     * The entries are copied into the rule's own set, so later changes to newSet have no effect
     * here.
     */
    public void setBannedIPSet(Set<InetAddressFilterIfc> newSet)
    {
        LOGGER.trace("TOP setBannedIPSet called.  Updating Banned IP Set.");
        // Clearing and refilling under the same lock as matches means a lookup sees either the
        // whole old set or the whole new one, never a half-filled set.
        synchronized (bannedIPSet)
        {
            bannedIPSet.clear();
            bannedIPSet.addAll(newSet);
        }
        LOGGER.trace("BOT setBannedIPSet called.  Updating Banned IP Set.");
    }

    private class BanListFilter implements InetAddressFilterIfc
    {

        /**
         * Indicates whether the provided address is on the ban list.
         * @param address A potentially banned IP address.
         * @return boolean indicates whether the provided address is banned.
         */
        public boolean matches(InetAddress address)
        {
            LOGGER.trace("Top of matches for BanListNetworkAccessRule");
            synchronized (bannedIPSet)
            {
                // With an empty ban list this loop never runs and no address matches.
                for (InetAddressFilterIfc filter : bannedIPSet)
                {
                    if (filter.matches(address))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
