/*
 * Stands in for a service controller by keeping the service state only in memory, starting in the
 * started state. Each control call sets its resulting state directly and reports success: pause
 * leaves paused, stop leaves stopped, and start, resume and restart go straight to started with no
 * stop in between. Queries read the stored state, and the service always counts as installed.
 */
package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.server.service.AbstractDMZGatewayServerController;
import com.seltavio.dmzgateway.server.service.ServiceStateEnum;

public class MockGatewayServerController extends AbstractDMZGatewayServerController {
    
    public MockGatewayServerController() {
        updateServiceState(ServiceStateEnum.SERVICE_STARTED);
    }
    
    @Override
    public boolean isServiceInstalled() {
        return true;
    }

    @Override
    public boolean isServicePaused() {
        return getServiceState(false) == ServiceStateEnum.SERVICE_PAUSED;
    }

    @Override
    public boolean isServiceRunning() {
        return getServiceState(false) == ServiceStateEnum.SERVICE_STARTED;
    }

    @Override
    public boolean pauseService() {
        updateServiceState(ServiceStateEnum.SERVICE_PAUSED);
        return true;
    }

    @Override
    public boolean restartService() {
        updateServiceState(ServiceStateEnum.SERVICE_STARTED);
        return true;
    }

    @Override
    public boolean resumeService() {
        updateServiceState(ServiceStateEnum.SERVICE_STARTED);
        return true;
    }

    @Override
    public boolean startService() {
        updateServiceState(ServiceStateEnum.SERVICE_STARTED);
        return true;
    }

    @Override
    public boolean stopService() {
        updateServiceState(ServiceStateEnum.SERVICE_STOPPED);
        return true;
    }

}
