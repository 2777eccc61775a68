/*
 * Controls a Windows service by running the wrapper executable with one option plus the
 * configuration path, and reading the exit code it returns. The query methods run "-qs" and test
 * bits of the returned bitfield. Start, stop, pause and resume first record a pending state and
 * run their command. On exit code 0 they record the final state; otherwise they restore the state
 * captured beforehand. executeOption waits for the child process through a separate waiter thread,
 * bounded by the inherited timeout, and returns -1 when launching fails or the wait ends early.
 */
package com.seltavio.dmzgateway.server.service;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to allow control of the DMZ Gateway Server Service from within the app.
 */
public final class DMZGatewayServerControllerWindows extends AbstractDMZGatewayServerController
{
	/**
	 * Bit flags in the value from queryService. Each is tested with its own mask, so several can
	 * be set together: a result of 3 means installed and running.
	 */
	public static final int QUERY_SERVICE_INSTALLED                    = 0x00000001;
	public static final int QUERY_SERVICE_RUNNING                      = 0x00000002;
	public static final int QUERY_SERVICE_INTERACTIVE                  = 0x00000004;
	public static final int QUERY_SERVICE_START_TYPE_AUTOMATIC         = 0x00000008;
	public static final int QUERY_SERVICE_START_TYPE_MANUAL            = 0x00000010;
	public static final int QUERY_SERVICE_START_TYPE_DISABLED          = 0x00000020;
	public static final int QUERY_SERVICE_PAUSED                       = 0x00000040;

	private static final Logger LOGGER = LoggerFactory.getLogger(DMZGatewayServerControllerWindows.class);

	/**
	 * The wrapper executable.
	 */
	private final File wrapperExecutable = new File("bin\\DMZGatewayServerService.exe");

	/**
	 * The wrapper configuration file path.
	 */
	private final String configurationFilePath = "..\\conf\\DMZGatewayServerService.conf";

	/**
	 * @throws IllegalStateException If the wrapper executable is missing.
	 */
	public DMZGatewayServerControllerWindows()
	{
		// The path is relative, so it resolves against the process working directory; launching
		// from another directory makes this check fail.
		if (!wrapperExecutable.exists())
		{
			throw new IllegalStateException("Failed to locate DMZ Gateway Server Service executable: " + wrapperExecutable.getAbsolutePath());
		}

		//Need to dynamically discover the state of the service initially.
		resolveServiceState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isServiceInstalled()
	{
		// queryService maps a failed query to 0, so a failure reads as not installed rather than
		// raising an error.
		boolean result = ((queryService() & QUERY_SERVICE_INSTALLED) == QUERY_SERVICE_INSTALLED);
		LOGGER.debug("isServiceInstalled: Result: " + result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isServiceRunning()
	{
		// Each call launches a new process; the result is not cached, so repeated checks cost one
		// process each.
		boolean result = ((queryService() & QUERY_SERVICE_RUNNING) == QUERY_SERVICE_RUNNING);
		LOGGER.trace("isServiceRunning: Result: " + result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isServicePaused()
	{
		boolean result = ((queryService() & QUERY_SERVICE_PAUSED) == QUERY_SERVICE_PAUSED);
		LOGGER.trace("isServicePaused: Result: " + result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean startService()
	{
		if (isServiceRunning() == false)
		{
			// Captured before the pending state is set, so a failed command can roll the state
			// back.
			ServiceStateEnum oldState = getServiceState(true);
			updateServiceState(ServiceStateEnum.SERVICE_START_PENDING);
			// Any nonzero result, including -1 for a launch failure or timeout, takes the rollback
			// branch.
			int result = executeOption("-t");
			LOGGER.debug("startService: Result: " + result);
			if (result == 0)
			{
				updateServiceState(ServiceStateEnum.SERVICE_STARTED);
				return true;
			}
			else
			{
				updateServiceState(oldState);
				return false;
			}

		}
		else
		{
			LOGGER.debug("startService: Service is already running.");
			// Already running counts as success, so callers such as restartService can proceed.
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean stopService()
	{
		if (isServiceRunning())
		{
			ServiceStateEnum oldState = getServiceState(true);
			updateServiceState(ServiceStateEnum.SERVICE_STOP_PENDING);
			int result = executeOption("-p");
			LOGGER.debug("stopService: Result: " + result);
			if (result == 0)
			{
				updateServiceState(ServiceStateEnum.SERVICE_STOPPED);
				return true;
			}
			else
			{
				updateServiceState(oldState);
				return false;
			}
		}
		else
		{
			LOGGER.debug("stopService: Service is already stopped.");
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean pauseService()
	{
		// Unlike start and stop, the current state is not checked first; the wrapper's exit code
		// alone decides the outcome.
		ServiceStateEnum oldState = getServiceState(true);
		updateServiceState(ServiceStateEnum.SERVICE_PAUSE_PENDING);
		int result = executeOption("-a");
		LOGGER.debug("pauseService: Result: " + result);
		if (result == 0)
		{
			updateServiceState(ServiceStateEnum.SERVICE_PAUSED);
			return true;
		}
		else
		{
			updateServiceState(oldState);
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean resumeService()
	{
		ServiceStateEnum oldState = getServiceState(true);
		updateServiceState(ServiceStateEnum.SERVICE_RESUME_PENDING);
		int result = executeOption("-e");
		LOGGER.debug("resumeService: Result: " + result);

		if (result == 0)
		{
			// A successful resume records SERVICE_STARTED, because the state set has no separate
			// resumed value.
			updateServiceState(ServiceStateEnum.SERVICE_STARTED);
			return true;
		}
		else
		{
			updateServiceState(oldState);
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean restartService()
	{
		if (isServiceRunning())
		{
			// stopService returns true when the service is already stopped, so only a failed stop
			// command aborts the restart.
			if (stopService() == false)
			{
				return false;
			}
		}
		return startService();
	}

	/**
	 * Installs the Windows service.
	 *
	 * @return Was the installation successful?
	 */
	public boolean installService()
	{
		if (isServiceInstalled() == false)
		{
			// Install and uninstall report their result only and leave the recorded service state
			// unchanged.
			int result = executeOption("-i");
			LOGGER.debug("installService: Result: " + result);
			return (result == 0);
		}
		else
		{
			LOGGER.debug("installService: Service is already installed.");
			return true;
		}
	}

	/**
	 * Uninstalls the Windows service.
	 *
	 * @return Was the uninstallation successful?
	 */
	public boolean uninstallService()
	{
		if (isServiceInstalled())
		{
			int result = executeOption("-r");
			LOGGER.debug("uninstallService: Result: " + result);
			return (result == 0);
		}
		else
		{
			LOGGER.debug("uninstallService: Service is not installed.");
			return true;
		}
	}

	/**
	 * Internal method to read the state of the DMZ Gateway Server Service.
	 *
	 * @return The state value bitfield; 0 on error.
	 */
	private int queryService()
	{
		int result = executeOption("-qs");
		LOGGER.trace("queryService: Result: " + result);
		// The -1 error value becomes 0, so every flag test in the is* methods reads false.
		return (result == -1) ? 0 : result;
	}

	/**
	 * Helper to execute the specified option on the DMZ Gateway Server Service.
	 *
	 * @param option The option to be executed.
	 *
	 * @return The return value of the execution or -1 on error.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "WA_NOT_IN_LOOP", justification = "No need to loop.")
	private int executeOption(final String option)
	{
		// Each array element is passed as a separate argument, so spaces in the absolute path do
		// not split it.
		final String[] command = new String[3];
		command[0] = wrapperExecutable.getAbsolutePath();
		command[1] = option;
		command[2] = configurationFilePath;

		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("Executing command: " + command[0] + " " + command[1] + " " + command[2]);
		}

		Process process = null;

		try
		{
			process = Runtime.getRuntime().exec(command);
		}
		catch (IOException e)
		{
			LOGGER.error("Failed to execute command: " + command[0] + " " + command[1] + " " + command[2], e);
			return -1;
		}

		// The process is handed to a waiter on its own thread while this thread blocks on the
		// waiter's monitor.
		final ProcessWaiter waiter = new ProcessWaiter(process);
		final Thread waiterThread = new Thread(waiter, getClass().getSimpleName() + ":ProcessWaiterRunnable");
		waiterThread.start();

		final long timeout = getProcessTimeoutMillis();

		// Completion is checked under the same lock before waiting, so a process that has already
		// finished does not leave this thread blocked.
		synchronized (waiter)
		{
			if (!waiter.isProcessComplete())
			{
				try
				{
					// A timeout of zero or less means waiting with no limit.
					if (timeout > 0L)
					{
						waiter.wait(timeout);
					}
					else
					{
						waiter.wait();
					}
				}

				// Ignore.
				catch (final InterruptedException e)
				{
				}
			}
		}

		// Reached after a timeout or an ignored interrupt; in either case an unfinished process
		// yields -1.
		if (!waiter.isProcessComplete())
		{
			LOGGER.error("Hit timeout of " + timeout + " milliseconds waiting for command to complete. "
					+ "Command: " + command[0] + " " + command[1] + " " + command[2]);
			return -1;
		}
		else
		{
			// exitValue is called only after completion, because it throws while the process is
			// still running.
			return process.exitValue();
		}
	}
}
