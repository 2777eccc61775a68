package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.MessageId;

/**
 * An unsolicited message of this type from the server indicates that the activity logging state
 * has changed.
 */
@MessageId(79)
public class ActivityLoggingStatusChangeNotificationMessage extends AbstractEnableActivityLoggingMessage {

	/**
	 * Create a new empty message
	 */
	public ActivityLoggingStatusChangeNotificationMessage() {
	}

	/**
	 * Create a new message with the activity logging state contained.
	 * @param activityLoggingEnabled The new state of the activity logging.
	 */
	public ActivityLoggingStatusChangeNotificationMessage(final boolean activityLoggingEnabled) {
		// The new state is stored in the logging field inherited from the base class.
		super(activityLoggingEnabled);
	}

}
