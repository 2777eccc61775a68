/*
 * Converts a rule-based network access policy to and from an MX composite field whose filters are
 * stored as IPv4 unsigned integers. readState builds a fresh policy and reads its default access
 * value. It then passes the rest of the stream to loadAccessPolicy, which fills ruleList and
 * installs it on the policy. writeState writes the active access type and leaves the rows to
 * saveAccessPolicy. Each row holds three filter integers, an access value and an autoban flag, in
 * that order on both sides.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.mx.AbstractCompositeField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;
import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.BanListNetworkAccessPolicyRule;
import com.seltavio.common.net.Inet4AddressFilter;
import com.seltavio.common.net.Inet4AddressFilterTranslator;
import com.seltavio.common.net.NetworkAccessPolicyRule;
import com.seltavio.common.net.RuleBasedNetworkAccessPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that represents the MX field of an array of Rows containing firewall rules.
 * These classes make up the specific IP Access controls.
 * This is the original configuration class, which stores each filter as IPv4 unsigned integers.
 */
public class IPAccessManualConfiguration extends AbstractCompositeField implements IPAccessManualConfigurationIfc {

    private static final Logger LOGGER = LoggerFactory.getLogger(IPAccessManualConfiguration.class);

    /**
     * Shared by every load: each loadAccessPolicy call clears and refills this same list object,
     * then passes it to the policy's setter.
     */
    private final List<NetworkAccessPolicyRule> ruleList = new ArrayList<NetworkAccessPolicyRule>();
    /**
     * Null after the long-only constructor until readState runs; readState always creates a new
     * policy, replacing any policy given to the other constructor.
     */
    private RuleBasedNetworkAccessPolicy networkAccessPolicy;

    /**
     * Leaves the policy unset, for instances that will be filled by readState before use.
     */
    public IPAccessManualConfiguration(long fieldId) {
        super(fieldId);
    }

    /**
     * Supplies the policy up front, so the field can be written without reading first.
     */
    public IPAccessManualConfiguration(FieldId fieldId,
                                       RuleBasedNetworkAccessPolicy networkAccessPolicy) {
        this(fieldId.asLong());
        this.networkAccessPolicy = networkAccessPolicy;
    }

    @Override
    public RuleBasedNetworkAccessPolicy accessPolicy() {
        return networkAccessPolicy;
    }

    @Override
    protected void readState(MxInputStream mxIn) throws IOException {
        LOGGER.trace("Top of IPAccessManualConfiguration readState()");
        networkAccessPolicy = new RuleBasedNetworkAccessPolicy();
        // The default access value comes first in the stream and must be read before the rows; the
        // unsigned value is narrowed to int for fromInt.
        final AccessPolicyTypeEnum defaultAccess =
            AccessPolicyTypeEnum.fromInt((int)mxIn.readUnsignedInt());
        networkAccessPolicy.setDefaultAccessPolicy(defaultAccess);
        LOGGER.debug("Default policy behavior: " + networkAccessPolicy.getActiveAccessPolicyType());
        loadAccessPolicy(mxIn);
        LOGGER.trace("Bottom of IPAccessManualConfiguration readState()");
    }

    @Override
    protected void writeState(MxOutputStream mxOut) throws IOException {
        // Requires a policy, either read in or passed to the constructor; its current rules are
        // written.
        mxOut.writeUnsignedInteger(networkAccessPolicy.getActiveAccessPolicyType().getValue());
        // Rows follow the access value, mirroring the order in which readState reads them.
        saveAccessPolicy(mxOut);
    }

    /**
     * Reads a row count and then that many rows, replacing any rules from an earlier load.
     */
    protected void loadAccessPolicy(MxInputStream mxIn) throws IOException {
        LOGGER.trace("Top of IPAccessManualConfiguration::loadAccessPolicy()");
        {
            // Guards against calls made before readState or a constructor has set a policy.
            if (networkAccessPolicy == null) {
                final String errorMsg =
                    "Illegal State - IPAccessManual::loadAccessPolicy should only be called after the networkAccessPolicy variable has been assigned";
                LOGGER.error(errorMsg);
                throw new IllegalStateException(errorMsg);

            }

            // Clearing first stops rows from an earlier read piling up in the shared list.
            ruleList.clear();

            long totalRules = mxIn.readUnsignedInt();
            LOGGER.trace("Loading RuleBasedNetworkAccessPolicy with " + totalRules + " rules.");
            // The post-decrement tests the old value, so a count of 2 runs the body twice and a
            // count of 0 skips it.
            for (; totalRules-- > 0; ) {

                // Each filter is stored as three unsigned integers
                final Inet4AddressFilter filter =
                    Inet4AddressFilterTranslator.fromLongs(mxIn.readUnsignedInt(),
                                                           mxIn.readUnsignedInt(),
                                                           mxIn.readUnsignedInt());
                // The access and autoban values are read for every row, even ban list rows that
                // ignore the filter and access, so the next row starts at the right place in the
                // stream.
                final AccessPolicyTypeEnum access =
                    AccessPolicyTypeEnum.fromInt((int)mxIn.readUnsignedInt());
                final int autoban = (int)mxIn.readUnsignedInt();
                // Only the exact value 1 marks a ban list rule; any other flag value yields an
                // ordinary filter rule.
                if (autoban == 1) {
                    ruleList.add(new BanListNetworkAccessPolicyRule());
                } else {
                    ruleList.add(new NetworkAccessPolicyRule(filter, access));
                }
                LOGGER.debug("loaded row w/Filter: " + filter + " access: " + access + " Autoban: " + autoban);

            }
            // Rules are installed only after all rows are read, so an IOException midway leaves
            // the policy without this load's rules.
            networkAccessPolicy.setNetworkAccessPolicyRules(ruleList);
        }
        LOGGER.trace("Bottom of IPAccessManualConfiguration::loadAccessPolicy()");
    }

    /**
     * Writes the rule count, then for each rule three filter integers, the result action value and
     * the autoban flag: the layout loadAccessPolicy reads back.
     */
    protected void saveAccessPolicy(MxOutputStream mxOut) throws IOException {
        {
            if (networkAccessPolicy == null) {
                final String errorMsg =
                    "Illegal State - IPAccessManual::saveAccessPolicy should only be called after the networkAccessPolicy variable has been assigned";
                LOGGER.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            }

            final List<NetworkAccessPolicyRule> rules = networkAccessPolicy.getNetworkAccessPolicyRules();
            // The count comes from the list size, so a later read loops over exactly these rows.
            mxOut.writeUnsignedInteger(rules.size());
            for (final NetworkAccessPolicyRule rule : rules) {
                int autoban = 0;
                // Ban list rules are recognised by type; every other rule gets flag 0.
                if (rule instanceof BanListNetworkAccessPolicyRule) {
                    autoban = 1;
                }

                // Ban list rules are written with a match-all filter
                Inet4AddressFilter inetFilter = null;

                if (autoban != 0) {
                    inetFilter = Inet4AddressFilter.createFilter("*.*.*.*");
                } else {
                    // A rule whose filter is not an Inet4AddressFilter throws ClassCastException
                    // here.
                    inetFilter = (Inet4AddressFilter)rule.getInetAddressFilter();
                }

                // loadAccessPolicy reads back exactly three integers per filter, so this array
                // must hold three for the rows to stay aligned.
                final long[] filterData = Inet4AddressFilterTranslator.toLongs(inetFilter);
                for (int i = 0; i < filterData.length; i++) {
                    mxOut.writeUnsignedInteger(filterData[i]);
                }
                mxOut.writeUnsignedInteger(rule.getResultAction().getValue());
                // Writes 1 or 0, matching the == 1 test in loadAccessPolicy.
                mxOut.writeUnsignedInteger((autoban != 0) ? 1L : 0L);
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IPAccessManualConfiguration)) {
            return false;
        }

        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }
}
