package com.seltavio.common.log4j;

import com.seltavio.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Provides convenience methods to help configure Log4J.
 */
public final class LoggingUtils
{
	/** The period that a log config file is monitored for changes (milliseconds). */
	private final static long LOG_CONFIG_MONITOR_PERIOD = 5000;

	/**
	 * The name of the optional basic log config file that will be created if the
	 * {@link #initializeBasicLog()} method is called and the file does not exist.
	 */
	private final static String BASIC_LOG_CONFIG_FILENAME = "basic_log_config.xml";

	/**
	 * The resource containing the basic log config that will be copied to the basic log config file if the
	 * {@link #initializeBasicLog()} method is called and the file does not exist.
	 */
	private final static String BASIC_LOG_CONFIG_TEMPLATE = "com/seltavio/common/util/" + BASIC_LOG_CONFIG_FILENAME;

	/** The name of the null appender. */
	private final static String NULL_APPENDER_NAME = "LoggingUtils.NullAppender";

	/** The name of the console appender. */
	private final static String CONSOLE_APPENDER_NAME = "LoggingUtils.ConsoleAppender";

	/** The number of null appenders added to the root logger. */
	private static int nullAppenderCount = 0;

	/** The number of console appenders added to the root logger. */
	private static int consoleAppenderCount = 0;

	/**
	 * Private constructor to discourage instantiation of utility class.
	 */
	private LoggingUtils()
	{
	}

	/**
	 * Adds a console appender to the root logger if one is not already added.
	 */
	public static void addRootConsoleAppender()
	{
		// increment the console appender count
		consoleAppenderCount++;

		// look for an existing named appender
		if (Logger.getRootLogger().getAppender(CONSOLE_APPENDER_NAME) == null)
		{
			// create and add the appender to the root logger
			ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n"));
			// Appenders are found by name. An appender that already exists under this name counts
			// as this one, and it is removed once the count drops back to zero.
			appender.setName(CONSOLE_APPENDER_NAME);
			appender.setThreshold(Level.ALL);
			Logger.getRootLogger().addAppender(appender);
		}
	}

	/**
	 * Removes the console appender from the root logger if no calls to {@link #addRootConsoleAppender()} are pending
	 * {@link #removeRootConsoleAppender()}.
	 */
	public static void removeRootConsoleAppender()
	{
		// do we have pending calls to add the appender?
		if (consoleAppenderCount > 0)
		{
			// decrement the console appender count
			consoleAppenderCount--;

			// if there are no pending calls to add the appender
			if (consoleAppenderCount == 0)
			{
				// Each add must be matched by one remove. A remove with the count already at zero
				// is ignored and does not go negative.
				Logger.getRootLogger().removeAppender(CONSOLE_APPENDER_NAME);
			}
		}
	}

	/**
	 * Adds a null appender to the root logger if one is not already added.
	 */
	public static void addNullRootLogger()
	{
		// increment the null appender count
		nullAppenderCount++;

		// look for an existing named appender
		if (Logger.getRootLogger().getAppender(NULL_APPENDER_NAME) == null)
		{
			// create and add the appender to the root logger
			NullAppender tmpNullAppender = new NullAppender();
			// The same reference-counting rule applies as for the console appender: add and remove
			// must be paired, and lookup is by name.
			tmpNullAppender.setName(NULL_APPENDER_NAME);
			Logger.getRootLogger().addAppender(tmpNullAppender);
		}
	}

	/**
	 * Removes the null appender from the root logger if no calls to {@link #addNullRootLogger()} are pending
	 * {@link #removeNullRootLogger()}.
	 */
	public static void removeNullRootLogger()
	{
		// do we have pending calls to add the appender?
		if (nullAppenderCount > 0)
		{
			// decrement the null appender count
			nullAppenderCount--;

			// if there are no pending calls to add the appender
			if (nullAppenderCount == 0)
			{
				Logger.getRootLogger().removeAppender(NULL_APPENDER_NAME);
			}
		}
	}

	/**
	 * Initialize the configuration from the given file, watch it for changes and redirect System.err to a logger.
	 * 
	 * @param pConfigFilename The configuration filename.
	 */
	public static void initializeLogging(String pConfigFilename)
	{
		// configureAndWatch re-reads the file every LOG_CONFIG_MONITOR_PERIOD ms. Afterwards,
		// System.err is replaced by a stream that logs each flushed chunk at ERROR under this
		// class's logger.
		if (pConfigFilename == null)
		{
			throw new IllegalArgumentException("pConfigFilename == null"); //$NON-NLS-1$
		}

		// configure and watch
		DOMConfigurator.configureAndWatch(pConfigFilename, LOG_CONFIG_MONITOR_PERIOD);

		// wrap System.err under log4j logger in case we didn't catch and handle exception
		System.setErr(new PrintStream(new LoggingOutputStream(Logger.getLogger(LoggingUtils.class), Level.ERROR)));
	}

	/**
	 * Configure Log4J with a basic console logger at {@link Level#ALL}.
	 */
	public static void initializeBasicConsoleLog()
	{
		initializeBasicConsoleLog(Level.ALL);
	}

	/**
	 * Configure Log4J with a basic console logger at the given level.
	 * 
	 * @param pLevel The log level.
	 */
	public static void initializeBasicConsoleLog(Level pLevel)
	{
		if (pLevel == null)
		{
			throw new IllegalArgumentException("pLevel == null"); //$NON-NLS-1$
		}

		Logger rootLogger = Logger.getRootLogger();
		// Unlike addRootConsoleAppender, this adds an unnamed appender without checking, so each
		// call adds another one and duplicates console output.
		rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n")));
		// Setting the root level affects every logger that has no level of its own.
		rootLogger.setLevel(pLevel);
	}

	/**
	 * Uses a default configuration file that will be copied to the current working directory from the classpath under
	 * the name {@link #BASIC_LOG_CONFIG_FILENAME} if it does not exist yet.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "False positive accessing System.out and System.err that started when switching to Java 7.")
	public static void initializeBasicLog()
	{
		// The relative name resolves against the current working directory.
		File file = new File(BASIC_LOG_CONFIG_FILENAME);
		if (file.exists() == false)
		{
			try
			{
				// An existing file is never overwritten, so local edits to it are kept.
				IOUtils.createTextFileFromResource(BASIC_LOG_CONFIG_TEMPLATE, file);
			}
			catch (IOException e)
			{
				// Logging is not configured yet, so the failure goes to the original stderr, and
				// the method returns without configuring log4j.
				System.err.println("Failed to create log configuration file: " + file);
				return;
			}
		}

		initializeLogging(BASIC_LOG_CONFIG_FILENAME);
	}
}
