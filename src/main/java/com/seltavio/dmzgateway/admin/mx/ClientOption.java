/*
 * Client options sent as their ordinals; fromValue maps a code back, e.g. 0 to ReadOnly, and
 * returns null outside 0..3.
 */
package com.seltavio.dmzgateway.admin.mx;

public enum ClientOption
{
	ReadOnly,
	IncludeChannelStatusChangeNotifications,
	IncludeSiteStatusChangeNotifications,
	IncludeConfigurationChangeNotifications,
	;

	static ClientOption fromValue(int clientOptionCode)
	{
		ClientOption result = null;
		ClientOption[] values = ClientOption.values();
		if (clientOptionCode >= 0 && clientOptionCode < values.length)
		{
			result = values[clientOptionCode];
		}

		return result;
	}
}
