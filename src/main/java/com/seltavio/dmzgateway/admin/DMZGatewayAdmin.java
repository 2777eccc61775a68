package com.seltavio.dmzgateway.admin;

import com.seltavio.common.application.Application;
import com.seltavio.common.application.ApplicationUtils;
import com.seltavio.common.help.GSHelpBroker;
import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.common.io.async.impl.nio.NioEventDispatcher;
import com.seltavio.common.log4j.LoggingUtils;
import com.seltavio.common.util.IOUtils;
import com.seltavio.common.util.LockFile;
import com.seltavio.common.util.OSUtils;
import com.seltavio.dmzgateway.server.service.AbstractDMZGatewayServerController;
import com.seltavio.dmzgateway.server.service.DMZGatewayServerControllerUnix;
import com.seltavio.dmzgateway.server.service.DMZGatewayServerControllerWindows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.help.HelpBroker;
import javax.help.HelpSetException;
import javax.help.SwingHelpUtilities;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DMZGatewayAdmin singleton application base.
 */
public class DMZGatewayAdmin extends Application
        implements DMZGatewayAdminIfc {
    /**
     * The constants below read this bundle in their initializers, and static fields initialize in
     * textual order, so the bundle must stay declared before them.
     */
    private static ResourceBundle resourceBundle =
            ResourceBundle.getBundle("com.seltavio.dmzgateway.admin.DMZGatewayAdmin"); //$NON-NLS-1$

    private static final String APPLICATION_NAME_INTERNAL =
            resourceBundle.getString("ApplicationNameInternal"); //$NON-NLS-1$
    private static final String APPLICATION_NAME_EXTERNAL =
            resourceBundle.getString("ApplicationNameExternal"); //$NON-NLS-1$
    /**
     * The lock file name is derived from the internal name, e.g. internal name "admin" gives
     * "admin.pid". It is a relative path, so it resolves against the working directory.
     */
    private static final String LOCK_FILE_NAME = APPLICATION_NAME_INTERNAL + ".pid"; //$NON-NLS-1$
    private static final Logger LOGGER = LoggerFactory.getLogger(DMZGatewayAdmin.class);

    private static final String CONFIGURATION_DIRECTORY_NAME = "conf"; //$NON-NLS-1$
    private static final String LOG_DIRECTORY_NAME = "logs"; //$NON-NLS-1$
    private static final String LOG_CONFIG_FILENAME = "admin_log_config.xml"; //$NON-NLS-1$
    private static final String LOG_CONFIG_TEMPLATE =
            "com/seltavio/dmzgateway/admin/admin_log_config.xml"; //$NON-NLS-1$
    private static final String VERSION_FILENAME = "VERSION.txt"; //$NON-NLS-1$
    private static final String LAUNCHER_FINALIZE_ID = "Launcher Finalize"; //$NON-NLS-1$

    /**
     * Each startup failure has its own nonzero exit code. A normal shutdown exits with 0.
     */
    private static final int EXIT_CODE_LOGGER_FAILURE       = 1;
    private static final int EXIT_CODE_LOCKFILE_FAILURE     = 2;
    private static final int EXIT_CODE_SERVICE_FAILURE      = 3;
    private static final int EXIT_CODE_STARTUP_FAILURE      = 4;

    private static final String DEVEL_BYPASS_MODE_KEY = "DMZDevelBypassMode"; //$NON-NLS-1$

    private static HelpBroker helpBroker = null;
    private static final String HELP_SET_NAME = "dmzgateway.hs"; //$NON-NLS-1$
    private static final String LOGO_ICON_RESOURCE =
            "com/seltavio/dmzgateway/admin/Logo_16x16.gif"; //$NON-NLS-1$
    private static ImageIcon logoIcon = null;

    private LockFile lockFile = null;
    private AbstractDMZGatewayServerController controller;

    private static boolean develBypassMode = false;

    /**
     * Constructor
     */
    protected DMZGatewayAdmin() {
        super();
        // The instance is registered before startup so that code on the startup thread can reach
        // it. setInstance keeps only the first registration.
        DMZGatewayAdminInstance.setInstance(this);
        // The constructor returns at once and main then ends. The non-daemon startup thread keeps
        // the JVM alive.
        startup();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.seltavio.dmzgateway.admin.DMZGatewayAdminIfc#getHelpBroker()
     */
    @Override
    public HelpBroker getHelpBroker() {
        return helpBroker;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.seltavio.dmzgateway.admin.DMZGatewayAdminIfc#getLogoIcon()
     */
    @Override
    public ImageIcon getLogoIcon() {
        return logoIcon;
    }

    /**
     * Application entry point.
     *
     * @param pArgs
     *            arguments.
     */
    public static void main(String[] pArgs) {
        new DMZGatewayAdmin();
    }

    /**
     * Launcher finalize protocol implementation.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "False positive accessing System.out and System.err that started when switching to Java 7.")
    private void finalizeLauncher() {
        // Prints a marker line on stdout and flushes it, so a process reading this output sees it
        // immediately. It is printed after both successful startup and error exit.
        System.out.println(LAUNCHER_FINALIZE_ID);
        System.out.flush();
    }

    /**
     * Perform startup tasks and display the administration GUI.
     */
    private void startup() {
        // Run the startup in a separate thread.
        new Thread(new StartupRunnable(), "StartupRunnable").start();
    }

    /**
     * Perform shutdown tasks and exit the application.
     */
    private void shutdown() {
        // Run the shutdown in a separate thread.
        new Thread(new ShutdownRunnable(), "ShutdownRunnable").start();
    }

    /**
     * Perform startup tasks.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "I'm fine with it catching RuntimeException here.")
    private void performStartup() {
        StringBuffer message = new StringBuffer();

        // A temporary console appender makes early log output visible before file logging is
        // configured. exitWithError never returns, so on failure the appender is not removed.
        LoggingUtils.addRootConsoleAppender();
        if (!initializeLogger(message)) {
            exitWithError(EXIT_CODE_LOGGER_FAILURE,
                          message.toString(),
                          resourceBundle.getString("LoggingErrorTitle")); //$NON-NLS-1$
        }
        LoggingUtils.removeRootConsoleAppender();

        // Add a separator line
        LOGGER.info("========== " + APPLICATION_NAME_EXTERNAL + " ==========");

        // The buffer is reused safely: initializeLogger appends only when it returns false, and
        // that path exits.
        if (!initializeLockFile(message)) {
            exitWithError(EXIT_CODE_LOCKFILE_FAILURE,
                          message.toString(),
                          resourceBundle.getString("LockFileErrorTitle")); //$NON-NLS-1$
        }

        // Boolean.valueOf is true only for "true" in any case. A missing property gives false.
        develBypassMode = Boolean.valueOf(System.getProperty(DEVEL_BYPASS_MODE_KEY));
        if (develBypassMode) {
            LOGGER.warn("Development bypass mode is active."); //$NON-NLS-1$
        }

        // Dump the system properties.
        ApplicationUtils.dumpSystemProperties();

        setApplicationNameInternal(APPLICATION_NAME_INTERNAL);
        setApplicationNameExternal(APPLICATION_NAME_EXTERNAL);
        setVersionNumber(ApplicationUtils.initializeVersionNumber(resourceBundle.getString("DefaultVersionNumber"), //$NON-NLS-1$
                                                                  VERSION_FILENAME,
                                                                  LoggerFactory.getLogger(DMZGatewayAdmin.class)));

        // The relative "logs", "conf" and lock file paths also resolve against this working
        // directory.
        setConfigurationDirectory(IOUtils.getCurrentWorkingDirectory());

        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " starting."); //$NON-NLS-1$

        // Load the logo.
        logoIcon = new ImageIcon(getClass().getClassLoader().getResource(LOGO_ICON_RESOURCE));

        // Initialize help.
        initializeHelp();

        // Set the look and feel.
        try {
            // A look-and-feel failure is logged and startup continues with the current look and
            // feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            final LookAndFeel laf = UIManager.getLookAndFeel();
            LOGGER.debug("Set look and feel to: " + laf.getName() + " - " + laf.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
            LOGGER.error("Failed to set default look and feel.", e); //$NON-NLS-1$
        }


        // Set up the AsynchronousIoSystem.
        AsynchronousIoSubsystem.init(new NioEventDispatcher());
        // Started before the frame exists; performShutdown stops it.
        AsynchronousIoSubsystem.instance().start();

        // May exit the JVM with EXIT_CODE_SERVICE_FAILURE before any frame is shown.
        initializeServiceController();

        AdminFrame adminFrame = new AdminFrame(this,
                                               new RemoteServerProxy(getConfigurationDirectory()),
                                               controller);
        // windowClosed fires only once the frame is disposed, not on a close request. Shutdown
        // then runs on its own thread.
        adminFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent pWindowEvent) {
                shutdown();
            }
        });
        adminFrame.display();

        LOGGER.info(APPLICATION_NAME_EXTERNAL + " Version: " + getVersionNumber() + " started."); //$NON-NLS-1$ //$NON-NLS-2$

        // The marker is printed last, only after the frame has been displayed.
        finalizeLauncher();
    }

    /**
     * Initialize help.
     */
    private void initializeHelp() {
        // Set content viewer UI so that external links can be opened in a browser.
        SwingHelpUtilities.setContentViewerUI("com.seltavio.common.help.ExternalLinkContentViewerUI"); //$NON-NLS-1$
        try {
            // On failure helpBroker stays null, which getHelpBroker passes on as "no help
            // available".
            helpBroker = new GSHelpBroker(HELP_SET_NAME, logoIcon.getImage());
        } catch (HelpSetException e) {
            LOGGER.error("Failed to load helpset \"" + HELP_SET_NAME + "\"", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Instantiate the gateway server controller, and verify that the service is actually installed.
     */
    private void initializeServiceController() {
        // Pick the controller implementation.
        if (develBypassMode) {
            // Bypass mode takes precedence over the OS check, so no real service controller is
            // created.
            controller = new MockGatewayServerController();
        } else if (SystemUtils.IS_OS_WINDOWS) {
            controller = new DMZGatewayServerControllerWindows();
        } else {
            controller = new DMZGatewayServerControllerUnix();
        }

        if (!controller.isServiceInstalled()) {
            exitWithError(EXIT_CODE_SERVICE_FAILURE,
                          resourceBundle.getString("ServiceNotInstalledErrorMessage"), //$NON-NLS-1$
                          resourceBundle.getString("ServiceNotInstalledErrorTitle")); //$NON-NLS-1$
        }
    }

    /**
     * Perform shutdown tasks.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_EXIT", "NP_ALWAYS_NULL"}, justification = "DM_EXIT: We actually do want to exit the JVM here. NP_ALWAYS_NULL: False positive accessing System.out and System.err that started when switching to Java 7.")
    private void performShutdown() {
        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " stopping."); //$NON-NLS-1$

        // Reached only through windowClosed, which follows initializeServiceController, so
        // controller is set by then.
        controller.stopPollingServiceState();
        AsynchronousIoSubsystem.instance().stop();

        // Unlock our lockfile.
        if (lockFile != null && lockFile.isLocked()) {
            lockFile.unlock();
        }

        LOGGER.info(APPLICATION_NAME_EXTERNAL + " stopped."); //$NON-NLS-1$
        // Buffered output is flushed because System.exit does not wait for it.
        System.out.flush();
        System.err.flush();
        System.exit(0);
    }

    /**
     * Display the given error message and terminate the JVM.
     *
     * @param pExitCode The exit code to exit with.
     * @param pErrorMessage The message to display.
     * @param pErrorTitle The title for the error display.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "False positive accessing System.out and System.err that started when switching to Java 7.")
    private void exitWithError(final int pExitCode,
                               final String pErrorMessage,
                               final String pErrorTitle) {
        // With no message, only the console line is written and the title may be null. With a
        // message, a null title throws before the lock is released or the JVM exits.
        if (pErrorMessage == null) {
            System.err.println(APPLICATION_NAME_EXTERNAL + " exiting with error code : " + pExitCode); //$NON-NLS-1$
        } else {
            if (pErrorTitle == null) {
                throw new IllegalArgumentException("pErrorTitle == null"); //$NON-NLS-1$
            }
            // The dialog is modal and owned by a throwaway frame. The exit waits until the user
            // dismisses it.
            final JFrame errorFrame = new JFrame();
            JOptionPane.showMessageDialog(errorFrame,
                                          pErrorMessage,
                                          pErrorTitle,
                                          JOptionPane.ERROR_MESSAGE);

            // Output the error message.
            System.err.println(APPLICATION_NAME_EXTERNAL + " exiting with error: " + //$NON-NLS-1$
                               pExitCode + " - " + pErrorMessage);  //$NON-NLS-1$
        }

        // lockFile is null when another process holds the lock, so a lock this process does not
        // own is never released.
        if (lockFile != null && lockFile.isLocked()) {
            lockFile.unlock();
        }

        finalizeLauncher();
        System.exit(pExitCode);
    }

    /**
     * Initialize the lockfile.
     *
     * @param pErrorBuffer String buffer to receive error messages to be shown when the lockfile
     * fails to lock.
     *
     * @return {@code true} if the lock file successfully locked.
     */
    private boolean initializeLockFile(final StringBuffer pErrorBuffer) {
        if (pErrorBuffer == null) {
            throw new IllegalArgumentException("pErrorBuffer == null"); //$NON-NLS-1$
        }

        try {
            lockFile = new LockFile(LOCK_FILE_NAME);
        } catch (IOException pEx) {
            pErrorBuffer.append(MessageFormat.format(resourceBundle.getString("LockIOExceptionErrorMessage"), //$NON-NLS-1$
                                                     LOCK_FILE_NAME, pEx.getLocalizedMessage()));
            return false;
        }

        // Already locked means another instance holds it. Clearing lockFile keeps exitWithError
        // from unlocking it.
        if (lockFile.isLocked()) {
            pErrorBuffer.append(MessageFormat.format(resourceBundle.getString("LockExistsErrorMessage"), //$NON-NLS-1$
                                                     LOCK_FILE_NAME));
            lockFile = null;
            return false;
        }

        if (!lockFile.lock(OSUtils.getPID())) {
            pErrorBuffer.append(MessageFormat.format(resourceBundle.getString("LockFailedErrorMessage"), //$NON-NLS-1$
                                                     LOCK_FILE_NAME));
            lockFile = null;
            return false;
        }

        return true;
    }

    /**
     * Initialize logging.
     *
     * @param pErrorBuffer the buffer to store any error message in. This must never be
     *            <code>null</code>.
     *
     * @return <code>true</code> if logging was initialized, <code>false</code> otherwise.
     */
    private static boolean initializeLogger(final StringBuffer pErrorBuffer) {
        if (pErrorBuffer == null) {
            throw new IllegalArgumentException("pErrorBuffer == null"); //$NON-NLS-1$
        }

        // Make the log subdirectory if it's not already present.
        final File logDirectory = new File(LOG_DIRECTORY_NAME);
        // mkdir creates a single level. If an entry with this name already exists, even as a plain
        // file, creation is skipped.
        if (!logDirectory.exists() && !logDirectory.mkdir()) {
            pErrorBuffer.append(MessageFormat.format(resourceBundle
                     .getString("LogDirectoryCreationErrorMessage"), //$NON-NLS-1$
                     LOG_DIRECTORY_NAME));
            return false;
        }

        // Make the configuration subdirectory if it's not already present.
        final File configDirectory = new File(CONFIGURATION_DIRECTORY_NAME);
        if (!configDirectory.exists() && !configDirectory.mkdir()) {
            pErrorBuffer.append(MessageFormat.format(resourceBundle
                     .getString("ConfigurationDirectoryCreationErrorMessage"), //$NON-NLS-1$
                     CONFIGURATION_DIRECTORY_NAME));
            return false;
        }

        // If there's no log config file, copy in the default one.
        final File logConfigurationFile = new File(configDirectory,
                                                   LOG_CONFIG_FILENAME);
        // The template is copied only when the file is absent, so an existing configuration is
        // never overwritten.
        if (!logConfigurationFile.exists()) {
            try {
                IOUtils.createTextFileFromResource(LOG_CONFIG_TEMPLATE,
                                                   logConfigurationFile);
            } catch (IOException pEx) {
                pErrorBuffer.append(MessageFormat.format(resourceBundle
                        .getString("LoggingIOExceptionErrorMessage"), //$NON-NLS-1$
                        pEx.getLocalizedMessage()));
                return false;
            }
        }

        // We have a log config file. Configure logging with it.
        LoggingUtils.initializeLogging(logConfigurationFile.getAbsolutePath());
        return true;
    }

    /**
     * Runnable that encapsulates the startup functionality.
     */
    private class StartupRunnable
            implements Runnable {
        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                // Exceptions are logged, shown and end the JVM, which the started I/O subsystem
                // would otherwise keep alive without a window. Errors are logged and then rethrown.
                performStartup();
            }
            catch (Exception pEx) {
                LOGGER.error("Encountered exception during startup.", pEx); //$NON-NLS-1$
                exitWithError(EXIT_CODE_STARTUP_FAILURE, pEx.toString(),
                              resourceBundle.getString("StartupErrorTitle")); //$NON-NLS-1$
            }
            catch (Error pEx) {
                LOGGER.error("Encountered error during startup.", pEx); //$NON-NLS-1$

                //rethrow error.
                throw pEx;
            }
        }
    }

    /**
     * Runnable that encapsulates the shutdown functionality.
     */
    private class ShutdownRunnable
            implements Runnable {
        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                // As in startup, exceptions are only logged, so a failure before System.exit
                // leaves the JVM running.
                performShutdown();
            }
            catch (Exception pEx) {
                LOGGER.error("Encountered exception during shutdown.", pEx); //$NON-NLS-1$
            }
            catch (Error pEx) {
                LOGGER.error("Encountered error during shutdown.", pEx); //$NON-NLS-1$

                //rethrow error.
                throw pEx;
            }
        }
    }
}
