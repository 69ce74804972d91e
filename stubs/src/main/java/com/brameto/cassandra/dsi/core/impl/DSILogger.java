// Stand-in for the absent host SDK: a named logger writing to standard error at or above the
// level named by the system property dsi.logLevel (OFF when unset).
package com.brameto.cassandra.dsi.core.impl;

import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogLevel;

public class DSILogger implements ILogger
{
    private final String m_name;
    private final LogLevel m_level = LogLevel.valueOf(System.getProperty("dsi.logLevel", "OFF"));

    public DSILogger(String name)
    {
        m_name = name;
    }

    @Override
    public boolean isEnabled(LogLevel level)
    {
        return LogLevel.OFF != level && level.ordinal() <= m_level.ordinal();
    }

    @Override
    public void log(LogLevel level, String message)
    {
        System.err.println(m_name + " " + level + " " + message);
    }
}
