// Stand-in for the absent host SDK: the base of a driver's environment.
package com.brameto.cassandra.dsi.core.impl;

import com.brameto.cassandra.dsi.core.interfaces.IEnvironment;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.exceptions.ErrorException;

public abstract class DSIEnvironment implements IEnvironment
{
    private final DSIDriver m_driver;

    public DSIEnvironment(DSIDriver driver) throws ErrorException
    {
        m_driver = driver;
    }

    public ILogger getLog()
    {
        return m_driver.getDriverLog();
    }
}
