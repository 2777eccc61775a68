/*
 * Writes one line per gateway connection event to a W3C-style extended log through the shared
 * "w3c-logger". The constructor makes sure that logger has a W3CLogRollingFileAppender named
 * "w3c-file-appender" carrying the application name, version and field list. It either creates a
 * default rolling file appender or fills in one the log4j configuration already defined.
 * logMessage builds a space-separated line in a per-instance buffer, encoding each value with
 * w3cEncode, and passes it to the logger. logVerbose makes the same call but is gated only on the
 * server's verbose setting.
 */
package com.seltavio.dmzgateway.server.log;

import com.seltavio.dmzgateway.server.DMZGatewayServerInstance;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.CharUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class W3CLog {
    private static final String LOGGER_NAME = "w3c-logger";

    private static final String APPENDER_NAME = "w3c-file-appender";
    private static final String DEFAULT_LAYOUT_PATTERN = "%m%n";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DEFAULT_LOG_FILENAME = "logs/DMZActivity.log";
    private static final int DEFAULT_MAX_BACKUP_INDEX = 10;
    private static final String DEFAULT_MAX_FILE_SIZE = "10MB";
    /**
     * The appender writes this list into the file header. logMessage emits its columns in the same
     * order, and the space inside the date pattern fills both the date and the time field.
     */
    private static final String DEFAULT_FIELDS = "date time status rs-ip rs-comment s-ip s-comment c-ip c-comment";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final int INITIAL_STRINGBUILDER_CAPACITY = 2048;

    private static final Logger LOGGER = Logger.getLogger(W3CLog.class);

    private final String applicationName;
    private final String applicationVersion;
    private final String fields;
    /**
     * Reused for every line and cleared at the start of each call; locking on it keeps concurrent
     * calls on one instance from mixing their text.
     */
    private final StringBuilder stringBuilder = new StringBuilder(INITIAL_STRINGBUILDER_CAPACITY);
    /**
     * Scratch buffer for w3cEncode, with its own lock because w3cEncode runs while the
     * stringBuilder lock is already held.
     */
    private final StringBuilder encodeBuilder = new StringBuilder(INITIAL_STRINGBUILDER_CAPACITY);

    /**
     * Static and reassigned by each constructor, so every instance logs through the same named
     * logger.
     */
    private static Logger w3cLogger;

    public W3CLog(boolean useDefaults, String applicationName, String applicationVersion) {
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.fields = DEFAULT_FIELDS;
        initializeLogger(useDefaults);
    }

    public void logMessage(Level level, W3CStatusEnum status, String rsIp, int rsPort, String rsComment,
        String sIp, int sPort, String sComment, String cIp, int cPort, String cComment) {
        // FATAL, ERROR, WARN and INFO are always written; any other level, such as DEBUG, is
        // written only when verbose logging is enabled in the server configuration. The test
        // compares by reference against the Level constants.
        if (level == Level.FATAL || level == Level.ERROR || level == Level.WARN || level == Level.INFO ||
            DMZGatewayServerInstance.getInstance().getConfiguration().isVerboseLoggingEnabled()) {
            synchronized (stringBuilder) {
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(DATE_FORMAT.format(new Date()));
                stringBuilder.append(' ');
                // The numeric status is written, 0 for FAILURE and 1 for SUCCESS, not its name.
                stringBuilder.append(status.getValue());
                stringBuilder.append(' ');

                // A null address becomes the placeholder "-" and the port is then ignored.
                // Otherwise the encoded address is followed by ":" and the port, so an address
                // with port 443 ends in ":443".
                if (rsIp == null) {
                    stringBuilder.append('-');
                } else {
                    stringBuilder.append(w3cEncode(rsIp));
                    stringBuilder.append(':');
                    stringBuilder.append(rsPort);
                }

                stringBuilder.append(' ');

                // Each null comment likewise becomes "-", so every line has the same number of
                // fields.
                if (rsComment == null) {
                    stringBuilder.append('-');
                } else {
                    stringBuilder.append(w3cEncode(rsComment));
                }

                stringBuilder.append(' ');

                if (sIp == null) {
                    stringBuilder.append('-');
                } else {
                    stringBuilder.append(w3cEncode(sIp));
                    stringBuilder.append(':');
                    stringBuilder.append(sPort);
                }

                stringBuilder.append(' ');

                if (sComment == null) {
                    stringBuilder.append('-');
                } else {
                    stringBuilder.append(w3cEncode(sComment));
                }

                stringBuilder.append(' ');

                if (cIp == null) {
                    stringBuilder.append('-');
                } else {
                    stringBuilder.append(w3cEncode(cIp));
                    stringBuilder.append(':');
                    stringBuilder.append(cPort);
                }

                stringBuilder.append(' ');

                if (cComment == null) {
                    stringBuilder.append('-');
                } else {
                    stringBuilder.append(w3cEncode(cComment));
                }

                stringBuilder.append(' ');

                // toString copies the buffer, so clearing it on the next call cannot alter text
                // already handed to the logger.
                w3cLogger.log(level, stringBuilder.toString());
            }
        }
    }

    public void logVerbose(Level level, W3CStatusEnum status, String rsIp, int rsPort, String rsComment,
        String sIp, int sPort, String sComment, String cIp, int cPort, String cComment) {
        // The level plays no part here: nothing is logged unless verbose logging is on, and in
        // that case logMessage's own check passes for every level.
        if (DMZGatewayServerInstance.getInstance().getConfiguration().isVerboseLoggingEnabled()) {
            logMessage(level, status, rsIp, rsPort, rsComment, sIp, sPort, sComment, cIp, cPort, cComment);
        }
    }

    /**
     * Replaces every character outside printable ASCII (32 to 126), and the space itself, with
     * '+', so a value cannot split into extra fields. For example, "Login failed\n" becomes
     * "Login+failed+". A null argument would throw NullPointerException, which is why the callers
     * check for null first.
     */
    private String w3cEncode(String s) {
        synchronized (encodeBuilder) {
            encodeBuilder.delete(0, encodeBuilder.length());

            for (int idx = 0; idx < s.length(); ++idx) {
                char ch = s.charAt(idx);

                if (!CharUtils.isAsciiPrintable(ch) || ch == ' ') {
                    ch = '+';
                }

                encodeBuilder.append(ch);
            }

            return encodeBuilder.toString();
        }
    }

    private void initializeLogger(boolean useDefaults) {
        // The default setup runs only when defaults are requested and no logger of this name
        // exists. In every other case, updateAppender checks the fetched logger's appender, and on
        // a repeated construction it reconfigures the existing appender instead of adding another.
        if (useDefaults && LogManager.exists(LOGGER_NAME) == null) {
            // create a default configuration for the logger
            LOGGER.info("The W3C Logger \"" + LOGGER_NAME + "\" is not configured. The log will be created using the default configuration.");
            w3cLogger = Logger.getLogger(LOGGER_NAME);
            // With additivity off, W3C lines stay out of the parent loggers' appenders.
            w3cLogger.setAdditivity(false);
            w3cLogger.setLevel(Level.ALL);
            w3cLogger.addAppender(createAppender());
        } else {
            // we have a configuration
            LOGGER.info("The W3C Logger \"" + LOGGER_NAME + "\" is configured.");
            w3cLogger = Logger.getLogger(LOGGER_NAME);
            updateAppender();
        }
    }

    /**
     * Builds the default appender: UTF-8, appending to logs/DMZActivity.log, unbuffered, and
     * rolling at 10MB with up to 10 backups. Name, version and fields are set before
     * activateOptions opens the file, because the header is written only when a name is present.
     */
    private W3CLogRollingFileAppender createAppender() {
        W3CLogRollingFileAppender rollingAppender = new W3CLogRollingFileAppender();
        rollingAppender.setApplicationName(applicationName);
        rollingAppender.setApplicationVersion(applicationVersion);
        rollingAppender.setFields(fields);
        rollingAppender.setName(APPENDER_NAME);
        rollingAppender.setLayout(new PatternLayout(DEFAULT_LAYOUT_PATTERN));
        rollingAppender.setThreshold(Level.ALL);
        rollingAppender.setAppend(true);
        rollingAppender.setBufferedIO(false);
        rollingAppender.setEncoding(DEFAULT_ENCODING);
        rollingAppender.setFile(DEFAULT_LOG_FILENAME);
        rollingAppender.setMaxBackupIndex(DEFAULT_MAX_BACKUP_INDEX);
        rollingAppender.setMaxFileSize(DEFAULT_MAX_FILE_SIZE);
        rollingAppender.activateOptions();
        return rollingAppender;
    }

    /**
     * Adds the default appender when none is named "w3c-file-appender", and fills in name, version
     * and fields on an existing W3CLogRollingFileAppender. Any other appender type is left as
     * configured.
     */
    private void updateAppender() {
        Appender appender = w3cLogger.getAppender(APPENDER_NAME);

        if (appender == null) {
            // we do not have an appender
            LOGGER.debug("The W3C Appender \"" + APPENDER_NAME + "\" is not configured. " +
                "The default will be configured.");
            W3CLogRollingFileAppender rollingAppender = createAppender();
            w3cLogger.addAppender(rollingAppender);
        } else if (appender instanceof W3CLogRollingFileAppender) {
            LOGGER.debug("The W3C Appender \"" + APPENDER_NAME + "\" is present. It will be configured.");
            W3CLogRollingFileAppender rollingAppender = (W3CLogRollingFileAppender) appender;
            rollingAppender.setApplicationName(applicationName);
            rollingAppender.setApplicationVersion(applicationVersion);
            rollingAppender.setFields(fields);
            // Activating again reopens the file with the new values, so the header can be written
            // if the file is still empty.
            rollingAppender.activateOptions();
        } else {
            LOGGER.debug("The W3C Appender \"" + APPENDER_NAME + "\" is not a W3CLogRollingFileAppender. " +
                "It will not be configured.");
        }
    }
}
