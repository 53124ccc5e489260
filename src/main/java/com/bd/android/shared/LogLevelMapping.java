/*
 * Maps LogLevel constants to the codes AppLogger switches on: SILENT_ERROR to 1, ERROR to 2,
 * WARNING to 3. Each index is the constant minus one, and unassigned entries stay 0.
 */
package com.bd.android.shared;

/* package */final class LogLevelMapping
{
    static final int[] ordinalMap = new int[LogLevel.values().length];

    static
    {
        try
        {
            ordinalMap[LogLevel.SILENT_ERROR - 1] = 1;
        }
        catch(final NoSuchFieldError ignore)
        {
        }
        try
        {
            ordinalMap[LogLevel.ERROR - 1] = 2;
        }
        catch(final NoSuchFieldError ignore)
        {
        }
        try
        {
            ordinalMap[LogLevel.WARNING - 1] = 3;
        }
        catch(final NoSuchFieldError ignore)
        {
        }
    }
}
