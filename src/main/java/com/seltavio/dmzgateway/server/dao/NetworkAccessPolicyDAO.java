package com.seltavio.dmzgateway.server.dao;

import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.InetAddressFilterFactory;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.InetAddressFilterIfcComparator;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This DAO purpose is to translate the {@link NetworkAccessPolicy} object to and from primitive data structures for
 * persisting configuration.
 */
public final class NetworkAccessPolicyDAO
{
    // The logger.
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAccessPolicyDAO.class);

    // The configuration keys for NetworkAccessPolicy.
    private static final String CONFIG_ACTIVE_ACCESS_POLICY_TYPE_KEY = "DefaultAccessPolicy";
    /**
     * Each exceptions key is a parent node holding repeated Exception children, addressed by
     * index, e.g. GrantPolicyExceptions.Exception(0).
     */
    private static final String CONFIG_GRANT_POLICY_EXCEPTIONS_KEY   = "GrantPolicyExceptions";
    private static final String CONFIG_DENY_POLICY_EXCEPTIONS_KEY    = "DenyPolicyExceptions";
    private static final String CONFIG_EXCEPTION_KEY                 = "Exception";
    /**
     * On load these values are matched ignoring case and surrounding whitespace. On save they are
     * written in exactly this case.
     */
    private static final String CONFIG_GRANT_POLICY_VALUE            = "Grant";
    private static final String CONFIG_DENY_POLICY_VALUE             = "Deny";

    /**
     * Constructor private to disallow instances. This class is a static container only.
     */
    private NetworkAccessPolicyDAO()
    {
    }

    /**
     * Loads the configuration from the specified <code>pConfiguration</code> creating a new {@link NetworkAccessPolicy}
     * object.
     *
     * @param pConfiguration The configuration to load from.
     *
     * @return NetworkAccessPolicy The new NetworkAccessPolicy created from the given <code>pConfiguration</code>.
     *
     * @throws ConfigurationException Is thrown if an error occurs with the given <code>pConfiguration</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pConfiguration == null</code>.
     */
    public static NetworkAccessPolicy fromConfiguration(HierarchicalConfiguration pConfiguration) throws ConfigurationException
    {
        if (pConfiguration == null) {
            throw new IllegalArgumentException("pConfiguration == null");
        }

        // Preload defaults.
        NetworkAccessPolicy result = new NetworkAccessPolicy();

        // Load the active access policy.
        loadPolicyType(pConfiguration, result);

        // Load the grant and deny exceptions.
        loadExceptions(pConfiguration, result, CONFIG_GRANT_POLICY_EXCEPTIONS_KEY, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        // Both lists are loaded whatever the active policy type is, and each call adds only to the
        // list of its own type.
        loadExceptions(pConfiguration, result, CONFIG_DENY_POLICY_EXCEPTIONS_KEY, AccessPolicyTypeEnum.DENY_BY_DEFAULT);

        return result;
    }

    /**
     * Saves the given <code>pNetworkAccessPolicy</code> to <code>pConfiguration</code>.
     *
     * @param pConfiguration The configuration to save the given <code>pNetworkAccessPolicy</code> to.
     * @param pNetworkAccessPolicy The NetworkAccessPolicy to save to <code>pConfiguration</code>.
     *
     * @throws IllegalArgumentException Is thrown if <code>pConfiguration == null</code>.
     */
    public static void toConfiguration(HierarchicalConfiguration pConfiguration, NetworkAccessPolicy pNetworkAccessPolicy)
    {
        if (pConfiguration == null) {
            throw new IllegalArgumentException("pConfiguration == null");
        }

        // Save the active access policy.
        savePolicyType(pConfiguration, pNetworkAccessPolicy);

        // Save the policy exceptions.
        saveExceptions(pConfiguration, pNetworkAccessPolicy, CONFIG_GRANT_POLICY_EXCEPTIONS_KEY, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        // Both exception lists are saved regardless of the active type, so switching the default
        // keeps the other list's entries.
        saveExceptions(pConfiguration, pNetworkAccessPolicy, CONFIG_DENY_POLICY_EXCEPTIONS_KEY, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
    }

    /**
     * Loads the active policy type from <code>pConfiguration</code> to <code>pNetworkAccessPolicy</code>.
     *
     * @param pConfiguration The configuration to load the active policy type from.
     * @param pNetworkAccessPolicy The NetworkAccessPolicy to load the the active policy type into.
     *
     * @throws ConfigurationException Is thrown if an error occurs.
     */
    private static void loadPolicyType(HierarchicalConfiguration pConfiguration, 
                                       NetworkAccessPolicy pNetworkAccessPolicy) throws ConfigurationException
    {
        // Surrounding whitespace is ignored, and a value that is blank after trimming counts as
        // missing.
        String policyTypeAsString = pConfiguration.getString(CONFIG_ACTIVE_ACCESS_POLICY_TYPE_KEY, "").trim();

        if (policyTypeAsString.isEmpty())
        {
            throw new ConfigurationException("Missing value for key: " + CONFIG_ACTIVE_ACCESS_POLICY_TYPE_KEY);
        }

        // For example, "grant" and " DENY " are accepted. Any other text aborts the load.
        if (policyTypeAsString.equalsIgnoreCase(CONFIG_GRANT_POLICY_VALUE))
        {
            pNetworkAccessPolicy.setActiveAccessPolicyType(AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
        }
        else if (policyTypeAsString.equalsIgnoreCase(CONFIG_DENY_POLICY_VALUE))
        {
            pNetworkAccessPolicy.setActiveAccessPolicyType(AccessPolicyTypeEnum.DENY_BY_DEFAULT);
        }
        else
        {
            throw new ConfigurationException("Encountered invalid value \"" + policyTypeAsString + "\" for configuration " +
                                             "key \"" + CONFIG_ACTIVE_ACCESS_POLICY_TYPE_KEY + "\".");
        }
    }

    /**
     * Loads the exception definitions found in <code>pConfiguration</code> to <code>pNetworkAccessPolicy</code>.
     *
     * @param pConfiguration The configuration to load the exception definitions from.
     * @param pNetworkAccessPolicy The NetworkAccessPolicy to load the
     *                           exception definitions to.
     * @param pExceptionsKey The configuration key name of the type of exceptions to load.
     * @param pAccessPolicyType The policy type to be associated with the exceptions.
     *
     * @throws ConfigurationException Is thrown if an error occurs with the given <code>pConfiguration</code> or
     *                                                             any of its exception definitions.
     */
    private static void loadExceptions(HierarchicalConfiguration pConfiguration, 
                                       NetworkAccessPolicy pNetworkAccessPolicy, 
                                       String pExceptionsKey,
                                       AccessPolicyTypeEnum pAccessPolicyType) throws ConfigurationException
    {
        // getMaxIndex returns -1 when no Exception child exists, giving a length of 0. Three
        // entries give a max index of 2 and a length of 3.
        int length = pConfiguration.getMaxIndex(pExceptionsKey + '.' + CONFIG_EXCEPTION_KEY) + 1;

        LOGGER.info("Loading " + length + " exception(s) from configuration for policy type: " + 
                    getPolicyTypeOutputString(pAccessPolicyType));

        if (length > 0)
        {
            // The limit is checked against this type's count before anything is added, so an
            // oversized list adds no entries at all.
            if (length > pNetworkAccessPolicy.getExceptionLimit())
            {
                // There are more configured exceptions than the exception list can hold.
                throw new ConfigurationException("The " + length + " exceptions configured for " +
                                                 "policy type: " + getPolicyTypeOutputString(pAccessPolicyType) + " " +
                                                 "exceeds the limit of " + pNetworkAccessPolicy.getExceptionLimit());
            }

            // Process each exception found.
            StringBuffer path = new StringBuffer();
            for (int i = 0; i < length; i++)
            {
                // Build the property key.
                path.delete(0, path.length());
                // This builds the indexed key, e.g. "DenyPolicyExceptions.Exception(4)".
                path.append(pExceptionsKey);
                path.append('.');
                path.append(CONFIG_EXCEPTION_KEY);
                path.append('(');
                path.append(i);
                path.append(')');

                // Get the string value of the address filter.
                String exceptionDefinition = pConfiguration.getString(path.toString()).trim();
                // A blank entry aborts the whole load instead of being skipped.
                if (exceptionDefinition.isEmpty())
                {
                    throw new ConfigurationException("Missing value for exception definition for " +
                                                     "key: \"" + path.toString() + "\"");
                }

                // Create an address filter instance from the string value.
                InetAddressFilterIfc addressFilter = InetAddressFilterFactory.createFilter(exceptionDefinition);
                // A null result from the factory means the text could not be parsed as an address
                // filter.
                if (addressFilter == null)
                {
                    throw new ConfigurationException("Encountered invalid exception definition: \"" +
                                                     exceptionDefinition + "\"");
                }

                // Add the exception filter to the network access policy.
                if (pNetworkAccessPolicy.isDuplicateException(addressFilter, pAccessPolicyType))
                {
                    // Duplicates are checked only against entries already added for the same
                    // policy type, so the second of two equal entries is the one reported.
                    throw new ConfigurationException("Encountered duplicate exception definition: \"" +
                                                     exceptionDefinition + "\"");
                }

                pNetworkAccessPolicy.addException(addressFilter, pAccessPolicyType);
            }
        }
    }

    /**
     * Saves the active policy type from <code>pNetworkAccessPolicy</code> to <code>pConfiguration</code>.
     *
     * @param pConfiguration The configuration to save the active policy type
     *                         from <code>pNetworkAccessPolicy</code> to.
     * @param pNetworkAccessPolicy The NetworkAccessPolicy to save to <code>pConfiguration</code>.
     */
    private static void savePolicyType(HierarchicalConfiguration pConfiguration, 
                                       NetworkAccessPolicy pNetworkAccessPolicy)
    {
        // The value goes through getPolicyTypeOutputString so the saved text is one that
        // loadPolicyType accepts.
        pConfiguration.setProperty(CONFIG_ACTIVE_ACCESS_POLICY_TYPE_KEY,
                                   getPolicyTypeOutputString(pNetworkAccessPolicy.getActiveAccessPolicyType()));
    }

    /**
     * Saves the exception definitions from <code>pNetworkAccessPolicy</code> to <code>pConfiguration</code>.
     *
     * @param pConfiguration The configuration to save the exception definitions
     *                              from <code>pNetworkAccessPolicy</code> to.
     * @param pNetworkAccessPolicy The NetworkAccessPolicy to save to <code>pConfiguration</code>.
     * @param pExceptionsKey The configuration key name of the type of exceptions to save.
     * @param pAccessPolicyType The policy type associated with the exceptions.
     */
    private static void saveExceptions(HierarchicalConfiguration pConfiguration, 
                                       NetworkAccessPolicy pNetworkAccessPolicy,
                                       String pExceptionsKey,
                                       AccessPolicyTypeEnum pAccessPolicyType)
    {
        // Start fresh by clearing any previous configuration.
        pConfiguration.setProperty(pExceptionsKey, "");

        // Process each exception.
        Collection<InetAddressFilterIfc> exceptionList = pNetworkAccessPolicy.getExceptionList(pAccessPolicyType);
        // The copy is made while holding the collection's monitor. This keeps it consistent only
        // with code that changes the list under the same lock.
        synchronized (exceptionList)
        {
            // Sort the list before outputting.
            List<InetAddressFilterIfc> list = new ArrayList<>(exceptionList);
            // Sorting gives a stable saved order whatever the insertion order was, and the entries
            // are renumbered from 0 to size minus 1.
            Collections.sort(list, new InetAddressFilterIfcComparator());

            StringBuffer path = new StringBuffer();
            for (int i = 0; i < list.size(); i++)
            {
                // Build the configuration key path.
                path.delete(0, path.length());
                path.append(pExceptionsKey);
                path.append('.');
                path.append(CONFIG_EXCEPTION_KEY);
                path.append('(');
                path.append(i);
                path.append(')');

                // Get the string representation of the InetAddressFilterIfc and store it.
                InetAddressFilterIfc exception = list.get(i);
                // For the saved entry to load again, toString must produce text that
                // InetAddressFilterFactory.createFilter accepts.
                pConfiguration.setProperty(path.toString(), exception.toString());
            }
        }
    }

    /**
     * Gets the given <code>pNetworkAccessPolicyType</code> in string format.
     *
     * @param pNetworkAccessPolicyType The policy type to get in string format.
     *
     * @return String The configuration value for the given policy type.
     */
    private static String getPolicyTypeOutputString(AccessPolicyTypeEnum pNetworkAccessPolicyType)
    {
        // Every value other than GRANT_BY_DEFAULT is written as "Deny".
        if (pNetworkAccessPolicyType.equals(AccessPolicyTypeEnum.GRANT_BY_DEFAULT))
        {
            return CONFIG_GRANT_POLICY_VALUE;
        }

        return CONFIG_DENY_POLICY_VALUE;
    }

}
