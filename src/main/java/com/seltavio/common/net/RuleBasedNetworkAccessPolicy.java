package com.seltavio.common.net;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specifies how to handle addresses. Consists of an extensible collection
 * of {@link com.seltavio.common.net.NetworkAccessPolicyRule}s and an
 * {@link AccessPolicyTypeEnum} that sets the default. When an
 * {@link java.net.InetAddress} doesn't match an element in the rule-based
 * policy, the default access type decides.
 * @see AccessPolicyTypeEnum
 *
 */
public class RuleBasedNetworkAccessPolicy extends AbstractNetworkAccessPolicy
{

	/**
	 * Evaluation is synchronized on this instance, so the rule list is never read while it is
	 * being replaced.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleBasedNetworkAccessPolicy.class);

	/** Access rules */
	private final List<NetworkAccessPolicyRule> networkAccessPolicyRules = new ArrayList<NetworkAccessPolicyRule>();

	/**
	 * Constructor.
	 */
	public RuleBasedNetworkAccessPolicy()
	{
		LOGGER.trace("RuleBasedNetworkAccessPolicy constructor");
	}

	/**
	 * Return whether the given {@link java.net.InetAddress} should be allowed to
	 * access the application.
	 * @param inetAddress The {@link java.net.InetAddress} to be considered
	 * @return whether the given {@link java.net.InetAddress} should be allowed to
	 * access the application
	 */
	@Override
	public boolean allowAccess(final InetAddress inetAddress)
	{
		LOGGER.trace("Top of allowAccess " + "w/IP" + inetAddress);

		AccessPolicyTypeEnum apte = null;

		synchronized (this)
		{
			// Rules are tried in list order and the first one that returns non-null wins, so
			// reordering the list can change the outcome.
			for (NetworkAccessPolicyRule rule : networkAccessPolicyRules)
			{
				// A rule returns a non-null result if it matches the address
				apte = rule.allowAccess(inetAddress);

				// Stop considering rules once we can make a firm determination
				if (apte != null)
				{
					break;
				}
			} // loop over rules

		} // End synchronized

		// If unsuccessful so far, assume default ...
		if (apte == null)
		{
			// An empty list or no matching rule leaves the active default to decide.
			apte = getActiveAccessPolicyType();
		}

		LOGGER.trace("Bottom of allowAccess w/IP" + inetAddress + ", result = " + apte);

		// Access is allowed only for GRANT_BY_DEFAULT; any other type, matched or default, denies.
		return AccessPolicyTypeEnum.GRANT_BY_DEFAULT.equals(apte);
	}

	/**
	 * Passes the given set to the first {@link BanListNetworkAccessPolicyRule}
	 * in the rules; logs an error if there is none.
	 *
	 * @param bannedIPSet The banned address filters to set
	 */
	public void setBannedIPSet(final Set<InetAddressFilterIfc> bannedIPSet)
	{
		synchronized (this)
		{
			// Only the first ban list rule is updated
			for (NetworkAccessPolicyRule rule : networkAccessPolicyRules)
			{
				if (rule instanceof BanListNetworkAccessPolicyRule)
				{
					((BanListNetworkAccessPolicyRule)rule).setBannedIPSet(bannedIPSet);
					// Returning here skips the error below; the lock is released on return.
					return;
				}
			}
		}

		LOGGER.error("setBannedIPSet called on RuleBasedNetworkAccessPolicy that did not contain " +
				"a BanListNetworkAccessPolicyRule.");

	}

	/**
	 * Sets the {@link #networkAccessPolicyRules} from the specified list of rules
	 * @param networkAccessPolicyRules The rules to set
	 */
	public void setNetworkAccessPolicyRules(final List<NetworkAccessPolicyRule> networkAccessPolicyRules)
	{
		synchronized (this)
		{
			// Clearing and refilling under one lock means allowAccess sees either the old rules or
			// the new ones, never a mix. The argument must not be null; it is dereferenced after
			// the old rules are cleared.
			this.networkAccessPolicyRules.clear();

			if (networkAccessPolicyRules.size() <= exceptionLimit)
			{
				this.networkAccessPolicyRules.addAll(networkAccessPolicyRules);
			}
			else
			{
				LOGGER.error("networkAccessPolicyRules list exceeds the maximum size. " +
						"Only adding first: " + exceptionLimit + " of " + networkAccessPolicyRules.size());
				// Only the leading exceptionLimit rules are kept, and because the first match
				// wins, the dropped rules can never decide.
				this.networkAccessPolicyRules.addAll(networkAccessPolicyRules.subList(0, exceptionLimit));
			}
		}
	}

	/**
	 * Gets the {@link #networkAccessPolicyRules}
	 * @return The rules
	 */
	public List<NetworkAccessPolicyRule> getNetworkAccessPolicyRules()
	{
		synchronized (this)
		{
			return new ArrayList<NetworkAccessPolicyRule>(networkAccessPolicyRules);
		}
	}

}
