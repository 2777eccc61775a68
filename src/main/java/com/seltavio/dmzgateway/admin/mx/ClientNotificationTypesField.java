/*
 * Holds a set of client notification types together with its binary form: a count followed by each
 * type's ordinal, all written as unsigned integers. The value constructor encodes the given set
 * into the field's bytes. The id-only constructor starts with an empty set, which readState fills
 * from received bytes.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.BinaryField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNotificationTypesField extends BinaryField
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientNotificationTypesField.class);

	private final EnumSet<ClientNotificationType> notificationTypes;

	public ClientNotificationTypesField(long fieldId)
	{
		super(fieldId);
		this.notificationTypes = EnumSet.noneOf(ClientNotificationType.class);
	}

	public ClientNotificationTypesField(FieldId fieldId, EnumSet<ClientNotificationType> notificationTypes)
	{
		super(fieldId.asLong());

		this.notificationTypes = notificationTypes;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MxOutputStream mxos = new MxOutputStream(baos);
			// EnumSet iterates in ordinal order, so {ChannelStatusChange, ConfigurationChange}
			// encodes as 2, 0, 2.
			mxos.writeUnsignedInteger(notificationTypes.size());
			for (ClientNotificationType type : notificationTypes)
			{
				mxos.writeUnsignedInteger(type.ordinal());
			}

			value(baos.toByteArray());
		}
		catch (IOException ex)
		{
			// On a write failure value() is never called here; the error is only logged and the
			// constructor still returns.
			LOGGER.error("Received IOException.", ex);
		}
	}

	EnumSet<ClientNotificationType> typeSet()
	{
		return notificationTypes;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ClientNotificationTypesField))
			return false;
		// Equality and hash come from BinaryField alone, not from the decoded set.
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

		// Decodes the bytes super.readState stored; unknown codes are logged and skipped, so 3, 0,
		// 7, 1 yields ChannelStatusChange and SiteStatusChange.
		MxInputStream mxis = new MxInputStream(new ByteArrayInputStream(value()));
		long numberOfTypes = mxis.readUnsignedInt();
		while (numberOfTypes-- > 0)
		{
			int typeCode = (int) mxis.readUnsignedInt();
			ClientNotificationType type = ClientNotificationType.fromValue(typeCode);
			if (type == null)
			{
				LOGGER.error("Unknown client notification type \"" + typeCode + "\" encountered; type ignored.");
				continue;
			}

			notificationTypes.add(type);
		}
	}
}
