/*
 * Sends gateway system messages to the operating system's log: the Windows event log on Windows,
 * otherwise native syslog. The constructor picks up the shared "system-logger" and gives it a
 * level, no additivity and one platform appender only when defaults are requested and no such
 * logger exists yet. logMessage wraps each message with the application name and version using the
 * bundle's "MessageFormat" pattern, then sends it through that one static logger, which all
 * instances share.
 */
package com.seltavio.dmzgateway.server.log;

import com.seltavio.common.log4j.SyslogNativeAppender;
import com.seltavio.common.log4j.nt.NTEventLogAppender;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Denotes a log for DMZ Gateway System Messages.
 */
public class SystemLog {
    private static final String RESOURCE_BUNDLE = "com.seltavio.dmzgateway.server.log.SystemLog";
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    private static final String LOGGER_NAME = "system-logger";

    private static final String APPENDER_NAME_WINDOWS = "eventlog-appender";
    private static final String APPENDER_NAME_UNIX = "syslog-appender";
    private static final String DEFAULT_LAYOUT_PATTERN_WINDOWS = "%m";
    private static final String DEFAULT_LAYOUT_PATTERN_UNIX = "%p:%m";
    private static final String DEFAULT_SYSLOG_FACILITY = "USER";
    private static final String DEFAULT_SYSLOG_LOGOPT = "LOG_PID";

    /**
     * Read once at class load, so a missing "MessageFormat" key makes class initialization fail
     * with MissingResourceException. logMessage passes the application name as {0}, the version as
     * {1} and the message text as {2}.
     */
    private static final String MESSAGE_FORMAT = resourceBundle.getString("MessageFormat");

    private static final Logger LOGGER = Logger.getLogger(SystemLog.class);

    private final String applicationName;
    private final String applicationVersion;

    /**
     * Shared by all instances and set only in the constructor; logMessage would throw
     * NullPointerException on the synchronized block if no SystemLog had been built yet.
     */
    private static Logger systemLogger;

    public SystemLog(boolean useDefaults, String applicationName, String applicationVersion) {
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        initializeLogger(useDefaults);
    }

    /**
     * The message goes in as an argument rather than as part of the pattern, so braces or quotes
     * inside it are written as they are.
     */
    public void logMessage(final Level level, final String message) {
        synchronized (systemLogger) {
            systemLogger.log(level, MessageFormat.format(MESSAGE_FORMAT, applicationName, applicationVersion, message));
        }
    }

    private void initializeLogger(boolean useDefaults) {
        // LogManager.exists returns null only when no logger of this name is in the hierarchy yet.
        // Once any branch below has run, later constructors take the configured branch, so the
        // default appender is not added a second time.
        if (LogManager.exists(LOGGER_NAME) == null) {
            // the logger is not configured
            if (useDefaults) {
                // create a default configuration for the logger
                LOGGER.info("The System Logger \"" + LOGGER_NAME + "\" is not configured. The log will be created using the default configuration.");
                systemLogger = Logger.getLogger(LOGGER_NAME);
                // With additivity off, these messages stay out of the parent loggers' appenders,
                // and Level.ALL leaves filtering to the appender threshold.
                systemLogger.setAdditivity(false);
                systemLogger.setLevel(Level.ALL);

                if (SystemUtils.IS_OS_WINDOWS) {
                    initializeAppenderWindows();
                } else {
                    initializeAppenderUnix();
                }
            } else {
                // no configuration at all
                LOGGER.info("The System Logger \"" + LOGGER_NAME + "\" is not configured. No log will be created.");
                // Only the logger object is fetched; it gets no appender or level of its own here.
                systemLogger = Logger.getLogger(LOGGER_NAME);
            }
        } else {
            // we have a configuration
            LOGGER.info("The System Logger \"" + LOGGER_NAME + "\" is configured.");
            systemLogger = Logger.getLogger(LOGGER_NAME);
        }
    }

    private void initializeAppenderWindows() {
        try {
            NTEventLogAppender appender = new NTEventLogAppender();
            // Only the formatted text is written; unlike the Unix layout, no level prefix is
            // added.
            PatternLayout layout = new PatternLayout(DEFAULT_LAYOUT_PATTERN_WINDOWS);

            appender.setSource(applicationName);
            appender.setName(APPENDER_NAME_WINDOWS);
            appender.setLayout(layout);
            appender.setThreshold(Level.ALL);

            appender.activateOptions();
            systemLogger.addAppender(appender);
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error("Encountered linking error initializing Windows Event Log Appender. " +
                "The most likely culprit is a missing NTEventLogAppender DLL file.", e);
            // Rethrown after logging, so constructing the SystemLog fails instead of leaving the
            // logger without an appender.
            throw e;
        }
    }

    private void initializeAppenderUnix() {
        SyslogNativeAppender appender = new SyslogNativeAppender();
        // The level is prefixed, so an INFO message becomes "INFO:" followed by the formatted
        // text.
        PatternLayout layout = new PatternLayout(DEFAULT_LAYOUT_PATTERN_UNIX);

        appender.setName(APPENDER_NAME_UNIX);
        appender.setLayout(layout);
        appender.setThreshold(Level.ALL);
        appender.setIdent(applicationName);
        appender.setFacility(DEFAULT_SYSLOG_FACILITY);
        appender.setLogOpt(DEFAULT_SYSLOG_LOGOPT);

        // Must come after the setters so the ident, facility and log option take effect before the
        // appender is attached.
        appender.activateOptions();
        systemLogger.addAppender(appender);
    }
}
