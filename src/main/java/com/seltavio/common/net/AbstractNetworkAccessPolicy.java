/*
 * Holds the state shared by network access policies: a default access policy type and an exception
 * limit, each read and written under the instance lock. At construction the limit is resolved from
 * a system property, which can only raise it above DEFAULT_EXCEPTION_LIMIT. After that,
 * setExceptionLimit changes the current limit, while defaultExceptionLimit keeps the resolved
 * baseline.
 */
package com.seltavio.common.net;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common code for all network access policies.
 */
public abstract class AbstractNetworkAccessPolicy implements NetworkAccessPolicyIfc
{
    static final Logger LOGGER = LoggerFactory.getLogger(AbstractNetworkAccessPolicy.class);

    public static final AccessPolicyTypeEnum DEFAULT_ACCESS_POLICY_TYPE = AccessPolicyTypeEnum.GRANT_BY_DEFAULT;

    /**
     * defaultExceptionLimit is the baseline resolved from the system property; exceptionLimit is
     * the current limit, reset to that baseline whenever initializeExceptionLimit runs.
     */
    protected int defaultExceptionLimit = DEFAULT_EXCEPTION_LIMIT;
    protected int exceptionLimit = DEFAULT_EXCEPTION_LIMIT;

    /** The default access policy type for this policy. */
    private AccessPolicyTypeEnum defaultAccessPolicy = DEFAULT_ACCESS_POLICY_TYPE;

    public AbstractNetworkAccessPolicy()
    {
        super();
        initializeExceptionLimit();
    }

    /**
     * Get the configured limit for the number of exceptions to this access policy.
     * @return int - the maximum number of exceptions to this policy
     */
    public int getExceptionLimit()
    {
        synchronized (this)
        {
            return exceptionLimit;
        }
    }

    public int getDefaultExceptionLimit()
    {
        synchronized(this)
        {
            return defaultExceptionLimit;
        }
    }

    /**
     * There is no range check here, unlike the property path; the value holds until
     * initializeExceptionLimit runs again.
     */
    public void setExceptionLimit(int newExceptionLimit)
    {
        synchronized(this)
        {
            exceptionLimit = newExceptionLimit;
        }
    }

    /**
     * Returns the configured default policy type, which is GRANT_BY_DEFAULT unless
     * setDefaultAccessPolicy changed it.
     */
    public AccessPolicyTypeEnum getActiveAccessPolicyType()
    {
        synchronized(this)
        {
            return defaultAccessPolicy;
        }
    }

    protected void initializeExceptionLimit()
    {
        synchronized(this)
        {
            // Resetting first means a missing, too small or unparsable property leaves the default
            // in place.
            defaultExceptionLimit = DEFAULT_EXCEPTION_LIMIT;
            String limitString = System.getProperty(EXCEPTION_LIMIT_KEY);

            if (null != limitString)
            {
                try
                {
                    int limitInt = Integer.parseInt(limitString);
                    // A value one below the default is rejected with a warning; a value equal to
                    // or above the default is accepted.
                    if (limitInt < defaultExceptionLimit)
                    {
                        LOGGER.warn("Invalid exception limit of \"" + limitString +
                            "\" defined in system property \"" + EXCEPTION_LIMIT_KEY +
                            "\" - Value cannot be smaller than the default value of: " + defaultExceptionLimit);
                    }
                    else
                    {
                        defaultExceptionLimit = limitInt;
                        LOGGER.info("Number of network access policy exceptions is limited to: " + defaultExceptionLimit);
                    }
                }
                catch (NumberFormatException e)
                {
                    LOGGER.error("Failed to parse system property \"" +
                        EXCEPTION_LIMIT_KEY +
                        "\" value of \"" + limitString + "\"", e);
                }
            }

            // Runs on every path, so the current limit always ends up equal to the resolved
            // baseline and any earlier setExceptionLimit value is discarded.
            exceptionLimit = defaultExceptionLimit;
        }
    }

    public void setDefaultAccessPolicy(AccessPolicyTypeEnum defaultAccessPolicy)
    {
        synchronized (this)
        {
            this.defaultAccessPolicy = defaultAccessPolicy;
        }
    }
}
