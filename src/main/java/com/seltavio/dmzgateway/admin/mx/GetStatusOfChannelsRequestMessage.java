package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;

/**
 * Used to obtain runtime status information for various channels.
 */
@MessageId(55)
public class GetStatusOfChannelsRequestMessage extends GenericMessage
{
	// Intentionally empty; serves as a marker message
}
