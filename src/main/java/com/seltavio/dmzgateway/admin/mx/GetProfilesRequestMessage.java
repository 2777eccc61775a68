package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;

/**
 * Used to request the profiles.
 */
@MessageId(53)
public class GetProfilesRequestMessage extends GenericMessage
{
	// Intentionally empty; serves as a marker message
}
