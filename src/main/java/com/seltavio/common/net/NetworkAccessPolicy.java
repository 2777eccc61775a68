package com.seltavio.common.net;

import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of <code>NetworkAccessPolicyIfc</code>.
 * <p>
 * A Network Access Policy is a rule about allowing or denying a connection to this machine over the network.<br>
 * A Network Access policy can have one of two instances of <code>AccessPolicyTypeEnum</code>:
 * <ul>
 * <li>GRANT_BY_DEFAULT which grants network access to any components <b>NOT matched by an exception</b> in the list.  (Deny if in the exception Set)<br>  
 * <li>DENY_BY_DEFAULT which denies network access to any components <b>NOT matched by an exception</b> in the list.  (Grant if in the exception Set)<br>
 * </ul> 
 * A Network Access Policy keeps an exception list per policy type and an exception limit for the size of the exception list
 */
public class NetworkAccessPolicy extends AbstractNetworkAccessPolicy
{

    static final Logger LOGGER = LoggerFactory.getLogger(NetworkAccessPolicy.class);

    /**
     * The List of Exceptions for the Grant by Default Network Access Policy Type
     */
    private final Collection<InetAddressFilterIfc> grantPolicyExceptions = new LinkedHashSet<InetAddressFilterIfc>();

    /**
     * The List of Exceptions for the Deny by Default Network Access Policy Type
     */
    private final Collection<InetAddressFilterIfc> denyPolicyExceptions = new LinkedHashSet<InetAddressFilterIfc>();

    public NetworkAccessPolicy()
    {
    }

    public NetworkAccessPolicy(NetworkAccessPolicy source)
    {
        // copy default access policy type
        setDefaultAccessPolicy(source.getActiveAccessPolicyType());
        // copy exception limits
        this.defaultExceptionLimit = source.getDefaultExceptionLimit();
        this.exceptionLimit = source.getExceptionLimit();
        // copy grantPolicyExceptions
        for (InetAddressFilterIfc exception : source.grantPolicyExceptions)
        {
            // New sets, so later adds or removes on either policy don't affect the other. The
            // filter objects themselves are shared.
            this.grantPolicyExceptions.add(exception);
        }
        // copy denyPolicyExceptions
        for (InetAddressFilterIfc exception : source.denyPolicyExceptions)
        {
            this.denyPolicyExceptions.add(exception);
        }
    }

    /**
     * Provide access to the exception list
     * <p>
     * The list is returned by reference, so operations like add, remove and clear
     * act on the list held by this policy.
     */
    public Collection<InetAddressFilterIfc> getExceptionList(AccessPolicyTypeEnum accessPolicy)
    {
        synchronized (this)
        {
            // Any value other than GRANT_BY_DEFAULT, null included, selects the deny list.
            if (accessPolicy == AccessPolicyTypeEnum.GRANT_BY_DEFAULT)
            {
                // Returns the live set. The lock is released on return, so the caller's iteration
                // or changes are outside it unless the caller holds synchronized(this).
                return grantPolicyExceptions;
            }
            else
            {
                return denyPolicyExceptions;
            }
        }
    }

    /**
     * Provide a quick way to access the exception list that belongs to the current active access policy.
     *
     * @return the active exception list
     */
    public Collection<InetAddressFilterIfc> getActiveExceptionList()
    {
        synchronized (this)
        {
            // The monitor is reentrant, so the nested lock inside getExceptionList does not block.
            return getExceptionList(getActiveAccessPolicyType());
        }
    }

    /**
     * Set access policy type atomically
     */
    public void setActiveAccessPolicyType(AccessPolicyTypeEnum accessPolicy)
    {
        synchronized (this)
        {
            setDefaultAccessPolicy(accessPolicy);
        }
    }

    /**
     * Load Default Values of values set post initial construction
     */
    public void loadDefaults()
    {
        synchronized (this)
        {
            // restore the default exception limit
            this.exceptionLimit = this.defaultExceptionLimit;
            // The type, the limit and both lists are reset under one lock. A reader that locks
            // sees either all old state or all defaults.
            setDefaultAccessPolicy(DEFAULT_ACCESS_POLICY_TYPE);
            // clear exception lists
            grantPolicyExceptions.clear();
            denyPolicyExceptions.clear();
        }
    }

    /**
     * @see NetworkAccessPolicyIfc#allowAccess(java.net.InetAddress)
     */
    @Override
    public boolean allowAccess(InetAddress inetAddress)
    {
        boolean result;
        synchronized (this)
        {
            // GRANT_BY_DEFAULT allows unless some filter matches. DENY_BY_DEFAULT allows only if
            // some filter matches.
            boolean match = false;

            Collection<InetAddressFilterIfc> filterSet = getActiveExceptionList();

            // An empty set gives the same result as a non-empty set with no match. The split only
            // changes the log message.
            if (!filterSet.isEmpty())
            {
                // LinkedHashSet iterates in insertion order and the loop stops at the first match.
                // Order only affects which filter is logged, not the result.
                for (InetAddressFilterIfc filter : filterSet)
                {
                    if (filter.matches(inetAddress))
                    {

                        if (LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug("Filter: " + filter.toString() + " matches address: " + inetAddress);
                        }
                        match = true;
                        break;
                    }
                }
                // a matching exception reverses the default access rule
                if (getActiveAccessPolicyType() == AccessPolicyTypeEnum.GRANT_BY_DEFAULT)
                {
                    result = !match;
                }
                else
                {
                    result = match;
                }
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Matched: " + match + " and active access policy is: " + getActiveAccessPolicyType().toString() + ". Allow access: " + result);
                }
            }
            else
            {
                // THE ACCESS POLICY TYPE IS EXACTLY THE ACCESS RULE SINCE THERE ARE NO EXCEPTIONS TO THE RULE
                result = getActiveAccessPolicyType() == AccessPolicyTypeEnum.GRANT_BY_DEFAULT;
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("No exceptions defined and active access policy is: " + getActiveAccessPolicyType().toString() + ". Allow access: " + result);
                }
            }
        }

        return result;
    }

    /**
     * Add an entry String parsed to create an InetAddressFilterIfc to the exception list for the currently selected access policy.
     *
     * @param filterString the filter as a text string to be parsed to an InetAddressFilterIfc and added to the active exception list.
     */
    public boolean addActiveException(String filterString)
    {
        return addException(filterString, getActiveAccessPolicyType());
    }

    /**
     * Add an entry InetAddressFilterIfc to the exception list for the currently selected access policy.
     *
     * @param filter the filter to be added to the active exception list.
     */
    public boolean addActiveException(InetAddressFilterIfc filter)
    {
        return addException(filter, getActiveAccessPolicyType());
    }

    /**
     * Add an entry String parsed to create an InetAddressFilterIfc to the exception list for the access policy passed in as a parameter.
     *
     * @param filterString the filter as a text string to be parsed to an InetAddressFilterIfc and added to the specified exception list.
     * @param accessPolicyType explicitly identifies which exception list to add the filter to.
     *
     * @return true if addition was successful
     */
    public boolean addException(String filterString, AccessPolicyTypeEnum accessPolicyType)
    {
        // Parsed outside the lock. Unparsable text returns false and leaves the list untouched.
        InetAddressFilterIfc filter = InetAddressFilterFactory.createFilter(filterString);

        if (filter == null)
        {
            return false;
        }
        else
        {
            return addException(filter, accessPolicyType);
        }
    }

    /**
     * Add an entry InetAddressFilterIfc to the exception list for the access policy passed in as a parameter.
     *
     * @param filter the filter to be added to the specified exception list.
     * @param accessPolicy explicitly identifies which exception list to add the filter to.
     *
     * @return true if addition was successful, false otherwise (null, duplicate or reached limit)
     */
    public boolean addException(InetAddressFilterIfc filter, AccessPolicyTypeEnum accessPolicy)
    {
        synchronized (this)
        {
            if (filter == null)
            {
                return false;
            }

            Collection<InetAddressFilterIfc> exceptionSet = getExceptionList(accessPolicy);

            if (exceptionSet.contains(filter))
            {
                return false;
            }
            else if (exceptionSet.size() >= exceptionLimit)
            {
                // Uses >=, so with a limit of 1000 the list holds at most 1000 entries and the
                // 1001st add is refused. A limit of 0 refuses every add.
                return false;
            }

            return exceptionSet.add(filter);
        }
    }

    /**
     * Remove an entry String representing an InetAddressFilterIfc from the exception list for the <b>active</b> access policy.
     *
     * @param filterString the filter as a text string to be parsed to an InetAddressFilterIfc and removed from the active exception list.
     *
     * @return true if removal was successful
     */
    public boolean removeActiveException(String filterString)
    {
        return removeException(filterString, getActiveAccessPolicyType());
    }

    /**
     * Remove an entry InetAddressFilterIfc from the exception list for the <b>active</b> access policy.
     *
     * @param filter the filter to be removed from the active exception list.
     *
     * @return true if removal was successful
     */
    public boolean removeActiveException(InetAddressFilterIfc filter)
    {
        return removeException(filter, getActiveAccessPolicyType());
    }

    /**
     * Remove an entry String representing an InetAddressFilterIfc from the exception list for the specified access policy.
     * <p>
     * Note that comparison is done via the filter's equals method, so a filter is removed if it covers
     * the same range of addresses, even if it was created from a different string.
     *
     * @param filterString the filter as a text string to be parsed to an InetAddressFilterIfc and removed from the specified exception list.
     * @param accessPolicyType explicitly identifies which exception list to remove the filter from.
     *
     * @return true if removal was successful, false otherwise
     */
    public boolean removeException(String filterString, AccessPolicyTypeEnum accessPolicyType)
    {
        InetAddressFilterIfc filter = InetAddressFilterFactory.createFilter(filterString);

        if (filter == null)
        {
            // Null or unparsable text removes nothing.
            return false;
        }
        else
        {
            return removeException(filter, accessPolicyType);
        }
    }

    /**
     * Remove an entry InetAddressFilterIfc from the exception list for the access policy passed in as a parameter.
     *
     * @param filter the filter to be removed from the specified exception list.
     * @param accessPolicyType explicitly identifies which exception list to remove the filter from.
     *
     * @return true if removal was successful, false otherwise
     */
    public boolean removeException(InetAddressFilterIfc filter, AccessPolicyTypeEnum accessPolicyType)
    {
        synchronized (this)
        {
            Collection<InetAddressFilterIfc> exceptionSet = getExceptionList(accessPolicyType);
            // Returns false for null or for a filter whose range is not in the set.
            return exceptionSet.remove(filter);
        }
    }

    /**
     * Remove all entries from the exception list corresponding to the <b>active</b> access policy.
     */
    public void removeAllActiveExceptions()
    {
        removeAllExceptions(getActiveAccessPolicyType());
    }

    /**
     * Remove all entries from the exception list corresponding to the access policy passed in as a parameter.
     *
     * @param accessPolicyType explicitly identifies which exception list to remove all filters from.
     */
    public void removeAllExceptions(AccessPolicyTypeEnum accessPolicyType)
    {
        synchronized (this)
        {
            getExceptionList(accessPolicyType).clear();
        }
    }

    /**
     * Convenience method to find out if an entry for an InetAddressFilterIfc for a given String representation of a filter <br>
     * already exists in the exception list for the <b>active</b> access policy<br>
     * Note that comparison is done via the filter's equals method, so filters covering the same range
     * of addresses are duplicates even if created from different strings.
     *
     * @param filterString the filter as a text string to be parsed to an InetAddressFilterIfc and compared to the exception list
     *
     * @return true if the parsed InetAddressFilterIfc is already in the currently active exception list. False otherwise.
     */
    public boolean isDuplicateActiveException(String filterString)
    {
        return isDuplicateException(filterString, getActiveAccessPolicyType());
    }

    /**
     * Convenience method to find out if a given InetAddressFilterIfc already exists in the exception list for the <b>active</b> access policy
     *
     * @param filter the filter to check
     *
     * @return true if the InetAddressFilterIfc is already in the currently active exception list
     */
    public boolean isDuplicateActiveException(InetAddressFilterIfc filter)
    {
        return isDuplicateException(filter, getActiveAccessPolicyType());
    }

    /**
     * Convenience method to find out if an entry for an InetAddressFilterIfc for a given String representation of a filter <br>
     * already exists in the exception list for the specified access policy<br>
     * Note that comparison is done via the filter's equals method, so filters covering the same range
     * of addresses are duplicates even if created from different strings.
     *
     * @param filterString the filter as a text string to be parsed to an InetAddressFilterIfc and compared to the exception list
     * @param accessPolicyType explicitly identifies which exception list to check.
     *
     * @return true if the parsed InetAddressFilterIfc is already in the specified exception list. False otherwise.
     */
    public boolean isDuplicateException(String filterString, AccessPolicyTypeEnum accessPolicyType)
    {
        InetAddressFilterIfc filter = InetAddressFilterFactory.createFilter(filterString);

        if (filter == null)
        {
            // Unparsable text reports false, the same as 'not present'.
            return false;
        }
        else
        {
            return isDuplicateException(filter, accessPolicyType);
        }
    }

    /**
     * Convenience method to find out if a given InetAddressFilterIfc already exists in the exception list for a specified access policy
     *
     * @param filter the filter to check
     * @param accessPolicyType explicitly identifies which exception list to check.
     *
     * @return true if the InetAddressFilterIfc is already in the specified exception list
     */
    public boolean isDuplicateException(InetAddressFilterIfc filter, AccessPolicyTypeEnum accessPolicyType)
    {
        synchronized (this)
        {
            Collection<InetAddressFilterIfc> exceptionSet = getExceptionList(accessPolicyType);
            return exceptionSet.contains(filter);
        }
    }

    /**
     * @return true if the active exception list has reached its limit
     */
    public boolean hasActiveExceptionLimitBeenReached()
    {
        return hasExceptionLimitBeenReached(getActiveAccessPolicyType());
    }

    /**
     * @param accessPolicy the policy corresponding to the exception list
     *
     * @return true if the specified exception list has reached its limit
     */
    public boolean hasExceptionLimitBeenReached(AccessPolicyTypeEnum accessPolicy)
    {
        // Uses equality, so this is true only when the size equals the limit exactly. addException
        // refuses at size >= limit.
        return getExceptionList(accessPolicy).size() == getExceptionLimit();
    }

    /**
     * Two NetworkAccessPolicies are equal if they have the same active access policy type
     * and the same exception lists.
     */
    @Override
    public boolean equals(Object obj)
    {
        // self check
        if (this == obj)
        {
            return true;
        }

        // check class of reference object
        if (!(obj instanceof NetworkAccessPolicy))
        {
            // Subclasses pass this check. The exception limits are not compared, and because the
            // lists are compared as sets, insertion order does not matter.
            return false;
        }

        // cast
        NetworkAccessPolicy nap = (NetworkAccessPolicy) obj;

        // check all fields until one is not equal in a conjunctive sense
        return new EqualsBuilder()
                .append(getActiveAccessPolicyType(), nap.getActiveAccessPolicyType())
                .append(grantPolicyExceptions, nap.grantPolicyExceptions)
                .append(denyPolicyExceptions, nap.denyPolicyExceptions)
                .isEquals();
    }

    /**
     * Hashcode is computed based on all fields that impact equality.
     */
    @Override
    public int hashCode()
    {
        // all data that impacts equality should be hashed
        return new HashCodeBuilder()
                .append(getActiveAccessPolicyType())
                .append(grantPolicyExceptions)
                .append(denyPolicyExceptions)
                .toHashCode();
    }
}
