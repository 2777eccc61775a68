/*
 * Carries a network access policy in binary form: the active policy type's value, then the
 * deny-by-default exception list, then the grant-by-default list. Each list is a count followed by
 * one wide string per filter. The policy constructor encodes the given policy, and the id-only
 * constructor starts with an empty NetworkAccessPolicy that readState fills. readState must read
 * the parts in the same order the constructor writes them.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.BinaryField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;
import com.seltavio.common.net.AccessPolicyTypeEnum;
import com.seltavio.common.net.InetAddressFilterIfc;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAccessPolicyField extends BinaryField
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAccessPolicyField.class);

	private final NetworkAccessPolicy accessPolicy;

	public NetworkAccessPolicyField(long fieldId)
	{
		super(fieldId);
		this.accessPolicy = new NetworkAccessPolicy();
	}

	public NetworkAccessPolicyField(FieldId fieldId, NetworkAccessPolicy policy)
	{
		super(fieldId.asLong());

		// Assigned before encoding because writeExceptionList reads accessPolicy, not the policy
		// parameter.
		this.accessPolicy = policy;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MxOutputStream mxos = new MxOutputStream(baos);
			mxos.writeUnsignedInteger(policy.getActiveAccessPolicyType().getValue());
			// Deny list first, then grant list; readState reads them back in this order, so
			// changing only one side puts every exception under the wrong type.
			writeExceptionList(mxos, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
			writeExceptionList(mxos, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);

			value(baos.toByteArray());
		}
		catch (IOException ex)
		{
			LOGGER.error("Received IOException.", ex);
		}
	}

	public NetworkAccessPolicy accessPolicy()
	{
		return accessPolicy;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof NetworkAccessPolicyField))
			return false;
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	protected void readState(MxInputStream stream)
		throws IOException
	{
		super.readState(stream);

		MxInputStream mxis = new MxInputStream(new ByteArrayInputStream(value()));
		accessPolicy.setActiveAccessPolicyType(AccessPolicyTypeEnum.fromInt((int) mxis.readUnsignedInt()));
		readExceptionList(mxis, AccessPolicyTypeEnum.DENY_BY_DEFAULT);
		readExceptionList(mxis, AccessPolicyTypeEnum.GRANT_BY_DEFAULT);
	}
	
	protected final void writeExceptionList(MxOutputStream mxos, AccessPolicyTypeEnum policyType)
		throws IOException
	{
		Collection<InetAddressFilterIfc> list = accessPolicy.getExceptionList(policyType);
		mxos.writeUnsignedInteger(list.size());
		for (InetAddressFilterIfc address : list)
		{
			// Each filter's toString() is the text readExceptionList later hands to addException,
			// so the two forms must agree for a round trip.
			mxos.writeWideString(address.toString());
		}
	}
	
	protected void readExceptionList(MxInputStream mxis, AccessPolicyTypeEnum policyType)
		throws IOException
	{
		long sizeOfList = mxis.readUnsignedInt();
		// A count of zero adds nothing; otherwise each string is added under policyType, e.g. a
		// count of 2 adds two exceptions.
		while (sizeOfList-- > 0)
		{
			accessPolicy.addException(mxis.readWideString(), policyType);
		}
	}
}
