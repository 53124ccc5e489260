package com.bd.android.shared;

/**
 * Log levels used by AppLogger. Values start at 1 because LogLevelMapping indexes by level minus
 * one.
 */
final class LogLevel
{
    /**
     * This class only holds constants, so no instance is ever made.
     */
    private LogLevel() {}

    /**
     * Reported as ERROR without a stack trace and never written to logcat.
     */
    static final int SILENT_ERROR = 1;

    /**
     * Reported with the full stack trace.
     */
    static final int ERROR = 2;

    static final int WARNING = 3;

    /**
     * All levels, in ascending order.
     *
     * @return a new array on each call
     */
    static int[] values()
    {
        // Index i holds level i + 1, which fits the level-minus-one indexing: WARNING (3) is at
        // index 2.
        return new int[] { SILENT_ERROR, ERROR, WARNING };
    }
}
