// Stand-in for the absent host SDK: static logging helpers that tolerate a null logger.
package com.brameto.cassandra.support;

import java.util.Arrays;

public final class LogUtilities
{
    private LogUtilities()
    {
    }

    public static boolean shouldLogLevel(LogLevel level, ILogger logger)
    {
        return null != logger && logger.isEnabled(level);
    }

    /** Logs the calling method's name and arguments at TRACE level. */
    public static void logFunctionEntrance(ILogger logger, Object... args)
    {
        if (shouldLogLevel(LogLevel.TRACE, logger)) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            logger.log(LogLevel.TRACE, caller.getClassName() + "." + caller.getMethodName()
                + Arrays.deepToString(args));
        }
    }

    public static void logDebug(String message, ILogger logger)
    {
        log(LogLevel.DEBUG, message, logger);
    }

    public static void logInfo(String message, ILogger logger)
    {
        log(LogLevel.INFO, message, logger);
    }

    public static void logError(String message, ILogger logger)
    {
        log(LogLevel.ERROR, message, logger);
    }

    public static void logError(Exception exception, ILogger logger)
    {
        log(LogLevel.ERROR, String.valueOf(exception), logger);
    }

    private static void log(LogLevel level, String message, ILogger logger)
    {
        if (shouldLogLevel(level, logger)) {
            logger.log(level, message);
        }
    }
}
