/*
 * Controls the gateway service on Unix by running the bin/dmzgatewayd wrapper with a status, start
 * or stop option and reading its exit code, where 0 means success. Each command runs in a child
 * process that a ProcessWaiter thread waits on, bounded by the inherited process timeout. The
 * state-changing methods first record the resolved state and publish a pending state to listeners.
 * They then publish the final state on success, or restore the recorded state on failure. Paused
 * is never read from the wrapper; it exists only in the cached state that pauseService sets.
 */
package com.seltavio.dmzgateway.server.service;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMZGatewayServerControllerUnix extends AbstractDMZGatewayServerController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DMZGatewayServerControllerUnix.class);

    /**
     * This is a relative path, resolved against the JVM's working directory, so it is found only
     * when that directory contains bin/dmzgatewayd.
     */
    private final File wrapperExecutable = new File("bin/dmzgatewayd");

    public DMZGatewayServerControllerUnix()
    {
        // Construction fails outright when the wrapper is missing at creation time.
        if (!wrapperExecutable.exists())
        {
            throw new IllegalStateException("Failed to locate DMZ Gateway Server Service executable: " + wrapperExecutable.getAbsolutePath());
        }
        //Fetch the current state
        resolveServiceState();
    }

    public boolean isServiceInstalled()
    {
        LOGGER.debug("isServiceInstalled: Result: true");
        // Reports installed without running any command.
        return true;
    }

    public boolean isServiceRunning()
    {
        // Any non-zero code counts as not running, including the -1 that executeOption returns for
        // a launch failure or a timeout.
        final int result = executeOption("status");
        LOGGER.trace("isServiceRunning: Result: " + result);
        return result == 0;
    }

    public boolean isServicePaused()
    {
        // Reads the cached state without resolving it. resolveServiceState calls this method, so
        // resolving here would recurse; as a result, paused is known only if this controller set
        // it.
        final boolean paused = getServiceState(false) == ServiceStateEnum.SERVICE_PAUSED;
        LOGGER.trace("isServicePaused: Result: " + paused);
        return paused;
    }

    public boolean startService()
    {
        if (isServiceRunning())
        {
            LOGGER.debug("startService: Service is already running.");
            return true;
        }
        // Resolving runs status again and captures the state to restore if start fails. The
        // pending state set next reaches listeners through updateServiceState.
        final ServiceStateEnum oldServiceState = getServiceState(true);
        updateServiceState(ServiceStateEnum.SERVICE_START_PENDING);
        final int result = executeOption("start");
        LOGGER.debug("startService: Result: " + result);
        if (result == 0)
        {
            updateServiceState(ServiceStateEnum.SERVICE_STARTED);
            return true;
        }
        else
        {
            // Rolls back to the state seen before the attempt. For example, after a start that
            // exits with 1, a service that was STOPPED goes back to STOPPED.
            updateServiceState(oldServiceState);
            return false;
        }

    }

    public boolean stopService()
    {
        // Treats an already stopped service as a success without running stop.
        if (!isServiceRunning())
        {
            LOGGER.debug("stopService: Service is already stopped.");
            return true;
        }
        final ServiceStateEnum oldServiceState = getServiceState(true);
        updateServiceState(ServiceStateEnum.SERVICE_STOP_PENDING);
        final int result = executeOption("stop");
        LOGGER.debug("stopService: Result: " + result);
        if (result == 0)
        {
            updateServiceState(ServiceStateEnum.SERVICE_STOPPED);
            return true;
        }
        else
        {
            updateServiceState(oldServiceState);
            return false;
        }
    }

    public boolean pauseService()
    {
        final ServiceStateEnum oldServiceState = getServiceState(true);
        updateServiceState(ServiceStateEnum.SERVICE_PAUSE_PENDING);
        // Pausing runs the same stop option as stopService; only the state published on success
        // differs.
        final int result = executeOption("stop");
        LOGGER.debug("pauseService: Result: " + result);
        if (result == 0)
        {
            updateServiceState(ServiceStateEnum.SERVICE_PAUSED);
            return true;
        }
        else
        {
            updateServiceState(oldServiceState);
            return false;
        }
    }

    public boolean resumeService()
    {
        final ServiceStateEnum oldServiceState = getServiceState(true);
        updateServiceState(ServiceStateEnum.SERVICE_RESUME_PENDING);
        // Resuming runs the start option and, on success, moves straight to STARTED.
        final int result = executeOption("start");
        LOGGER.debug("resumeService: Result: " + result);
        if (result == 0)
        {
            updateServiceState(ServiceStateEnum.SERVICE_STARTED);
            return true;
        }
        else
        {
            updateServiceState(oldServiceState);
            return false;
        }
    }

    public boolean restartService()
    {
        // Stops the service only if it is running, and returns false without starting if the stop
        // fails. startService then checks status again before launching.
        if (isServiceRunning())
        {
            final boolean stopped = stopService();
            if (!stopped)
            {
                return false;
            }
        }
        return startService();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "WA_NOT_IN_LOOP", justification = "No need to loop.")
    private int executeOption(final String optionName)
    {
        // Passed to exec as an array, so the option is a separate argument and no shell parsing
        // takes place.
        final String[] lastExecutedCommand = new String[2];
        lastExecutedCommand[0] = wrapperExecutable.getAbsolutePath();
        lastExecutedCommand[1] = optionName;
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Executing command: " + lastExecutedCommand[0] + " " + lastExecutedCommand[1]);
        }
        final Process process;
        try
        {
            process = Runtime.getRuntime().exec(lastExecutedCommand);
        }
        catch (IOException e)
        {
            //Unexpected error
            LOGGER.error("Failed to execute command: " + lastExecutedCommand[0] + " " + lastExecutedCommand[1], e);
            // -1 marks a launch failure, so callers treat it like any other non-zero exit.
            return -1;
        }
        // The waiter thread blocks in waitFor and notifies on its own monitor, which lets this
        // thread wait with a timeout.
        final ProcessWaiter processWaiter = new ProcessWaiter(process);
        //Spawn a thread to do all the waiting.
        new Thread(processWaiter, "DMZGatewayServerControllerUnix:ProcessWaiterRunnable").start();
        final long timeoutMillis = getProcessTimeoutMillis();
        //Wait (up to the timeout value) for the executed command to complete.
        // If the command does not complete before the timeout is reached, we give up and return -1.
        synchronized (processWaiter)
        {
            // Checked under the waiter's monitor, which the waiter also holds while setting its
            // flag and notifying. A process that finished before this point is therefore not
            // waited on again.
            if (!processWaiter.isProcessComplete())
            {
                try
                {
                    // A timeout of 0 or less, for example one set through the DMZProcessTimeout
                    // system property, waits with no bound.
                    if (timeoutMillis > 0)
                    {
                        processWaiter.wait(timeoutMillis);
                    }
                    else
                    {
                        //No timeout: wait until the waiter signals completion
                        processWaiter.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    //intentionally blank
                }
            }
        }
        // Rechecked after waking, because a timeout or an interrupt also ends the wait. An
        // incomplete process yields -1 and the timeout log below.
        final boolean complete = processWaiter.isProcessComplete();
        //Fetch the exit value (only available once the process has finished)
        final int result = complete ? process.exitValue() : -1;
        //Destroy the process to release system resources.
        process.destroy();
        if (!complete)
        {
            LOGGER.error("Hit timeout of " + timeoutMillis + " milliseconds waiting for command to complete. Command: " + lastExecutedCommand[0] + " " + lastExecutedCommand[1]);
            return -1;
        }
        else
        {
            return result;
        }
    }
}
