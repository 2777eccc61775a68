package com.seltavio.common.log4j.nt;

/**
 * Appender that writes to the Windows NT event log. The work is done by log4j's own
 * {@link org.apache.log4j.nt.NTEventLogAppender}; this class gives it the name the
 * configuration and the system log use.
 */
public class NTEventLogAppender extends org.apache.log4j.nt.NTEventLogAppender
{
}
