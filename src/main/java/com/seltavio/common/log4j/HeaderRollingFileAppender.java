package com.seltavio.common.log4j;

import java.io.IOException;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;

/**
 * Subclass of {@link RollingFileAppender} that writes a header at the top of the file whenever a file without content
 * is opened, such as when it is initially created or after <code>rollOver</code> is called.
 * <p>
 * To use this class, reference it from the appropriate appender element in the log4j configuration file:
 * <p>
 * <code>
 * &lt;appender name="short" class="com.seltavio.common.log4j.HeaderRollingFileAppender"&gt;<br>
 * ...<br>
 * &lt;/appender&gt;
 * </code>
 */
public class HeaderRollingFileAppender extends RollingFileAppender
{
	/** The header written at the beginning of the log file. */
	private String header = null;

	/**
	 * Default constructor.
	 */
	public HeaderRollingFileAppender()
	{
		super();
	}

	/**
	 * Calls parent constructor.
	 * 
	 * @param pLayout The layout.
	 * @param pFilename The filename.
	 * @param pAppend Whether to append to the file if it already exists.
	 * @throws IOException If there is a problem.
	 */
	public HeaderRollingFileAppender(Layout pLayout, String pFilename, boolean pAppend) throws IOException
	{
		super(pLayout, pFilename, pAppend);
	}

	/**
	 * Calls parent constructor.
	 * 
	 * @param pLayout The layout.
	 * @param pFilename The filename.
	 * @throws IOException If there is a problem.
	 */
	public HeaderRollingFileAppender(Layout pLayout, String pFilename) throws IOException
	{
		super(pLayout, pFilename);
	}

	/**
	 * @return The header.
	 * 
	 * @see #setHeader(String)
	 */
	public String getHeader()
	{
		synchronized (this)
		{
			return header;
		}
	}

	/**
	 * Set the header to be written at the top of all new files.
	 * 
	 *@param pHeader
	 *            The header text.
	 * 
	 * @throws IllegalArgumentException
	 *             If the header is <code>null</code> or blank.
	 */
	public void setHeader(String pHeader)
	{
		// null check
		if (pHeader == null)
		{
			// A null or blank header is rejected, so header stays null until a valid value is set,
			// and null means no header is written.
			throw new IllegalArgumentException("pHeader == null");
		}

		// blank check
		if (pHeader.trim().isEmpty())
		{
			throw new IllegalArgumentException("Invalid pHeader");
		}

		// set the header
		synchronized (this)
		{
			this.header = pHeader;
		}
	}

	/**
	 * This implementation writes the header after the file opens.
	 * 
	 *@param pFileName
	 *            The file path.
	 *@param pAppend
	 *            Whether the file should be appended.
	 *@param pBufferedIO
	 *            Whether the file should use buffered I/O.
	 *@param pBufferSize
	 *            The buffer size.
	 * 
	 *@throws IOException
	 *             If there is a problem.
	 */
	@Override
	public void setFile(String pFileName, boolean pAppend, boolean pBufferedIO, int pBufferSize) throws IOException
	{
		// Holding the instance lock makes the header check and write atomic with setHeader, so a
		// header swapped in by another thread cannot appear half-written.
		synchronized (this)
		{
			// call parent
			super.setFile(pFileName, pAppend, pBufferedIO, pBufferSize);

			// if there is a header and the file is free of content then write the header
			if (header != null && fileName != null && qw != null && ((CountingQuietWriter) qw).getCount() == 0)
			{
				// A count of zero means the parent opened an empty file, on first creation or
				// after rollOver. When appending to an existing non-empty file, the parent sets
				// the count to the file length, so no second header is written. The cast relies on
				// the parent always installing a CountingQuietWriter.
				qw.write(header);
				// Append a line separator only when the header lacks one, so the first event
				// starts on its own line without a blank line before it.
				if (!header.endsWith(SystemUtils.LINE_SEPARATOR))
				{
					qw.write(SystemUtils.LINE_SEPARATOR);
				}
				// The header bytes pass through the counting writer, so they count toward the size
				// that triggers the next rollover.
				qw.flush();
			}
		}
	}
}
