package com.novell.nds.dirxml.util;

/**
 * Names of driver states and start options, and the size of the log event table.
 */
public final class DxConst
{
    /** Highest event number a log setting can select. */
    private static final int MAX_LOG_EVENT_NUMBER = 47;

    private DxConst()
    {
    }

    /**
     * 0 stopped, 1 starting, 2 running, 3 stopping, 11 schema processing.
     */
    public static String getDriverStateString(int state)
    {
        switch (state)
        {
            case 0:
                return "stopped";
            case 1:
                return "starting";
            case 2:
                return "running";
            case 3:
                return "stopping";
            case 11:
                return "schema processing";
            default:
                // Unknown states give a text with the number, never null.
                return "unknown (" + state + ")";
        }
    }

    /**
     * 0 disabled, 1 auto-start, 2 manual, 3 and 4 not startable.
     */
    public static String getDriverStartOptionString(int option)
    {
        switch (option)
        {
            case 0:
                return "disabled";
            case 1:
                return "auto-start";
            case 2:
                return "manual";
            case 3:
            // Both 3 and 4 map to the same text.
            case 4:
                return "not startable";
            default:
                return "unknown (" + option + ")";
        }
    }

    public static int getMaxLogEventNumber()
    {
        return MAX_LOG_EVENT_NUMBER;
    }

    /**
     * One entry per event number, 0 to getMaxLogEventNumber().
     */
    public static int getLogEventListSize()
    {
        // Event numbers 0 to 47 inclusive give 48 entries.
        return MAX_LOG_EVENT_NUMBER + 1;
    }
}
