package com.seltavio.dmzgateway.server;

import com.seltavio.common.log4j.LoggingUtils;

import java.io.IOException;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The implementation of Java Service Wrapper's {@link org.tanukisoftware.wrapper.WrapperListener} for the DMZ Gateway
 * Server.
 *
 */
public final class DMZGatewayServerWrapperListener implements WrapperListener {
    // CHECKSTYLE_BRANCH: 3
    private static final Logger LOGGER = LoggerFactory.getLogger(DMZGatewayServerWrapperListener.class);

    private DMZGatewayServer server = null;

    /**
     * Privatize the class constructor.
     */
    private DMZGatewayServerWrapperListener() {
        super();
    }

    /**
     * Invoked from {@link org.tanukisoftware.wrapper.WrapperManager#start(org.tanukisoftware.wrapper.WrapperListener, String[])}
     * as the entry point of the service.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "False positive accessing System.out and System.err that started when switching to Java 7.")
    public Integer start(String[] args) {
        int exitCode = DMZGatewayServer.EXIT_CODE_SUCCESS;
        // The root console appender stays in place only while external initialization runs. On
        // success it is removed before normal logging starts. On failure it is left in place and
        // start returns 1.
        LoggingUtils.addRootConsoleAppender();
        if (DMZGatewayServer.performExternalInitialization()) {
            LoggingUtils.removeRootConsoleAppender();

            // Exit codes returned to the wrapper: 3 for InstantiationException, 4 for IOException
            // and 5 for any other exception. The catch for Exception must stay last, or the
            // narrower clauses become unreachable.
            try {
                LOGGER.info("========== " + DMZGatewayServer.APPLICATION_NAME_EXTERNAL + " ==========");

                this.server = new DMZGatewayServer();
                this.server.initialize();
                this.server.startup();

                // Keeps the JVM alive independently of the threads owned by the Java service wrapper.
                (new Thread(new JVMKeepaliveRunnable(), "DMZGatewayServerWrapperListener:JVMKeepaliveThread")).start();
            } catch (InstantiationException e) {
                LOGGER.error("Failed to create " + DMZGatewayServer.APPLICATION_NAME_EXTERNAL, e);
                exitCode = DMZGatewayServer.EXIT_CODE_FAILED_INITIALIZATION;
            } catch (IOException e) {
                LOGGER.error("Failed to create " + DMZGatewayServer.APPLICATION_NAME_EXTERNAL, e);
                exitCode = DMZGatewayServer.EXIT_CODE_IO_ERROR;
            } catch (Exception e) {
                LOGGER.error("Failed to create " + DMZGatewayServer.APPLICATION_NAME_EXTERNAL, e);
                exitCode = DMZGatewayServer.EXIT_CODE_GENERAL_ERROR;
            }
        } else {
            exitCode = DMZGatewayServer.EXIT_CODE_FAILED_EXTERNAL_INITIALIZATION;
        }

        // Both streams are flushed on every path, so buffered console output is written before
        // control returns to the wrapper.
        System.out.flush();
        System.err.flush();

        if (exitCode == DMZGatewayServer.EXIT_CODE_SUCCESS) {
            // A JVM id of 1 or less is reported as a first start. A larger id is reported as the
            // restart count; for example, id 3 logs "Restart count: 3".
            if (WrapperManager.getJVMId() <= 1) {
                LOGGER.debug("Server started.");
                server.getSystemLog().logMessage(Level.INFO, "The service was started.");
            } else {
                LOGGER.debug("Server restarted. (Start count: " + WrapperManager.getJVMId() + ")");
                server.getSystemLog().logMessage(Level.INFO, "The service was restarted. (Restart count: "
                        + WrapperManager.getJVMId() + ")");
            }
            // Returning null tells the wrapper the application started. Any Integer is taken as an
            // exit code.
            return null;
        } else {
            LOGGER.debug("Failed to start server. Returning exit code: " + exitCode);
            // The server is still null if its constructor threw. A failure while logging is caught
            // so that it cannot replace the exit code being returned.
            if (server != null && server.getSystemLog() != null) {
                try {
                    server.getSystemLog().logMessage(Level.ERROR, "Failed to start service. (Exit code: "
                            + exitCode + ")");
                } catch (Exception e) {
                    LOGGER.error("Failed to log system event message due to exception.", e);
                }
            }
            return exitCode;
        }
    }

    /**
     * Invoked from {@link org.tanukisoftware.wrapper.WrapperManager#start(org.tanukisoftware.wrapper.WrapperListener, String[])}
     * as the final call once the application has been shut down.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "False positive accessing System.out and System.err that started when switching to Java 7.")
    public int stop(int exitCode) {
        // The server is null when start failed before construction.
        if (server != null) {
            server.shutdown();
        }

        System.out.flush();
        System.err.flush();

        // With no server, 5 is returned whatever exit code the wrapper passed in.
        if (server == null) {
            LOGGER.debug("Server stopped with exit code: 5 (Server is null)");
            return 5;
        } else {
            LOGGER.debug("Server stopped with exit code: " + server.getExitCode());

            // A zero server exit code keeps the wrapper's exit code. A non-zero one replaces it.
            if (server.getExitCode() == DMZGatewayServer.EXIT_CODE_SUCCESS) {
                server.getSystemLog().logMessage(Level.INFO, "The service was stopped.");
                return exitCode;
            } else {
                server.getSystemLog().logMessage(Level.WARN, "The service was stopped. (Exit code: "
                        + server.getExitCode() + ")");
                return server.getExitCode();
            }
        }
    }

    /**
     * Invoked from {@link org.tanukisoftware.wrapper.WrapperManager#start(org.tanukisoftware.wrapper.WrapperListener, String[])}
     * anytime a system event (such as logoff) takes place.
     */
    public void controlEvent(int event) {
        // A logoff is ignored when running as a service or when user logoffs are set to be
        // ignored. Every other event, including any other logoff, stops the JVM with exit code 0.
        if (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT
                && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs())) {
            // Ignore this event.
            return;
        } else {
            WrapperManager.stop(0);
            // Will not get here.
        }
    }

    /**
     * Main for the service.  Start the service wrapper by passing in an instance of the server responsible for
     * managing this application along with all command line arguments forwarded from the command line's arguments.
     *
     * @param args  command line arguments
     */
    public static void main(String[] args) {
        // The constructor is private, so this is the only instance ever created.
        WrapperManager.start(new DMZGatewayServerWrapperListener(), args);
    }

    /**
     * Runs forever on a non-daemon thread, so the JVM never exits for lack of live threads.
     * Interrupts are swallowed and sleeping resumes every 60000 ms (one minute).
     */
    private static class JVMKeepaliveRunnable implements Runnable {
        public JVMKeepaliveRunnable() {
            super();
        }

        public void run() {
            while (true) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // Do nothing.
                }
            }
        }
    }

}
