package com.seltavio.dmzgateway.server;

import com.seltavio.common.application.ApplicationIfc;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.server.log.SystemLog;
import com.seltavio.dmzgateway.server.log.W3CLog;

/**
 * Interface implemented by the DMZ Gateway Server, specifying functions common between the
 * external and internal servers such that they can use these common functions by holding a
 * reference to this interface.
 */

public interface DMZGatewayServerIfc extends ApplicationIfc
{
    /**
     * Returns the server's configuration.
     * @return the server's configuration.
     */
    
    DMZGatewayServerConfig getConfiguration();

    /**
     * Sets the server's configuration.
     * @param serverConfig The new server configuration.
     */
    
    void setConfiguration(DMZGatewayServerConfig serverConfig);
    
    /**
     * Returns the profile manager that manages all profiles used by this server.
     * @return the profile manager that manages all profiles used by this server.
     */
    
    ProfileManager getProfileManager();

    /**
     * Sets the profile manager the server should use.
     * @param profileManager the profile manager the server should use.
     */

    void setProfileManager(ProfileManager profileManager);

    /**
     * Returns the logger used for writing messages to the system log.
     * @return the logger used for system logging.
     */
    
    SystemLog getSystemLog();

    /**
     * Returns the logger used for writing messages to the W3C log.
     * @return the logger used for W3C logging.
     */

    W3CLog getW3CLog();
}
