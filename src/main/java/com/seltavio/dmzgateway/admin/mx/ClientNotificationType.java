/*
 * Client notification types, sent as their ordinals; fromValue maps a code back, e.g. 2 to
 * ConfigurationChange, and returns null outside 0..2.
 */
package com.seltavio.dmzgateway.admin.mx;

public enum ClientNotificationType
{
	ChannelStatusChange,
	SiteStatusChange,
	ConfigurationChange
	;

	static ClientNotificationType fromValue(int typeCode)
	{
		ClientNotificationType result = null;
		ClientNotificationType[] values = ClientNotificationType.values();
		if (typeCode >= 0 && typeCode < values.length)
		{
			result = values[typeCode];
		}

		return result;
	}
}
