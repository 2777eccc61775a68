package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;

/**
 * Used to request statistics.
 */
@MessageId(60)
public class GetStatisticsRequestMessage extends GenericMessage
{
	// Intentionally empty; serves as a marker message
}
