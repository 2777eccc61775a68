/*
 * Pairs an address filter with a required action. allowAccess returns that action when the filter
 * matches the address and null otherwise, so a caller can tell a rule that does not apply from one
 * that grants or denies. The one-argument constructor leaves the filter unset. In that case
 * setFilter must be called before allowAccess, because allowAccess calls the filter directly.
 */
package com.seltavio.common.net;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rule pairing an address filter with the action to take when the filter matches.
 */
public class NetworkAccessPolicyRule
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAccessPolicyRule.class);

    /* The Filter this Exception is mapped to */
    private InetAddressFilterIfc filter;

    /* The Action this Exception should elicit when the filter applies*/
    private final AccessPolicyTypeEnum resultAction;

    public NetworkAccessPolicyRule(final AccessPolicyTypeEnum resultAction)
    {
        // Passes a null filter, which the main constructor skips storing.
        this(null, resultAction);
    }

    public NetworkAccessPolicyRule(final InetAddressFilterIfc filter, final AccessPolicyTypeEnum resultAction)
    {
        if (filter != null)
        {
            setFilter(filter);
        }

        // The action is required even when no filter is given. A null action is logged at error
        // level and then rejected with an exception.
        if (resultAction == null)
        {
            LOGGER.error("NetworkAccessPolicyEntry does not support a null resultAction");
            throw new IllegalArgumentException("NetworkAccessPolicyEntry does not support a null resultAction");
        }

        this.resultAction = resultAction;
    }

    public AccessPolicyTypeEnum getResultAction()
    {
        return resultAction;
    }

    public InetAddressFilterIfc getInetAddressFilter()
    {
        return filter;
    }

    protected void setFilter(InetAddressFilterIfc filter)
    {
        this.filter = filter;
    }

    public AccessPolicyTypeEnum allowAccess(InetAddress inetAddress)
    {		
    	LOGGER.trace("allowAccess called on filter: "+filter+" for Address:"+inetAddress);
        // Stays null when the filter does not match, which is different from either action.
        AccessPolicyTypeEnum result = null;
        if (filter.matches(inetAddress))
        {
            result = resultAction;
        }
        LOGGER.trace("allowAccess called on filter: "+filter+" for Address:"+inetAddress+" Result: "+result);
        return result;
    }
}
