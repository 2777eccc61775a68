/*
 * Holds a site's listen ports and network access policy and moves them through an Mx stream as a
 * composite field. readState and writeState use one field order: active policy type,
 * deny-by-default exceptions, grant-by-default exceptions, a host address slot, then a port count
 * followed by the ports. Exception lists pass through the shared NetworkAccessPolicy via
 * loadAccessPolicyExceptions and saveAccessPolicyExceptions, while ports live in a list reached
 * only through getPortList.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.mx.AbstractCompositeField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;
import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.Inet4AddressFilter;
import com.seltavio.common.net.Inet4AddressFilterTranslator;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteConfiguration extends AbstractCompositeField {

    private static final Logger LOGGER = LoggerFactory.getLogger(SiteConfiguration.class);

    /**
     * Created on first use by getPortList, so read it only through that method.
     */
    private List<Integer> portList;

    private NetworkAccessPolicy networkAccessPolicy;

    public SiteConfiguration(long nFieldId) {
        super(nFieldId);
        networkAccessPolicy = new NetworkAccessPolicy();
    }

    /**
     * Ports are copied into this object's own list, while the policy object is kept as passed.
     */
    public SiteConfiguration(FieldId fieldId, Collection<Integer> portList, NetworkAccessPolicy networkAccessPolicy) {
        super(fieldId.asLong());
        getPortList().addAll(portList);
        this.networkAccessPolicy = networkAccessPolicy;
    }

    /**
     * Returns a fresh set, so repeated ports collapse to one and changes to the result do not
     * reach the stored list.
     */
    public Set<Integer> listenPorts() {
        return new HashSet<Integer>(getPortList());
    }

    public NetworkAccessPolicy accessPolicy() {
        return networkAccessPolicy;
    }

    @Override
    protected void readState(MxInputStream mxInputStream) throws IOException {
        // A new policy replaces the current one, so exceptions held before the read are dropped.
        networkAccessPolicy = new NetworkAccessPolicy();
        networkAccessPolicy.setActiveAccessPolicyType(
                AccessPolicyTypeEnum.fromInt((int) mxInputStream.readUnsignedInt()));
        LOGGER.debug("Active policy type : " + networkAccessPolicy.getActiveAccessPolicyType());

        // read DenyByDefault entries
        loadAccessPolicyExceptions(mxInputStream, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
        // Deny-by-default must be read before grant-by-default to match the order writeState uses.
        loadAccessPolicyExceptions(mxInputStream, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);

        // read HostToAssociateForAccessPolicy
        mxInputStream.readIP4Address();

        // read ports
        long numberOfPorts = mxInputStream.readUnsignedInt();
        // Each port arrives as an unsigned int and is narrowed to int; a count of zero adds
        // nothing.
        while (numberOfPorts-- > 0) {
            long port = mxInputStream.readUnsignedInt();
            getPortList().add((int) port);
        }
        LOGGER.debug("Port list = " + getPortList());
    }

    @Override
    protected void writeState(MxOutputStream out) throws IOException {
        // Mirrors readState field for field; the host slot, whose value readState reads and
        // discards, is written as zero.
        out.writeUnsignedInteger(networkAccessPolicy.getActiveAccessPolicyType().getValue());
        // deny by default
        saveAccessPolicyExceptions(out, networkAccessPolicy.getExceptionList(AccessPolicyTypeEnum.DENY_BY_DEFAULT));
        // grant by default
        saveAccessPolicyExceptions(out, networkAccessPolicy.getExceptionList(AccessPolicyTypeEnum.GRANT_BY_DEFAULT));
        // host to associate for access policy
        out.writeUnsignedInteger(0);

        // write listen port list
        out.writeUnsignedInteger(getPortList().size());
        for (Integer port : getPortList()) {
            out.writeUnsignedInteger(port);
        }
    }

    /**
     * Each entry is three unsigned ints that Inet4AddressFilterTranslator turns into one IPv4
     * filter, added to the policy under the given type; an empty list is just a zero count.
     */
    protected void loadAccessPolicyExceptions(MxInputStream in, AccessPolicyTypeEnum accessPolicyType) throws IOException {
        long numberOfExceptions;
        Inet4AddressFilter exceptionEntry;

        LOGGER.debug("Loading " + accessPolicyType + " exception list...");

        // Read in the number of exception entries in the list
        numberOfExceptions = in.readUnsignedInt();

        while (numberOfExceptions-- > 0) {
            exceptionEntry = Inet4AddressFilterTranslator.fromLongs(in.readUnsignedInt(),
                    in.readUnsignedInt(), in.readUnsignedInt());
            networkAccessPolicy.addException(exceptionEntry, accessPolicyType);
            LOGGER.debug("loaded filter \"" + exceptionEntry + "\"");
        }
    }

    /**
     * Inverse of loadAccessPolicyExceptions: the count, then the longs from toLongs for each
     * filter; any entry that is not an Inet4AddressFilter makes the cast throw ClassCastException.
     */
    protected void saveAccessPolicyExceptions(MxOutputStream out, Collection<InetAddressFilterIfc> exceptionList) throws IOException {
        // write number of entries
        out.writeUnsignedInteger(exceptionList.size());
        for (InetAddressFilterIfc f : exceptionList) {
            Inet4AddressFilter filter = (Inet4AddressFilter) f;
            long[] longs = Inet4AddressFilterTranslator.toLongs(filter);
            for (long l : longs) {
                out.writeUnsignedInteger(l);
            }
        }
    }

    /**
     * Lazy creation lets the FieldId constructor and readState add ports without a null check.
     */
    protected List<Integer> getPortList() {
        if (portList == null) {
            portList = new LinkedList<Integer>();
        }
        return portList;
    }

    public boolean addPort(Integer i) {
        return getPortList().add(i);
    }

    /**
     * Rejects anything that is not a SiteConfiguration, then leaves the decision to the
     * superclass; equals and hashCode are both final, so subclasses cannot split the pair.
     */
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SiteConfiguration))
            return false;
        return super.equals(o);
    }

    public final int hashCode() {
        return super.hashCode();
    }
}
