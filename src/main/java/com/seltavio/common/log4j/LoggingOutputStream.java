package com.seltavio.common.log4j;

import com.seltavio.common.util.GlobalTimer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Collects written bytes and logs them as a single event per flush. A timer forces a flush when no
 * flush has happened for more than AUTO_FLUSH_RATE ms, so unterminated output still gets logged.
 */
public class LoggingOutputStream extends OutputStream
{
	// this is the default buffer length
	private final static int DEFAULT_BUFFER_LENGTH = 2048;

	// this is the auto-flush interval (msecs)
	private final static long AUTO_FLUSH_RATE = 250;

	/** Whether this stream has been closed. */
	private boolean hasBeenClosed = false;

	/** The internal buffer where data is stored. */
	private byte[] buffer;

	/** The current buffer size. */
	private int bufferLength;

	/** The number of valid bytes in the buffer. This value is always in the range 0 through buffer.length. */
	private int byteCount;

	/** The last time data was flushed from the stream. */
	private long lastFlushTime = 0;

	/** Logger to write to. */
	private final Logger logger;

	/** Level to log at. */
	private final Level level;

	/** The auto-flusher. */
	private AutoFlusher autoFlusher = null;

	/**
	 * Constructor creates a new logging output stream that logs with the specified level and the specified logger.
	 * 
	 * @param pLogger The logger.
	 * @param pLevel The level.
	 */
	public LoggingOutputStream(Logger pLogger, Level pLevel)
	{
		super();

		// null check logger
		if (pLogger == null)
		{
			throw new IllegalArgumentException("pLogger == null"); //$NON-NLS-1$
		}

		// null check level
		if (pLevel == null)
		{
			throw new IllegalArgumentException("pLevel == null"); //$NON-NLS-1$
		}

		// set fields
		logger = pLogger;
		level = pLevel;

		// initialize buffer
		bufferLength = DEFAULT_BUFFER_LENGTH;
		buffer = new byte[bufferLength];
		byteCount = 0;
	}

	@Override
	public void close()
	{
		synchronized (this)
		{
			// cancel the auto-flusher
			if (autoFlusher != null)
			{
				autoFlusher.cancel();
				autoFlusher = null;
			}

			// flush the output stream
			flush();

			// set the has-been-closed flag
			hasBeenClosed = true;
		}
	}

	@Override
	public void write(int pByte) throws IOException
	{
		synchronized (this)
		{
			// Writes after close throw. A second close is harmless, because flushing an empty
			// buffer just returns.
			if (hasBeenClosed)
			{
				throw new IOException("The stream has been closed."); //$NON-NLS-1$
			}

			// start auto flusher task if not currently running
			if (autoFlusher == null)
			{
				autoFlusher = new AutoFlusher();
				// The timer is scheduled on the first write, not in the constructor, so a stream
				// that is never written schedules nothing. close cancels it.
				GlobalTimer.getInstance().schedule(autoFlusher, AUTO_FLUSH_RATE, AUTO_FLUSH_RATE);
			}

			// expand the buffer if needed
			if (byteCount == bufferLength)
			{
				// The buffer grows linearly by DEFAULT_BUFFER_LENGTH each time it fills: 2048,
				// then 4096, then 6144. It never shrinks, because reset only clears the count.
				int newBufferLength = bufferLength + DEFAULT_BUFFER_LENGTH;
				byte[] newBuffer = new byte[newBufferLength];
				System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
				buffer = newBuffer;
				bufferLength = newBufferLength;
			}

			// add one byte to the buffer
			buffer[byteCount] = (byte) pByte;
			byteCount++;
		}
	}

	@Override
	public void flush()
	{
		synchronized (this)
		{
			// The timestamp is updated even when there is nothing to write, which restarts the
			// auto-flush window.
			lastFlushTime = System.currentTimeMillis();
			if (byteCount == 0)
			{
				// nothing to write
				return;
			}

			// PrintStream.println can deliver the line separator as a separate write followed by a
			// flush. These checks drop a buffer that holds only "\n", "\r" or "\r\n", which would
			// otherwise become an empty event. Text followed by a newline is still logged with the
			// newline included.
			if (byteCount == 1 && ((char) buffer[0]) == '\n')
			{
				// ignore single newline characters
				reset();
				return;
			}

			if (byteCount == 1 && ((char) buffer[0]) == '\r')
			{
				// ignore single carriage return characters
				reset();
				return;
			}

			if (byteCount == 2 && ((char) buffer[0]) == '\r' && ((char) buffer[1]) == '\n')
			{
				// ignore a lone carriage return and newline pair
				reset();
				return;
			}

			// create a new output buffer of the correct length
			byte[] messageBytes = new byte[byteCount];
			// Copy exactly byteCount bytes, because the buffer beyond that may hold stale data.
			// new String uses the platform default charset.
			System.arraycopy(buffer, 0, messageBytes, 0, byteCount);

			// write one message to the logger, using the specified level
			logger.log(level, new String(messageBytes));

			// reset the buffer
			reset();
		}
	}

	/**
	 * Resets the buffer.
	 */
	private void reset()
	{
		synchronized (this)
		{
			byteCount = 0;
		}
	}

	/**
	 * Task used to auto-flush the output stream.
	 */
	private class AutoFlusher extends TimerTask
	{
		@Override
		public void run()
		{
			synchronized (LoggingOutputStream.this)
			{
				// Skip the flush if one happened within the last AUTO_FLUSH_RATE ms. A partial
				// line left idle for longer than that is logged as its own event.
				if (System.currentTimeMillis() - lastFlushTime > AUTO_FLUSH_RATE)
				{
					flush();
				}
			}
		}
	}
}
