/*
 * Enable options for client notifications, sent as their ordinals; fromValue maps a code back,
 * e.g. 3 to Disable, and returns null outside 0..3.
 */
package com.seltavio.dmzgateway.admin.mx;

public enum ClientNotificationEnableOption
{
	Enable,
	EnableAfterFirstGetRequest,
	DisableUntilNextGetRequest,
	Disable
	;

	static ClientNotificationEnableOption fromValue(int enableCode)
	{
		ClientNotificationEnableOption result = null;
		ClientNotificationEnableOption[] values = ClientNotificationEnableOption.values();
		if (enableCode >= 0 && enableCode < values.length)
		{
			result = values[enableCode];
		}

		return result;
	}
}
