package com.seltavio.common.util;

/**
 * This interface is implemented by any class that logs system messages.
 *
 */
public interface ISystemLog
{
    /**
     * An enumeration for indicating the initial level of severity of a message.
     *
     */
    public enum MessageLevel
    {
        /**
         * Declared from least to most severe, so ordinal() and compareTo follow severity order.
         */
        TRACE, DEBUG, INFO, WARN, ERROR, FATAL;
    } // end enum MessageLevel



    /**
     * Returns true if the TRACE message level has been enabled; otherwise, false.
     */
    boolean isTraceEnabled();



    /**
     * Returns true if the DEBUG message level has been enabled; otherwise, false.
     */
    boolean isDebugEnabled();



    /**
     * Returns true if the INFO message level has been enabled; otherwise, false.
     */
    boolean isInfoEnabled();



    /**
     * Returns true if the WARN message level has been enabled; otherwise, false.
     */
    boolean isWarnEnabled();



    /**
     * Returns true if the ERROR message level has been enabled; otherwise, false.
     */
    boolean isErrorEnabled();



    /**
     * Returns true if the FATAL message level has been enabled; otherwise, false.
     */
    boolean isFatalEnabled();



    /**
     * Logs a TRACE message.
     *
     * @param pMessage The message to log.
     */
    void trace(String pMessage);



    /**
     * Logs a DEBUG message.
     *
     * @param pMessage The message to log.
     */
    void debug(String pMessage);



    /**
     * Logs an INFO message.
     *
     * @param pMessage The message to log.
     */
    void info(String pMessage);



    /**
     * Logs a WARN message.
     *
     * @param pMessage The message to log.
     */
    void warn(String pMessage);



    /**
     * Logs an ERROR message.
     *
     * @param pMessage The message to log.
     */
    void error(String pMessage);



    /**
     * Logs a FATAL message.
     *
     * @param pMessage The message to log.
     */
    void fatal(String pMessage);



    /**
     * Logs the specified message in the specified message level.
     *
     * @param pMessageLevel The level of the message.
     * @param pMessage      The message to log.
     */
    void log(MessageLevel pMessageLevel, String pMessage);
} // end interface ISystemLog
