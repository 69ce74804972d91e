// Stand-in for the absent host SDK: the base of a driver's connection.
package com.brameto.cassandra.dsi.core.impl;

import com.brameto.cassandra.dsi.core.interfaces.IConnection;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.exceptions.ErrorException;

public abstract class DSIConnection implements IConnection
{
    private final DSIEnvironment m_environment;

    public DSIConnection(DSIEnvironment environment) throws ErrorException
    {
        m_environment = environment;
    }

    public ILogger getLog()
    {
        return m_environment.getLog();
    }
}
