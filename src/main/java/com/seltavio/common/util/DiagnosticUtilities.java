package com.seltavio.common.util;

import java.nio.ByteBuffer;

import org.apache.commons.lang.CharUtils;

public final class DiagnosticUtilities
{
    private static final int MAX_BUFFER_SIZE_TO_DUMP_DEFAULT = 200;



    private DiagnosticUtilities()
    {
    } // end no-arg constructor



    /**
     * Returns a formatted string representing a Java stack trace.
     *
     * @param pSkipCaller Skip the calling method in the stack trace.
     */
    public static String generateStackTrace(final boolean pSkipCaller)
    {
        StringBuilder result = new StringBuilder();
        final String lineBreak = System.getProperty("line.separator");

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        final int stackTraceLength = stackTrace.length;
        // Element 0 is normally getStackTrace itself, so starting at 1 begins with this method and
        // starting at 2 begins with whoever called it.
        int i = pSkipCaller ? 2 : 1;

        // If the stack is no deeper than the start index, the result is an empty string.
        if (stackTraceLength > i)
        {
            for (; i < stackTraceLength; i++)
            {
                result.append(stackTrace[i].toString()).append(lineBreak);
            } // end for
        } // end if

        return result.toString();
    } // end method generateStackTrace



    /**
     * Returns a formatted string containing the specified bytes in hexadecimal format.
     *
     * @param pByteBuffer The buffer to dump; its position is restored afterwards.
     */
    public static String dumpBuffer(final ByteBuffer pByteBuffer)
    {
        StringBuilder result = new StringBuilder();

        if (pByteBuffer == null)
        {
            result.append("<null>");
        } // end if
        else
        {
            // Indices are absolute and capped at 200, so with position 10 and limit 500 only
            // buf[10] to buf[199] are dumped (190 lines), and a position of 200 or more dumps
            // nothing.
            int loopLimit =
            ((pByteBuffer.limit() <= MAX_BUFFER_SIZE_TO_DUMP_DEFAULT) ? pByteBuffer.limit() : MAX_BUFFER_SIZE_TO_DUMP_DEFAULT);

            final int position = pByteBuffer.position();

            char c;

            for (int i = position; i < loopLimit; i++)
            {
                c = (char) pByteBuffer.get();

                // %02d pads only to two digits, so buf[5] prints as buf[05] and buf[150] as
                // buf[150]; bytes that are not ASCII letters or digits get no character column.
                result.append("buf[" + String.format("%02d", i) + "] =\t" + "0x" + Integer.toHexString(c) + "\t"
                              + ((CharUtils.isAsciiAlphanumeric(c)) ? Character.valueOf(c) : "") + System
                                  .getProperty("line.separator"));
            } // end for

            // The relative get() calls above advanced the position, so it is put back for the
            // caller.
            pByteBuffer.position(position);
        } // end else

        return result.toString();
    } // end method dumpBuffer

} // end class DiagnosticUtilities
