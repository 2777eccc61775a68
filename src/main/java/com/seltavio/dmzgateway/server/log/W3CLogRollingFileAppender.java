/*
 * Extends log4j's size-based rolling file appender so that an empty log file starts with a W3C
 * extended log header. The header names the software, its version, the creation time and the field
 * list, once an application name is set. The owner sets these values through synchronized setters
 * before activation. The overridden setFile, which log4j calls on activation and on each rollover
 * to a fresh file, writes the header right after opening.
 */
package com.seltavio.dmzgateway.server.log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;

public class W3CLogRollingFileAppender extends RollingFileAppender {
    private static final Logger LOGGER = Logger.getLogger(W3CLogRollingFileAppender.class);

    /**
     * Read by getHeader under the lock that setFile holds; the accessors take the same lock.
     */
    private String applicationName;
    private String applicationVersion;
    private String fields;

    public W3CLogRollingFileAppender() {
        super();
    }

    public W3CLogRollingFileAppender(
        Layout layout, String fileName, boolean append) throws IOException {
        super(layout, fileName, append);
    }

    public W3CLogRollingFileAppender(
        Layout layout, String filename) throws IOException {
        super(layout, filename);
    }

    public String getApplicationName() {
        synchronized (this) {
            return applicationName;
        }
    }

    public String getApplicationVersion() {
        synchronized (this) {
            return applicationVersion;
        }
    }
    
    public String getFields() {
        synchronized (this) {
            return fields;
        }
    }

    public void setApplicationName(String applicationName) {
        synchronized (this) {
            this.applicationName = applicationName;
        }
    }

    public void setApplicationVersion(String applicationVersion) {
        synchronized (this) {
            this.applicationVersion = applicationVersion;
        }
    }
    
    public void setFields(String fields) {
        synchronized (this) {
            this.fields = fields;
        }
    }

    @Override
    public void setFile(String filename, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        synchronized (this) {
            // When appending, RollingFileAppender sets the writer's count to the existing file
            // length, so a count of zero means a new or empty file without a header. A null
            // applicationName skips the header, for example when a configured appender is
            // activated before its owner has set the values.
            super.setFile(filename, append, bufferedIO, bufferSize);
            // write the header only into a fresh, empty log file
            if (fileName != null && qw != null && applicationName != null &&
                ((CountingQuietWriter) qw).getCount() == 0) {
                LOGGER.debug("Writing W3C Log header");
                // The header bypasses the layout and goes straight to the counting writer; the
                // flush pushes it to the file at once, even when buffered IO is on.
                qw.write(getHeader());
                qw.flush();
            }
        }
    }

    /**
     * Builds four lines ended by the platform line separator, dated with the current time in the
     * default locale; a null version or field list appears as the text "null".
     */
    private String getHeader() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        StringBuffer sb = new StringBuffer(1024);
        sb.append("#Software: ").append(applicationName).
            append(" Version: ").append(applicationVersion).
            append(SystemUtils.LINE_SEPARATOR);
        sb.append("#Version: 1.0").append(SystemUtils.LINE_SEPARATOR);
        sb.append("#Date: ").append(sdf.format(new Date())).append(SystemUtils.LINE_SEPARATOR);
        sb.append("#Fields: ").append(fields).append(SystemUtils.LINE_SEPARATOR);
        return sb.toString();
    }
}
