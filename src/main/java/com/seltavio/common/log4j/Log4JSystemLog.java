package com.seltavio.common.log4j;

import com.seltavio.common.log4j.nt.NTEventLogAppender;
import com.seltavio.common.util.ISystemLog;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * An implementation of the {@link ISystemLog} interface that uses log4j.
 * <p>
 * Two stock configurations exist for this class: The first is a syslog based configuration that is used on Unix like
 * platforms and the second is a Windows event log configuration that is used on Windows like platforms. The
 * configuration will be loaded if no matching logger is found in the log4j configuration. However, if a matching
 * logger is found in the log4j configuration, it will be used. This is true even if the matching logger is really an
 * empty logger.
 */
public class Log4JSystemLog implements ISystemLog
{
	/** The system logger name. */
	protected final static String LOGGER_NAME = "system-logger"; //$NON-NLS-1$

	/** The name of the resource bundle. */
	private final static String RESOURCE_BUNDLE = "com.seltavio.common.log4j.Log4JSystemLog"; //$NON-NLS-1$

	/** The resource bundle. */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

	/* Stock Appender Fields */
	/** The name of the eventlog appender. */
	private final static String APPENDER_NAME_WINDOWS = "eventlog-appender"; //$NON-NLS-1$

	/** The name of the syslog-native appender. */
	private final static String APPENDER_NAME_UNIX = "syslog-appender"; //$NON-NLS-1$

	/** The default layout pattern for Windows installations. */
	private final static String DEFAULT_LAYOUT_PATTERN_WINDOWS = "%m"; //$NON-NLS-1$

	/** The default layout pattern for Unix like installations. */
	private final static String DEFAULT_LAYOUT_PATTERN_UNIX = "%p:%m"; //$NON-NLS-1$

	/** The syslog facility. */
	private final static String DEFAULT_SYSLOG_FACILITY = "USER"; //$NON-NLS-1$

	/** The syslog log option. */
	private final static String DEFAULT_SYSLOG_LOGOPT = "LOG_PID"; //$NON-NLS-1$

	/** The format used to prefix messages with the application name and version. */
	private final static String MESSAGE_FORMAT = resourceBundle.getString("MessageFormat"); //$NON-NLS-1$

	/** The logger for this class. */
	private final static Logger LOGGER = Logger.getLogger(Log4JSystemLog.class);

	/* Instance Fields */
	/** The name of the application. */
	private final String applicationName;

	/** The version of the application. */
	private final String applicationVersion;

	/** The system logger. */
	private static Logger systemLogger;

	/**
	 * Constructs this system logger.
	 * <p>
	 * The system logger will be constructed using the default configuration if the system logger name is not found in
	 * the log4j configuration.
	 * 
	 *@param pUseDefaultConfig
	 *            Whether to configure the system logger using the default configuration when the log4j configuration
	 *            does not contain the system logger name.
	 *@param pApplicationName
	 *            The name of the application.
	 *@param pApplicationVersion
	 *            The version of the application.
	 * 
	 * @throws IllegalArgumentException
	 *             If the system logger cannot be configured.
	 */
	public Log4JSystemLog(boolean pUseDefaultConfig, String pApplicationName, String pApplicationVersion)
	{
		// The name must be assigned before initializeLogger, because the default appenders use it
		// as the event log source or syslog ident.
		this.applicationName = pApplicationName;
		this.applicationVersion = pApplicationVersion;
		initializeLogger(pUseDefaultConfig);
	}

	@Override
	public boolean isTraceEnabled()
	{
		// systemLogger is static and is only assigned in the constructor, so these checks need at
		// least one instance to exist first. Every instance shares the logger that was set by the
		// most recent construction.
		return systemLogger.isEnabledFor(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled()
	{
		return systemLogger.isEnabledFor(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled()
	{
		return systemLogger.isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isWarnEnabled()
	{
		return systemLogger.isEnabledFor(Level.WARN);
	}

	@Override
	public boolean isErrorEnabled()
	{
		return systemLogger.isEnabledFor(Level.ERROR);
	}

	@Override
	public boolean isFatalEnabled()
	{
		return systemLogger.isEnabledFor(Level.FATAL);
	}

	@Override
	public void trace(String pMessage)
	{
		log(MessageLevel.TRACE, pMessage);
	}

	@Override
	public void debug(String pMessage)
	{
		log(MessageLevel.DEBUG, pMessage);
	}

	@Override
	public void info(String pMessage)
	{
		log(MessageLevel.INFO, pMessage);
	}

	@Override
	public void warn(String pMessage)
	{
		log(MessageLevel.WARN, pMessage);
	}

	@Override
	public void error(String pMessage)
	{
		log(MessageLevel.ERROR, pMessage);
	}

	@Override
	public void fatal(String pMessage)
	{
		log(MessageLevel.FATAL, pMessage);
	}

	@Override
	public void log(MessageLevel pLevel, String pMessage)
	{
		/*
		 * Logging is synchronized on the system logger so that messages are logged in order.
		 */

		// convert from the ISystemLog.MessageLevel to a log4j.Level
		Level tmpLevel = null;
		// A null level throws NullPointerException at this switch. The default branch logs at
		// ERROR, so a MessageLevel constant added later is still written rather than dropped.
		switch (pLevel)
		{
			case TRACE:
				tmpLevel = Level.TRACE;
				break;
			case DEBUG:
				tmpLevel = Level.DEBUG;
				break;
			case INFO:
				tmpLevel = Level.INFO;
				break;
			case WARN:
				tmpLevel = Level.WARN;
				break;
			case ERROR:
				tmpLevel = Level.ERROR;
				break;
			case FATAL:
				tmpLevel = Level.FATAL;
				break;
			default:
				LOGGER.error("Unhandled MessageLevel: " + pLevel); //$NON-NLS-1$
				tmpLevel = Level.ERROR;
				break;
		}

		// Locking the shared logger keeps messages from all instances and threads in order.
		// MESSAGE_FORMAT receives the application name, version and message as arguments 0, 1 and
		// 2.
		synchronized (systemLogger)
		{
			// prepend the message with the application name and version
			systemLogger.log(tmpLevel, MessageFormat.format(MESSAGE_FORMAT, this.applicationName, this.applicationVersion, pMessage));
		}
	}

	/**
	 * Initializes the system logger.
	 * 
	 *@param pUseDefaultConfig
	 *            Whether to configure the system logger using the default configuration when the log4j configuration
	 *            does not contain the system logger name.
	 */
	private void initializeLogger(boolean pUseDefaultConfig)
	{
		// exists() returns null only when no logger of this name has been created yet, whether by
		// the configuration or by an earlier getLogger call. Once one instance has built the
		// default configuration, later instances take the else branch and do not add a second
		// appender.
		if (LogManager.exists(LOGGER_NAME) == null)
		{
			// this system log is NOT configured in the log4j configuration file
			if (pUseDefaultConfig)
			{
				LOGGER.info("The System Logger \"" + LOGGER_NAME + "\" is not configured. The log will be created using the default configuration.");
				// Additivity is switched off so system messages do not also reach the root
				// logger's appenders. Level ALL leaves filtering to the appender thresholds.
				systemLogger = Logger.getLogger(LOGGER_NAME);
				systemLogger.setAdditivity(false);
				systemLogger.setLevel(Level.ALL);
				if (SystemUtils.IS_OS_WINDOWS)
				{
					// log using Windows Event Log
					initializeAppenderWindows();
				}
				else
				{
					// log to syslog-native on non windows machines
					initializeAppenderUnix();
				}
			}
			else
			{
				LOGGER.info("The System Logger \"" + LOGGER_NAME + "\" is not configured. No log will be created.");
				systemLogger = Logger.getLogger(LOGGER_NAME);
			}
		}
		else
		{
			LOGGER.info("The System Logger \"" + LOGGER_NAME + "\" is configured.");
			systemLogger = Logger.getLogger(LOGGER_NAME);
		}
	}

	/**
	 * Initializes the Windows Event Log appender used for system logging.
	 */
	private void initializeAppenderWindows()
	{
		try
		{
			// create and configure Windows Event Log appender
			NTEventLogAppender appender = new NTEventLogAppender();
			PatternLayout layout = new PatternLayout(DEFAULT_LAYOUT_PATTERN_WINDOWS);
			appender.setSource(this.applicationName);
			appender.setName(APPENDER_NAME_WINDOWS);
			appender.setLayout(layout);
			appender.setThreshold(Level.ALL);
			// activateOptions comes after all the setters so the appender starts with the source,
			// layout and threshold already in place.
			appender.activateOptions();

			// add Windows Event Log appender to the system logger
			systemLogger.addAppender(appender);
		}
		catch (UnsatisfiedLinkError e)
		{
			// The error is logged and then rethrown, so construction fails with
			// UnsatisfiedLinkError and systemLogger is left without an appender.
			LOGGER.error("Encountered linking error initializing Windows Event Log Appender. The most likely culprit is a missing NTEventLogAppender DLL file.", e);
			throw e;
		}
	}

	/**
	 * Initializes the Unix like syslog appender used for system logging.
	 */
	private void initializeAppenderUnix()
	{
		// create and configure syslog appender
		SyslogNativeAppender appender = new SyslogNativeAppender();
		PatternLayout layout = new PatternLayout(DEFAULT_LAYOUT_PATTERN_UNIX);
		appender.setName(APPENDER_NAME_UNIX);
		appender.setLayout(layout);
		appender.setThreshold(Level.ALL);
		appender.setIdent(this.applicationName);
		appender.setFacility(DEFAULT_SYSLOG_FACILITY);
		appender.setLogOpt(DEFAULT_SYSLOG_LOGOPT);
		// If the native syslog library failed to load, this appender accepts the configuration but
		// discards every event. setFacility and setLogOpt throw IllegalArgumentException for
		// values they cannot translate.
		appender.activateOptions();

		// add the syslog appender to the system logger
		systemLogger.addAppender(appender);
	}
}
