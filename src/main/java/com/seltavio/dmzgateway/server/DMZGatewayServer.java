package com.seltavio.dmzgateway.server;

import com.seltavio.common.application.Application;
import com.seltavio.common.application.ApplicationState;
import com.seltavio.common.application.ApplicationStateEnum;
import com.seltavio.common.application.ApplicationUtils;
import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.common.io.async.impl.nio.NioEventDispatcher;
import com.seltavio.common.log4j.LoggingUtils;
import com.seltavio.common.util.IOUtils;
import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.profile.ProfileConfig;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.server.log.SystemLog;
import com.seltavio.dmzgateway.server.log.W3CLog;
import com.seltavio.dmzgateway.server.statistics.StatisticsLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core of the DMZ Gateway server. It manages the "Peer Notification Channels" (PNCs),
 * statistics logging and the optional administration channel.
 */
public class DMZGatewayServer extends Application implements DMZGatewayServerIfc
{
    private static final String RESOURCE_BUNDLE = "com.seltavio.dmzgateway.server.DMZGatewayServer"; //$NON-NLS-1$
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    // Possible exit codes resulting from server execution.
    
    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_FAILED_EXTERNAL_INITIALIZATION = 1;
    public static final int EXIT_CODE_FAILED_CONSTRUCTOR = 2;
    public static final int EXIT_CODE_FAILED_INITIALIZATION = 3;
    public static final int EXIT_CODE_IO_ERROR = 4;
    public static final int EXIT_CODE_GENERAL_ERROR = 5;

    protected static final String SHARED_CONFIGURATION_DIRECTORY_KEY = "DMZSharedConfigurationDirectory"; //$NON-NLS-1$
    protected static final String APPLICATION_NAME_EXTERNAL = resourceBundle.getString("ApplicationNameExternal"); //$NON-NLS-1$
    private static final String APPLICATION_NAME_INTERNAL = resourceBundle.getString("ApplicationNameInternal"); //$NON-NLS-1$
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DMZGatewayServer.class);

    private static final String CONFIGURATION_DIRECTORY_NAME = "conf"; //$NON-NLS-1$
    private static final String LOG_DIRECTORY_NAME = "logs"; //$NON-NLS-1$
    private static final String LOG_CONFIG_FILENAME = "server_log_config.xml"; //$NON-NLS-1$
    private static final String LOG_CONFIG_TEMPLATE_WINDOWS = "com/seltavio/dmzgateway/server/server_log_config_windows.xml"; //$NON-NLS-1$
    private static final String LOG_CONFIG_TEMPLATE_UNIX = "com/seltavio/dmzgateway/server/server_log_config_unix.xml"; //$NON-NLS-1$
    private static final String VERSION_FILENAME = "VERSION.txt"; //$NON-NLS-1$

    // The result code from executing "main"
    
    private int exitCode = EXIT_CODE_SUCCESS;
    
    // Variables representing server state follow
    
    private DMZGatewayServerConfig serverConfig = null;
    private ProfileManager profileManager = null;
    private SystemLog systemLog = null;
    private W3CLog w3cLog = null;

    private PeerNotificationChannelManager peerNotificationChannelManager;
    private StatisticsLogger statisticsLogger;
    private ConfigurationManager configurationManager;

    private AdministrationChannel administrationChannel;
    
    // Constructor and accessors, mutators, and overrides follow
    
    protected DMZGatewayServer()
    {
        // Register this instance as this process's (singleton) server instance.

        DMZGatewayServerInstance.setInstance(this);
        
        // Set the initial state as UNINITIALIZED.
        
        setApplicationState(ApplicationStateEnum.UNINITIALIZED);
    }
    
    /**
     * Returns the exit code that the server used when exiting.
     * @return The exit code that the server used when exiting.
     */
    
    public int getExitCode() {
        return exitCode;
    }
    
    /**
     * Returns the "effective" PNC keep-alive period for the specified profile; i.e., the global PNC
     * keep-alive period if the profile's keep-alive period is unspecified, or the profile-specific
     * PNC keep-alive period if the profile's keep-alive period is specified.
     * @param pProfile The profile.
     * @return The "effective" PNC keep-alive period for the specified profile
     * @throws IllegalArgumentException if pProfile is unspecified.
     */
    
    public long getEffectivePNCKeepalivePeriod(Profile pProfile) {
        // Example: a profile that specifies 10000 ms gets 10000, and one that does not gets the
        // global period, 30000 ms by default. This reads serverConfig, so call it only once a
        // configuration has been set.
        if (pProfile == null) {
            throw new IllegalArgumentException("pProfile == null"); //$NON-NLS-1$
        }
        ProfileConfig profileConfig = pProfile.getProfileConfig();
        if (profileConfig == null) {
            throw new IllegalArgumentException("pProfile.getProfileConfig() == null"); //$NON-NLS-1$
        }
        long pncKeepalivePeriod;
        if (profileConfig.isPNCKeepalivePeriodSpecified()) {
            pncKeepalivePeriod = profileConfig.getPNCKeepalivePeriod();
        }
        else {
            pncKeepalivePeriod = serverConfig.getGlobalPNCKeepalivePeriod();
        }
        return pncKeepalivePeriod;
    }

    // Overridden accessors and mutators follow

    @Override
    public DMZGatewayServerConfig getConfiguration() {
        return serverConfig;
    }
    
    @Override
    public void setConfiguration(DMZGatewayServerConfig pServerConfig) {
        serverConfig = pServerConfig;
    }
    
    @Override
    public ProfileManager getProfileManager() {
        return profileManager;
    }
    
    @Override
    public void setProfileManager(ProfileManager pProfileManager) {
        profileManager = pProfileManager;
    }
    
    @Override
    public SystemLog getSystemLog() {
        return systemLog;
    }
    
    @Override
    public W3CLog getW3CLog() {
        return w3cLog;
    }
    
    protected PeerNotificationChannelManager getPeerNotificationChannelManager() {
        return peerNotificationChannelManager;
    }

    protected StatisticsLogger getStatisticsLogger() {
        return statisticsLogger;
    }
    
    protected AdministrationChannel getAdministrationChannel() {
        return administrationChannel;
    }
    
    // The first phase of two-phase server construction
    
    public void initialize() throws InstantiationException, IOException
    {
        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " initializing"); //$NON-NLS-1$
        
        // Once we enter this method, the state goes to INITIALIZING, until we set it to INITIALIZED
        // at the end of this method.
        
        getApplicationState().setState(ApplicationStateEnum.INITIALIZING);
        
        // Dump system properties first, to help with diagnosing errors...
        
        ApplicationUtils.dumpSystemProperties();
        
        // Initialize our application names.
        
        setApplicationNameInternal(APPLICATION_NAME_INTERNAL);
        setApplicationNameExternal(APPLICATION_NAME_EXTERNAL);

        // The version number is read from the VERSION.txt file, with the value in our resource
        // bundle as the default.
        
        setVersionNumber(ApplicationUtils.initializeVersionNumber(
                resourceBundle.getString("DefaultVersionNumber"),
                VERSION_FILENAME,
                LoggerFactory.getLogger(DMZGatewayServer.class)));
        
        // Create the W3C log and the system log.
        
        w3cLog = new W3CLog(true, getApplicationNameExternal(), getVersionNumber());
        // Both logs take the application name and version number, so those must be set before the
        // logs are created.
        systemLog = new SystemLog(true, getApplicationNameExternal(), getVersionNumber());
        
        // Initialize the configuration directory and load the configuration
        
        initializeSharedConfigurationDirectory();
        
        // This needs the configuration directory set just above. A false result becomes an
        // InstantiationException, which main maps to exit code 3.
        if (!loadConfiguration()) {
            throw new InstantiationException("Failed to load configuration");
        }
        
        // Initialize the asynchronous I/O subsystem...
        
        AsynchronousIoSubsystem.init(new NioEventDispatcher());
        
        // Create the peer notification channel manager...
        
        peerNotificationChannelManager =
                new PeerNotificationChannelManager(getConfiguration(), getProfileManager());

        // Create the statistics logger...
        
        statisticsLogger = new StatisticsLogger(peerNotificationChannelManager, true);

        // Initialize the optional administration channel on the loopback address...

        if (getConfiguration().isAdminPortEnabled()) {
            // InetAddress.getByName(null) returns the loopback address, so the admin channel
            // listens only on this host. With the default port of 0, the address carries port 0,
            // which on bind means any free port.
            InetAddress addr = InetAddress.getByName(null);
            InetSocketAddress adminAddr = new InetSocketAddress(addr, getConfiguration().getAdminPort());
            // This must run after loadConfiguration, which creates the configurationManager handed
            // to the channel. Moving it earlier would pass null.
            administrationChannel = new AdministrationChannel(this, configurationManager, adminAddr);
        }
        
        // Change the state to INITIALIZED once we've reached this point
        
        getApplicationState().setState(ApplicationStateEnum.INITIALIZED);
        
        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " initialized"); //$NON-NLS-1$
    }

    // The second phase of two-phase server construction
    
    public void startup() throws IOException
    {
        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " starting."); //$NON-NLS-1$
        
        // startup assumes initialize has completed. It uses the I/O subsystem, the PNC manager and
        // the statistics logger created there.
        setApplicationState(ApplicationStateEnum.STARTING);
        
        // Start the asynchronous I/O subsystem
        
        AsynchronousIoSubsystem.instance().start();
        
        // Start the peer notification channel manager...
        
        getPeerNotificationChannelManager().start();

        // If administrative port is enabled, start it...
        
        if (getAdministrationChannel() != null) {
            getAdministrationChannel().start();
        }
        
        // Start statistics logging if enabled...
        
        if (getConfiguration().isStatisticsLoggingEnabled()) {
            long loggingPeriod = getConfiguration().getStatisticsLoggingPeriod();
            LOGGER.info("Statistics logging enabled; logging interval = " +
                        loggingPeriod + " millisecond(s).");
            // The period is in milliseconds; for example, the default of 300000 logs every 5
            // minutes.
            getStatisticsLogger().start(loggingPeriod);
        }
        
        LOGGER.info(APPLICATION_NAME_EXTERNAL + " Version: " +
                    getVersionNumber() + " started."); //$NON-NLS-1$
        
        setApplicationState(ApplicationStateEnum.STARTED);
    }
    
    public void shutdown()
    {
        // If our state is already STOPPING or STOPPED, calling this method has no effect. The state
        // check and the change to STOPPING are done while holding the state's monitor, so only one
        // caller performs the shutdown.
        
        ApplicationState applicationState = getApplicationState();
        
        synchronized (applicationState) {
            
            if ((applicationState.getState() == ApplicationStateEnum.STOPPING) ||
                (applicationState.getState() == ApplicationStateEnum.STOPPED)) {
                
                LOGGER.debug("Shutdown called while shutdown already in progress..."); //$NON-NLS-1$
                
                return;
            }
            
            applicationState.setState(ApplicationStateEnum.STOPPING);
        }
        
        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " stopping."); //$NON-NLS-1$
        
        // Stop the statistics logger...
        
        getStatisticsLogger().stop();
        
        // Stop the peer notification channel manager...
        
        getPeerNotificationChannelManager().stop();

        // Stop the asynchronous I/O subsystem (after stopping the peer notification channel manager)
        
        AsynchronousIoSubsystem.instance().stop();

        // If administrative port is running, stop it...

        if (getAdministrationChannel() != null) {
            getAdministrationChannel().stop();
        }
        
        // Only the caller that moved the state to STOPPING gets here. This cannot overwrite a code
        // set by abort, because once abort has set STOPPING a later shutdown returns early.
        exitCode = EXIT_CODE_SUCCESS;
        
        applicationState.setState(ApplicationStateEnum.STOPPED);
        
        LOGGER.info(APPLICATION_NAME_EXTERNAL + " stopped."); //$NON-NLS-1$
    }

    /**
     * Waits until the server reaches the STOPPED state and returns the exit code that the server
     * used when exiting. Interruptions while waiting are ignored.
     * @return The exit code as described in the EXIT_CODE_* constants of this class
     */

    public int waitForExit()
    {
        ApplicationState applicationState = getApplicationState();
        synchronized (applicationState) {
            // The state is re-checked in a loop rather than after a single wait, so spurious
            // wakeups and ignored interrupts do not end the wait early.
            while (applicationState.getState() != ApplicationStateEnum.STOPPED) {
                try {
                    applicationState.wait();
                }
                catch (InterruptedException ignore) {}
            }
            
            return exitCode;
        }
    }
    
    public void abort(int pExitCode)
    {
        ApplicationState applicationState = getApplicationState();
        // This is the same guard as in shutdown. Whichever of shutdown or abort first moves the
        // state to STOPPING proceeds, and the other returns.
        synchronized (applicationState) {
            if ((applicationState.getState() == ApplicationStateEnum.STOPPING) ||
                (applicationState.getState() == ApplicationStateEnum.STOPPED)) {
                LOGGER.debug("Abort called while shutdown already in progress..."); //$NON-NLS-1$
                return;
            }
            applicationState.setState(ApplicationStateEnum.STOPPING);
        }
        
        LOGGER.debug(APPLICATION_NAME_EXTERNAL + " aborting."); //$NON-NLS-1$

        // abort stops none of the components. It only records the code and sets STOPPED, which
        // releases waitForExit so that main passes this code to System.exit.
        exitCode = pExitCode;

        applicationState.setState(ApplicationStateEnum.STOPPED);
        
        LOGGER.info(APPLICATION_NAME_EXTERNAL + " aborted with exit code: " + exitCode); //$NON-NLS-1$
    }
    
    /**
     * This uses the configuration manager created in loadConfiguration, so initialize must have
     * loaded the configuration first.
     */
    public final boolean saveConfiguration() {
        return configurationManager.saveConfiguration(this);
    }
    
    // Main method follows

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL",
        justification = "False positive accessing System.out and System.err that started when switching to Java 7.")
    public static final void main(String[] args)
    {
        int exitCode = EXIT_CODE_SUCCESS;
        
        // If logging setup fails, no server is constructed and the process exits with code 1.
        if (performExternalInitialization()) {
            try {
                LOGGER.info("========== " + APPLICATION_NAME_EXTERNAL + " ==========");
                
                DMZGatewayServer server = new DMZGatewayServer();
                
                server.initialize();
                
                server.startup();
                
                exitCode = server.waitForExit();
            }
            catch (InstantiationException e) {
                LOGGER.error("Failed to create " + APPLICATION_NAME_EXTERNAL, e); //$NON-NLS-1$
                // This exception comes from an unusable shared configuration directory or from a
                // failed configuration load.
                exitCode = EXIT_CODE_FAILED_INITIALIZATION;
            }
            catch (IOException e) {
                LOGGER.error("Failed to create " + APPLICATION_NAME_EXTERNAL, e); //$NON-NLS-1$
                exitCode = EXIT_CODE_IO_ERROR;
            }
            catch (Exception e) {
                LOGGER.error("Failed to create " + APPLICATION_NAME_EXTERNAL, e); //$NON-NLS-1$
                exitCode = EXIT_CODE_GENERAL_ERROR;
            }
            catch (Error e) {
                LOGGER.error("Failed to create " + APPLICATION_NAME_EXTERNAL, e); //$NON-NLS-1$
                exitCode = EXIT_CODE_GENERAL_ERROR;
            }
        }
        else {
            exitCode = EXIT_CODE_FAILED_EXTERNAL_INITIALIZATION;
        }
        
        // Console output is flushed before System.exit ends the JVM. System.exit is reached on
        // every outcome, including success.
        System.out.flush();
        System.err.flush();
        
        LOGGER.debug("Exiting with code: " + exitCode);
        
        System.exit(exitCode);
    }
    
    // Private methods and static methods follow
    
    /**
     * Performs initialization required prior to instantiating the server: installs a console
     * appender while logging is initialized, and removes it again on success.
     * @return TRUE if successful, FALSE otherwise.
     */
    
    protected static boolean performExternalInitialization()
    {
        // The console appender lets errors during logging setup reach the console, since no log
        // configuration is active yet.
        LoggingUtils.addRootConsoleAppender();
        
        if (!initializeLogger()) {
            // On failure the console appender stays in place, so the errors logged by
            // initializeLogger remain visible on the console.
            return false;
        }
        
        LoggingUtils.removeRootConsoleAppender();
        
        return true;
    }

    /**
     * Initializes the logger, providing it an appropriate log configuration if one did not exist
     * previously.
     * @return TRUE if successful, FALSE otherwise.
     */
    
    private static boolean initializeLogger()
    {
        // Create the logs and configuration directories for logging. If we can't create them,
        // initialization fails.
        
        File logDirectory = new File(LOG_DIRECTORY_NAME); // Relative to CWD
        
        // The path is relative to the current working directory, and mkdir creates only this one
        // level.
        if (!logDirectory.exists() && !logDirectory.mkdir()) {
            LOGGER.error(APPLICATION_NAME_EXTERNAL + " failed to create log directory: \"" + //$NON-NLS-1$
                           LOG_DIRECTORY_NAME + "\""); //$NON-NLS-1$
            return false;
        }
        
        File configDirectory = new File(CONFIGURATION_DIRECTORY_NAME); // Relative to CWD
        
        if (!configDirectory.exists() && !configDirectory.mkdir()) {
            LOGGER.error(APPLICATION_NAME_EXTERNAL + " failed to create configuration directory: \"" + //$NON-NLS-1$
                           CONFIGURATION_DIRECTORY_NAME + "\""); //$NON-NLS-1$
            return false;
        }
        
        // If the logging configuration file doesn't exist, create it from the template file that we
        // provide with the DMZ Gateway product.
        
        File logConfigFile = new File(configDirectory, LOG_CONFIG_FILENAME);
        
        // An existing file is never overwritten, so edits to the logging configuration survive
        // restarts. The OS-specific template is used only when the file is absent.
        if (!logConfigFile.exists()) {
            
            try {
                // Create the configuration file for logging by reading the OS-specific template
                // resource and writing its contents to the configuration file
                
                if (SystemUtils.IS_OS_WINDOWS) {
                    IOUtils.createTextFileFromResource(LOG_CONFIG_TEMPLATE_WINDOWS,
                                                       logConfigFile);
                }
                else {
                    IOUtils.createTextFileFromResource(LOG_CONFIG_TEMPLATE_UNIX,
                                                       logConfigFile);
                }
            }
            catch (IOException e) {
                // A failure to create the configuration file fails the initialization.
                
                LOGGER.error(APPLICATION_NAME_EXTERNAL + " failed to create log configuration file with error: " + //$NON-NLS-1$
                             e.getLocalizedMessage());
                
                return false;
            }
        }
        
        // Configure logging from the configuration file; its contents are not validated here.
        
        try {
            // Only UnsatisfiedLinkError is caught here. Other exceptions and errors from
            // initializeLogging propagate out of this method.
            LoggingUtils.initializeLogging(logConfigFile.getAbsolutePath());
            return true;
        }
        catch (UnsatisfiedLinkError e) {
            // The NTEventLogAppender needs a native DLL; if it can't be found an
            // UnsatisfiedLinkError is thrown.
            LOGGER.error("Encountered linking error initializing logging. " + //$NON-NLS-1$
                           "The most likely culprit is a missing NTEventLogAppender DLL file. " + //$NON-NLS-1$
                           "Error: " + e.getMessage()); //$NON-NLS-1$
            return false;
        }
    }

    // Initialize the shared configuration directory for the DMZ Gateway. If the system property is
    // specified and names an existing directory, or one that can be created, it is used; otherwise
    // an appropriate error is reported. If the system property isn't specified (or is blank), the
    // current working directory is used for load/save of configuration.

    private void initializeSharedConfigurationDirectory()
            throws InstantiationException
    {
        // Default the configuration directory to the current working directory.
        
        setConfigurationDirectory(IOUtils.getCurrentWorkingDirectory());
        
        // Get the system property; a missing or blank value is ignored.
        
        String sharedConfiguration = System.getProperty(SHARED_CONFIGURATION_DIRECTORY_KEY);
        
        if (sharedConfiguration != null) {
            
            sharedConfiguration = sharedConfiguration.trim();

            if (sharedConfiguration.length() > 0) {
           
                // The value was trimmed above, so " /data/dmz " becomes "/data/dmz", and an
                // all-blank value leaves the working directory in effect. mkdir below creates only
                // the last path element, so a path whose parent is missing fails with
                // InstantiationException.
                File configDirectory = new File(sharedConfiguration);
               
                if (configDirectory.exists()) {
                   
                    // If the path exists, verify it is a directory; fail if not.

                    if (configDirectory.isDirectory()) {
                        setConfigurationDirectory(configDirectory);
                    }
                    else {
                        throw new InstantiationException("Failed to create shared configuration directory \"" +
                                                         sharedConfiguration + "\" specified in System Property \"" +
                                                         SHARED_CONFIGURATION_DIRECTORY_KEY + "\". Path is not a directory");
                    }
                }
                else {
                   
                    // The directory doesn't exist so try to create it; if we can't create it, throw
                    // an exception with an appropriate error message.

                    if (configDirectory.mkdir()) {
                       
                        LOGGER.info("Created shared configuration directory \"" + configDirectory.getAbsolutePath() + "\"");
                       
                        setConfigurationDirectory(configDirectory);
                    }
                    else {
                        throw new InstantiationException("Failed to create shared configuration directory \"" +
                                                         sharedConfiguration + "\" specified in System Property \"" +
                                                         SHARED_CONFIGURATION_DIRECTORY_KEY + "\". Please ensure " +
                                                         "the path is valid and the appropriate security permissions " +
                                                         "have been configured to allow access to the path.");
                    }
                }
            }
        }

        LOGGER.info("Using shared configuration directory \"" + getConfigurationDirectory().getAbsolutePath() + "\"");
    }
    
    /**
     * Loads this server's configuration from the configuration directory.
     * 
     * @return TRUE if the configuration is loaded, FALSE if not.
     */

    private boolean loadConfiguration()
    {
        // The configuration manager is kept in a member variable so it can also be used for saving
        // the configuration.

        configurationManager = new ConfigurationManager(getConfigurationDirectory());

        // The manager is kept in a field because saveConfiguration reuses the same manager and
        // directory.
        return configurationManager.loadConfiguration(this);
    }
}
