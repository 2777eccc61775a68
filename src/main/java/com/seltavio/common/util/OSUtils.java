package com.seltavio.common.util;

import java.lang.management.ManagementFactory;

/**
 * Utility methods to interrogate the operating system.
 */
public final class OSUtils {

    /**
     * Private constructor to prevent instantiating this class.
     */
    private OSUtils() {
    }

    /**
     * Gets the runtime name of the JVM, which identifies the current process. On common JVMs this name
     * starts with the pid followed by "@". This method is useful for logging purposes, and not meant to be
     * meaningfully parsable.
     *
     * @return The runtime name of the JVM.
     */
    public static String getPID() {
        // Returns the whole name, including the part after "@". Each call asks the runtime MXBean
        // again.
        return ManagementFactory.getRuntimeMXBean().getName();
    }

}
