package com.seltavio.common.io.async;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsynchronousIoSubsystem {

	private static final Logger LOGGER = LoggerFactory.getLogger(AsynchronousIoSubsystem.class);
	private static AsynchronousIoSubsystem subsystemInstance;
	private boolean started;

	/**
	 * Process-wide singleton. Install it before any channel create() call; instance() returns null
	 * until then.
	 */
	public static void init(AsynchronousIoSubsystem instance) {
		subsystemInstance = instance;
	}

	public static AsynchronousIoSubsystem instance() {
		return subsystemInstance;
	}

	/**
	 * Checking and setting the flag under the lock makes start idempotent, so executeStart runs
	 * once per start/stop cycle.
	 */
	public void start() {
		synchronized(this) {
			if (!started) {
				started = true;
				executeStart();
			}
		}
	}

	public void stop() {
		synchronized (this) {
			if (started) {
				// Cleared before executeStop, so a stop interrupted midway still counts as
				// stopped. A later start() then calls executeStart again.
				started = false;
				try {
					executeStop();
				} catch (InterruptedException ex) {
					LOGGER.error("Caught exception while attempting to stop", ex);
				}
			}
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "I'm going with if it ain't broke, don't fix. See comment below.")
	public boolean isStarted() {
		// There is a FindBugs error associated with returning a non-final member field in an unsynchronized context.
		// We are not synchronizing here on purpose.
		// It is a momentary boolean. It doesn't matter whether it is up or not.
		return started;
	}

	protected abstract AsynchronousIOChannel createIOChannel() throws IOException;

	protected abstract AsynchronousServerChannel createServerChannel(InetSocketAddress localAddr) throws IOException;

	protected abstract AsynchronousServerChannel createServerChannel(InetSocketAddress localAddr, int backlog) throws IOException;

	protected abstract void executeStart();

	protected abstract void executeStop() throws InterruptedException;
}
