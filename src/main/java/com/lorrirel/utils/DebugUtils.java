/*
 * Debug assertions print a stack trace and exit only when isDebugMode is true, which as written it
 * never is.
 */
package com.lorrirel.utils;

import com.google.common.base.Throwables;

/**
 * Debug utils to help out with various debug-only stuff.
 */
public class DebugUtils {
    public static boolean isDebugMode() {
        return false;
    }

    public static void assertTrue(boolean expression, String message) {
        if(isDebugMode() && !expression) {
            // Never thrown; it only captures the current call stack for printing.
            Throwable newEx = new Throwable("Assertion failed: " + message);
            String crash = Throwables.getStackTraceAsString(newEx);
            System.err.print(crash);
            System.exit(1);
        }
    }

    public static void assertFalse(boolean expression, String message) {
        assertTrue(!expression, message);
    }
}
