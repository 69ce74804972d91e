// Stand-in for the absent host SDK: the base of a driver's statement, holding its properties.
package com.brameto.cassandra.dsi.core.impl;

import com.brameto.cassandra.dsi.core.interfaces.IConnection;
import com.brameto.cassandra.dsi.core.interfaces.IStatement;
import com.brameto.cassandra.dsi.core.utilities.Variant;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

public abstract class DSIStatement implements IStatement
{
    /** Property key of the number of rows to fetch at a time; 0 leaves it to the driver. */
    public static final int FETCH_SIZE = 6;

    private final DSIConnection m_connection;

    private final Map<Integer, Variant> m_properties = new HashMap<>();

    public DSIStatement(DSIConnection connection) throws ErrorException
    {
        m_connection = connection;
        m_properties.put(FETCH_SIZE, new Variant(Variant.TYPE_INT32, 0));
    }

    public ILogger getLog()
    {
        return m_connection.getLog();
    }

    public IConnection getParentConnection()
    {
        return m_connection;
    }

    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

}
