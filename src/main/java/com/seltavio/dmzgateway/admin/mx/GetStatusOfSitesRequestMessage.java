package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;

/**
 * Used to obtain the status of sites.
 */
@MessageId(58)
public class GetStatusOfSitesRequestMessage extends GenericMessage
{
	// Intentionally empty; serves as a marker message
}
