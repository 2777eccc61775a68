/*
 * Notifies a client that its read-only status changed, holding the flag in an unsigned integer
 * field. The no-argument constructor serves decoding, and the boolean constructor builds the field
 * for sending.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

@MessageId(77)
public class ClientReadOnlyStatusChangeNotificationMessage extends GenericMessage
{
	public ClientReadOnlyStatusChangeNotificationMessage()
	{
	}

	public ClientReadOnlyStatusChangeNotificationMessage(boolean readOnly)
	{
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ROST, readOnly));
	}

	public boolean isReadOnly()
	{
		return ((UnsignedIntegerField) getField(FieldIdConstants.SRVCI_ROST)).valueAsBoolean();
	}

	@Override
	protected void validateMessage()
		throws IOException
	{
		// isReadOnly casts this field, so it must be present as a UINT.
		FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ROST, TypeIdentifier.UINT);
	}
}
