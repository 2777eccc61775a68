/*
 * Carries a request to change which client notifications are sent and how: a set of notification
 * types in a binary field and an enable option in an unsigned integer field. The value constructor
 * builds both fields for sending, and the no-argument constructor prepares an instance for
 * decoding. typeSet() and enableOption() read the values back from those fields.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;
import java.util.EnumSet;

@MessageId(80)
public class ClientNotificationChangeRequestMessage extends GenericMessage
{
	public ClientNotificationChangeRequestMessage()
	{
		// Maps SRVCI_ACNS to ClientNotificationTypesField, the class typeSet() casts the stored
		// field to.
		addFieldTypeMapping(FieldIdConstants.SRVCI_ACNS, ClientNotificationTypesField.class);
	}

	public ClientNotificationChangeRequestMessage(EnumSet<ClientNotificationType> notificationTypes, ClientNotificationEnableOption enableOption)
	{
		addField(new ClientNotificationTypesField(FieldIdConstants.SRVCI_ACNS, notificationTypes));
		// The option travels as its ordinal, e.g. Disable is sent as 3.
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ACNE, enableOption.ordinal()));
	}

	public EnumSet<ClientNotificationType> typeSet()
	{
		return ((ClientNotificationTypesField) getField(FieldIdConstants.SRVCI_ACNS)).typeSet();
	}

	public ClientNotificationEnableOption enableOption()
	{
		// A code outside 0..3, e.g. 4, yields null here instead of an exception.
		return ClientNotificationEnableOption.fromValue((int) getUnsignedInteger(FieldIdConstants.SRVCI_ACNE));
	}

	@Override
	protected void validateMessage()
		throws IOException
	{
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ACNE, TypeIdentifier.UINT);
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ACNS, TypeIdentifier.BIN);
	}
}
