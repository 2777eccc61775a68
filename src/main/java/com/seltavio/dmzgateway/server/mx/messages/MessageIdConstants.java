package com.seltavio.dmzgateway.server.mx.messages;

/**
 * Class containing message id constants for GW messages
 */
public final class MessageIdConstants {

    // No message - filler
    public static final long GWM_NONE = 0L;

    /**
     * Notification that a DMZ Gateway has been restarted
     */
    public static final long GWM_LOGIN = 1L;

    /**
     * Response to a GWM_LOGIN message
     */
    public static final long GWM_STATU = 2L;

    //Request to relay traffic between a client and a DMZ client
    public static final long GWM_START = 3L;

    //Sent by a DMZ Gateway when a client connects to a site
    //This message is multiplexed over all application sites
    public static final long GWM_CLIENT = 4L;

    //Instructs the recipient to make a connection to a specified client endpoint
    public static final long GWM_PORT = 5L;

    //Instructs the recipient to listen on a random high site port and report the recipient port
    //on the reverse connection channel
    public static final long GWM_PASV = 6L;

    //Sent by a DMZ Gateway when client connects to a site to accept the PASV message
    //This message is multiplexed over all application site
    public static final long GWM_PASV_ACCEPTED = 7L;

    //Initiate passive mode
    public static final long GWM_PASV_DIRECTION = 8L;

    //Keep-alive ping
    public static final long GWM_PING = 9L;

    //Keep-alive ping response
    public static final long GWM_PONG = 10L;

    //Change the IP access lists
    public static final long GWM_IPACCESS = 11L;

    //Notification sent on signaling channel when a DMZ Client is ready to process another request.
    public static final long GWM_PORT_READY = 12L;

    //Sent by the gateway to the QFTP site to indicate if the QFTP connection should
    // provide failover functionality.
    public static final long GWM_IPACCESS_MANUAL = 13L;
    /**
     * Automatic counterpart of GWM_IPACCESS_MANUAL, described by the comment above it.
     */
    public static final long GWM_IPACCESS_AUTOMATIC = 14L;

    //Sent by a DMZ Gateway when a client connects to a site
    //This message is multiplexed over all application site
    public static final long GWM_CLIENT_EX = 15L;

    //Instructs the recipient to make a connection to a specified client endpoint
    public static final long GWM_PORT_EX = 16L;

    //Instructs the recipient to listen on a random high site port and report the
    //recipient port on the reverse connection channel
    public static final long GWM_PASV_EX = 17L;

    //Sent by a DMZ Gateway when client connects to a site to accept the PASV message
    //This message is multiplexed over all application site
    public static final long GWM_PASV_ACCEPTED_EX = 18L;

    //Sent by the gateway to the QFTP site to indicate if the QFTP connection should
    // provide failover functionality.
    public static final long GWM_IPACCESS_MANUAL_EX = 19L;
    /**
     * Automatic counterpart of GWM_IPACCESS_MANUAL_EX. Ids 15 to 20 are the Ex forms of ids 4 to
     * 7, 13 and 14.
     */
    public static final long GWM_IPACCESS_AUTOMATIC_EX = 20L;

    //Sent to the DMZ gateway to indicate than an admin interface client would like to log in
    //to the Gateway service using the provided credentials
    public static final long GWM_ADMIN_LOGIN_REQUEST = 50L;

    // Sent by the DMZ Gateway in response to a GWM_ADMIN_LOGIN_REQUEST. Indicates
    // whether the authentication attempt succeeded. If the authentication attempt succeeded
    // the main body of the message will contain the DMZ Gateway's branding information
    public static final long GWM_ADMIN_LOGIN_RESPONSE = 51L;

    // Configuration data for an upload/download profile
    public static final long GWM_PROFILE = 52L;

    // A request from the admin interface for the details of the gateway's
    // upload/download profiles
    public static final long GWM_GET_PROFILES_REQUEST = 53L;

    /* Used when response to the get_profiles_request contains multiple individual server messages
    * The sender of the multiple message streams should send one of these messages containing the
    * count of the individual messages, before sending them.*/
    public static final long GWM_MULTI_MESSAGE_RESPONSE_COUNT = 54L;

    /**
     * Admin request for channel status. Id 56 is reserved, so do not assign it to a new message.
     */
    public static final long GWM_GET_STATUS_OF_CHANNELS_REQUEST = 55L;

    // 56 reserved

    // Status data for an upload/download channel
    public static final long GWM_CHANNEL_STATUS = 57L;

    /**
     * Admin request for the status of sites.
     */
    public static final long GWM_GET_STATUS_OF_SITES_REQUEST = 58L;

    /**
     * Status data for a site.
     */
    public static final long GWM_SITE_STATUS = 59L;

    /**
     * Admin request for gateway statistics.
     */
    public static final long GWM_GET_STATISTICS_REQUEST = 60L;

    /**
     * Statistics data reported by the server.
     */
    public static final long GWM_SERVER_STATISTICS = 61L;

    /**
     * This message is sent to rename an existing profile.
     * Such messages should be silently ignored if a configuration mode is not enabled,
     * this situation should never occur during normal operation.
     */
    public static final long GWM_RENAME_PROFILE_REQUEST = 62L;

    /**
     * This message is sent to add a new profile, details of which are included in the message as a profile field.
     * Such messages should be silently ignored if a configuration mode is not enabled,
     * this situation should never occur during normal operation.
     */
    public static final long GWM_ADD_PROFILE_REQUEST = 63L;

    /**
     * This message is sent to remove an existing profile
     * Such messages should be silently ignored if a configuration mode is not enabled,
     * this situation should never occur during normal operation.
     */
    public static final long GWM_DELETE_PROFILE_REQUEST = 64L;

    /**
     * This message is sent to replace a profile with similarly named profile details
     * Such messages should be silently ignored if a configuration mode is not enabled,
     * this situation should never occur during normal operation.
     */
    public static final long GWM_UPDATE_PROFILE_REQUEST = 65L;

    /**
     * Enables logging of all transactions reported by the server via GWM_CHANNEL_STATUS_UPDATE
     * messages. Intended to prevent the client from processing several thousand such events
     * unless it's in a state of being able to do anything meaningful with that data.
     */
    public static final long GWM_SET_ENABLE_ACTIVITY_LOGGING_REQUEST = 66L;

    /**
     * This message is sent out when there's a change to a channel's state.
     */
    public static final long GWM_CHANNEL_STATUS_UPDATE = 67L;

    /**
     * This message is sent out when there's a change to a site's state
     */
    public static final long GWM_SITE_STATUS_UPDATE = 68L;

    /**
     * Sent in response to a GWM_RENAME_PROFILE_REQUEST, indicating the success or failure status for renaming a profile
     */
    public static final long GWM_RENAME_PROFILE_RESPONSE = 69L;

    /**
     * Sent in response to a GWM_ADD_PROFILE_REQUEST, indicating the success or failure status for adding a profile
     */
    public static final long GWM_ADD_PROFILE_RESPONSE = 70L;

    /**
     * Sent in response to a GWM_DELETE_PROFILE_REQUEST, indicating the success or failure status for deleting a profile
     */
    public static final long GWM_DELETE_PROFILE_RESPONSE = 71L;

    /**
     * Sent in response to a GWM_UPDATE_PROFILE_REQUEST, indicating the success or failure status for updating a profile
     */
    public static final long GWM_UPDATE_PROFILE_RESPONSE = 72L;

    /**
     * Sent on GWM_RENAME_PROFILE_REQUEST or GWM_ADD_PROFILE_REQUEST, indicating to other clients that the profile
     * collection has changed.
     */
    public static final long GWM_PROFILE_RENAME_NOTIFICATION = 73L;

    /**
     * Sent on a profile add, telling other clients that the profile collection has changed.
     */
    public static final long GWM_PROFILE_ADD_NOTIFICATION = 74L;

    /**
     * Sent on a profile delete, telling other clients that the profile collection has changed.
     */
    public static final long GWM_PROFILE_DELETE_NOTIFICATION = 75L;

    /**
     * Sent on a profile update, telling other clients that the profile collection has changed.
     */
    public static final long GWM_PROFILE_UPDATE_NOTIFICATION = 76L;

    /**
     * To change whether this client is in configuration mode
     */
    public static final long GWM_CLIENT_READONLY_STATUS_CHANGE_NOTIFICATION = 77L;

    /**
     * Sent in response to a GWM_SET_ENABLE_ACTIVITY_LOGGING_REQUEST to indicate the success or failure status of the operation
     */
    public static final long GWM_SET_ENABLE_ACTIVITY_LOGGING_REPONSE = 78L;

    /**
     * Change of status in the setting <AUDITLOG>
     */
    public static final long GWM_ACTIVITY_LOGGING_STATUS_CHANGE_NOTIFICATION = 79L;

    /**
     * To change which of a source gateway's notifications should appear in this client
     */
    public static final long GWM_CLIENT_NOTIFICATION_CHANGE_REQUEST = 80L;

    // Ensure that instances of this class cannot be created
    private MessageIdConstants() {

    }
}
