// Stand-in for the absent host SDK: the logger the driver writes to.
package com.brameto.cassandra.support;

public interface ILogger
{
    /** True when messages of the given level are written. */
    boolean isEnabled(LogLevel level);

    void log(LogLevel level, String message);
}
