package com.seltavio.common.log4j;

import java.util.StringTokenizer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends log4j events to the local syslog through a native library. The library is loaded once,
 * when the class is initialized. If loading fails, initialized stays false and append discards
 * every event.
 */
public class SyslogNativeAppender extends AppenderSkeleton
{
	/** The logger for this class. */
	private final static Logger LOGGER = Logger.getLogger(SyslogNativeAppender.class);

	/** The library name. This should be the same for all platforms. */
	private static final String LIBRARY_BASENAME = "SyslogNativeAppender";

	/** The 32 bit data model. */
	private static final int DATA_MODEL_32_BITS = 32;

	/** The 64 bit data model. */
	private static final int DATA_MODEL_64_BITS = 64;

	/** The default identifier for the log appender. */
	private static final String DEFAULT_IDENT = "java";

	/** The default log option. */
	private static final String DEFAULT_LOGOPT = SyslogNativeAppenderLogOptions.LOG_PID.toString();

	/** The default facility. */
	private static final String DEFAULT_FACILITY = "USER";

	/**
	 * Whether the native library loaded successfully. This is set statically so that anyone can tell if this class can
	 * be enabled.
	 */
	private static boolean initialized = loadNativeLibrary();

	/** The identifier for the log appender. */
	private String ident = DEFAULT_IDENT;

	/** The log option. */
	private String logOpt = DEFAULT_LOGOPT;

	/** The facility. */
	private String facility = DEFAULT_FACILITY;

	/**
	 * Returns the identifier for the log appender.
	 * 
	 * @return The identifier for the log appender.
	 */
	public String getIdent()
	{
		return ident;
	}

	/**
	 * Returns the log option.
	 * 
	 * @return The log option.
	 */
	public String getLogOpt()
	{
		return logOpt;
	}

	/**
	 * Returns the integer value of the current log option. The log option may combine several options separated by
	 * <code>|</code>. This method will translate only values that are explicitly listed in the table below:
	 * 
	 * <pre>
	 * LOG_PID (0x01)
	 * LOG_CONS (0x02)
	 * LOG_ODELAY (0x04)
	 * LOG_NDELAY (0x08)
	 * LOG_NOWAIT (0x10)
	 * LOG_PERROR (0x20)
	 * </pre>
	 * 
	 * @return The integer value of the current log option, or 0 if the log option is null or blank.
	 * @throws IllegalArgumentException If the log option contains an unknown option.
	 */
	public int getLogOptAsInt()
	{
		// can't determine option value for null or blank option
		if (logOpt == null || logOpt.trim().isEmpty())
		{
			// Null or blank means no options, the same as a value of 0.
			return 0;
		}

		// parse each option
		int retValue = 0;
		// Options are joined with "|" and parsed case-insensitively. StringTokenizer skips empty
		// tokens, so "LOG_PID||LOG_CONS" is accepted. A whitespace-only token trims to "" and is
		// rejected. Example: "log_pid | log_cons" gives 0x01 | 0x02 = 0x03. A repeated name is
		// OR'd in harmlessly.
		StringTokenizer st = new StringTokenizer(logOpt, "|", false);
		while (st.hasMoreElements())
		{
			// get token
			String token = st.nextToken().trim().toUpperCase();

			// translate token to log option
			try
			{
				// fromString reports an unknown name as IndexOutOfBoundsException, which is turned
				// into IllegalArgumentException below.
				SyslogNativeAppenderLogOptions optionValue = SyslogNativeAppenderLogOptions.fromString(token);

				// add option value
				retValue |= optionValue.getValue();
			}
			catch (IndexOutOfBoundsException e)
			{
				// invalid log option
				throw new IllegalArgumentException("Invalid option \"" + token + "\" in pLogOpt");
			}
		}
		return retValue;
	}

	/**
	 * Returns the syslog facility.
	 * 
	 * @return The syslog facility.
	 */
	public String getFacility()
	{
		return facility;
	}

	/**
	 * Returns the integer value of the current syslog facility.
	 * 
	 * @return The integer value of the current syslog facility, or -1 if the syslog facility cannot be translated.
	 */
	public int getFacilityAsInt()
	{
		// log4j maps a facility name such as "USER" to its syslog code and returns -1 for a name
		// it does not recognize.
		return SyslogAppender.getFacility(facility);
	}

	/**
	 * Set the identifier for the syslog log appender. Typically, this will be the java class name or application
	 * executable name.
	 * 
	 * @param pIdent The identifier for the log appender.
	 */
	public void setIdent(String pIdent)
	{
		// null check
		if (pIdent == null)
		{
			throw new IllegalArgumentException("pIdent == null");
		}

		// blank check
		if (pIdent.trim().isEmpty())
		{
			throw new IllegalArgumentException("Invalid pIdent");
		}

		// set identifier
		this.ident = pIdent;
	}

	/**
	 * Set the log option.
	 * 
	 * @param pLogOpt The log option.
	 */
	public void setLogOpt(String pLogOpt)
	{
		String previousLogOpt = logOpt;

		// if pLogOpt is null set logOpt to null
		if (pLogOpt == null)
		{
			// Null and blank are both stored as null, which getLogOptAsInt reads as 0.
			logOpt = null;
		}
		// if pLogOpt string is empty set logOpt to null
		else if (pLogOpt.trim().length() == 0)
		{
			logOpt = null;
		}
		// otherwise set logOpt to the value of pLogOpt
		else
		{
			logOpt = pLogOpt;
		}

		// getLogOptAsInt will throw an exception if the option is invalid
		try
		{
			getLogOptAsInt();
		}
		catch (IllegalArgumentException e)
		{
			logOpt = previousLogOpt;
			throw e;
		}
	}

	/**
	 * Set the syslog facility.
	 * 
	 * @param pFacility The syslog facility.
	 */
	public void setFacility(String pFacility)
	{
		// null check
		if (pFacility == null)
		{
			throw new IllegalArgumentException("pFacility == null");
		}

		// blank check
		if (pFacility.trim().isEmpty())
		{
			throw new IllegalArgumentException("Invalid pFacility");
		}

		// translate to integer value
		this.facility = pFacility;
		if (getFacilityAsInt() == -1)
		{
			throw new IllegalArgumentException("Invalid facility \"" + pFacility + "\"");
		}
	}

	@Override
	public void close()
	{
		// This only sets the AppenderSkeleton flag, after which doAppend rejects further events.
		// Nothing native is released.
		this.closed = true;
	}

	@Override
	public boolean requiresLayout()
	{
		return true;
	}

	@Override
	public void append(LoggingEvent pEvent)
	{
		// native syslog appender is not enabled
		if (!initialized)
		{
			return;
		}

		// check level
		if (!isAsSevereAsThreshold(pEvent.getLevel()))
		{
			return;
		}

		// get syslog priority
		int syslogPriority = pEvent.getLevel().getSyslogEquivalent();

		// format event
		String message = null;

		if (this.layout == null)
		{
			message = (String) pEvent.getMessage();
		}
		else
		{
			message = this.layout.format(pEvent);
		}
		// The option and facility strings are parsed again on every event and passed to each
		// native call.
		javaSyslog(getIdent(), getLogOptAsInt(), getFacilityAsInt(), syslogPriority, message);

		// print any throwables
		if (this.layout == null || this.layout.ignoresThrowable())
		{
			String[] throwableLines = pEvent.getThrowableStrRep();

			if (throwableLines != null)
			{
				for (int i = 0; i < throwableLines.length; i++)
				{
					javaSyslog(getIdent(), getLogOptAsInt(), getFacilityAsInt(), syslogPriority, throwableLines[i]);
				}
			}
		}
	}

	/**
	 * Loads native library that implements syslog appender.
	 * 
	 * @return Whether the native library was loaded successfully.
	 */
	private static boolean loadNativeLibrary()
	{
		// get the OS name and normalize it
		String osName = System.getProperty("os.name", "").toLowerCase();
		// Names such as "windows 10" collapse to "windows", and "sunos" becomes "solaris". Only
		// windows, linux and solaris continue past this point.
		if (osName.startsWith("windows"))
		{
			// special case for windows
			osName = "windows";
		}
		else if ("sunos".equals(osName))
		{
			// special case for solaris
			osName = "solaris";
		}
		// we can only support windows, linux, and solaris
		if (!"windows".equals(osName) && !"solaris".equals(osName) && !"linux".equals(osName))
		{
			LOGGER.error("Unsupported operating system \"" + osName + "\". Unable to load native syslog appender library.");
			return false;
		}

		// get architecture and attempt to normalize it
		String arch = System.getProperty("os.arch", "").toLowerCase();

		// these architecture names are all treated as x86
		if ("i386".equals(arch) || "i486".equals(arch) || "i586".equals(arch) || "i686".equals(arch) || "x86_64".equals(arch) || "athlon".equals(arch) || "amd64".equals(arch))
		{
			// special case for x86
			arch = "x86";
		}
		// we can only support x86 currently - there should be a library for each supported architecture
		if (!"x86".equals(arch))
		{
			LOGGER.error("Unsupported architecture \"" + arch + "\". Unable to load native syslog appender library.");
			return false;
		}

		// JVM should always provide either 32 or 64
		int dataModel = Integer.getInteger("sun.arch.data.model", -1);
		// The property is -1 when the JVM does not define it, and anything other than 32 or 64
		// falls back to 32.
		if (dataModel != DATA_MODEL_32_BITS && dataModel != DATA_MODEL_64_BITS)
		{
			// failed to determine 32 or 64 bit data model
			LOGGER.error("Failed to discover data model, assuming 32bit.");
			dataModel = DATA_MODEL_32_BITS;
		}

		// construct library base name
		StringBuilder libraryName = new StringBuilder();
		// Example: Linux on amd64 with a 64-bit JVM gives "SyslogNativeAppender-linux-x86-64",
		// which mapLibraryName turns into "libSyslogNativeAppender-linux-x86-64.so".
		libraryName.append(LIBRARY_BASENAME);
		libraryName.append("-");
		libraryName.append(osName);
		libraryName.append("-");
		libraryName.append(arch);
		libraryName.append("-");
		libraryName.append(dataModel);

		// get filename to load
		String libraryFileName = System.mapLibraryName(libraryName.toString());
		LOGGER.info("Attempting to load native syslog appender library \"" + libraryName.toString() + "\" using filename \"" + libraryFileName + "\"");

		// use library base name to attempt to load native library
		try
		{
			// loadLibrary searches java.library.path for the mapped file name.
			System.loadLibrary(libraryName.toString());
		}
		catch (UnsatisfiedLinkError e)
		{
			// failed to load native library
			LOGGER.error("Failed to load native syslog appender library \"" + libraryName.toString() + "\" using filename \"" + libraryFileName + "\" due to error: " + e.getLocalizedMessage());
			// Return false rather than throw, so class initialization still succeeds and the
			// appender becomes a no-op.
			return false;
		}
		catch (Exception e)
		{
			// failed to load native library (shouldn't happen)
			LOGGER.error("Failed to load native syslog appender library \"" + libraryName.toString() + "\" using filename \"" + libraryFileName + "\" due to error: " + e.getLocalizedMessage());
			return false;
		}

		// native library loaded
		LOGGER.info("Loaded syslog appender library.");
		return true;
	}

	/**
	 * Performs a syslog call on the given argument.
	 * 
	 * @param pIdent The identifier for the log appender.
	 * @param pLogOpt The log option.
	 * @param pFacility The facility.
	 * @param pPriority The syslog priority.
	 * @param pMessage The message to be logged.
	 */
	private static native void javaSyslog(String pIdent, int pLogOpt, int pFacility, int pPriority, String pMessage);
}
