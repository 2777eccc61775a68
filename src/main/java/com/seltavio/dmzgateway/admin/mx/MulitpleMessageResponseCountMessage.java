package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;

import java.io.IOException;

/**
 * The number of messages returned in response to a request.
 */
@MessageId(54)
public class MulitpleMessageResponseCountMessage extends AbstractResponseMessage
{
	public MulitpleMessageResponseCountMessage()
	{
	}

	/**
	 * @param result the result code of the command
	 * @param messageCount the number of messages being returned
	 */
	public MulitpleMessageResponseCountMessage(long result, int messageCount)
	{
		super(result);
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_MSGC, messageCount));
	}

	/**
	 * Constructor for the error case; the message count is zero.
	 * @param result the result code of the command
	 * @param errorMessage the error that occurred while trying to execute the command
	 */
	public MulitpleMessageResponseCountMessage(long result, String errorMessage)
	{
		super(result, errorMessage);
		// The error form still carries the count, fixed at 0.
		addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_MSGC, 0L));
	}

	public int getMessageCount()
	{
		int result = 0;
		// An absent count field reads as 0.
		if (fieldExists(FieldIdConstants.SRVCI_MSGC))
		{
			result = ((UnsignedIntegerField) getField(FieldIdConstants.SRVCI_MSGC, TypeIdentifier.UINT)).valueAsInt();
		}
		
		return result;
	}

	@Override
	protected void validateMessage()
		throws IOException
	{
		super.validateMessage();
		// This checks the count's type, while getMessageCount() separately handles the field being
		// absent.
		FieldValidator.verifyFieldType(this, FieldIdConstants.SRVCI_MSGC, TypeIdentifier.UINT);
	}
}
