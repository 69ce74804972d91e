package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.dsi.core.impl.DSIEnvironment;
import com.brameto.cassandra.dsi.core.interfaces.IConnection;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

/**
 * The Environment class is used to maintain
 * the environment information of the specific application.
 * The Environment maintains all Connection objects for that application.
 *
 */
public class CDBJDBCEnvironment extends DSIEnvironment
{
    /**
     * Create a new environment object
     *
     * @param parent
     *        the parent driver object which is used to track log options.
     *
     * @throws ErrorException
     *         If an error occurred.
     */
    public CDBJDBCEnvironment(CDBJDBCDriver parent) throws ErrorException
    {
        // The entry is logged through the parent's driver log, which is created on first use if
        // needed.
        super(parent);

        // Log the entrance of function.
        LogUtilities.logFunctionEntrance(parent.getDriverLog(), parent);
    }

    /**
     * Closes this environment object. Only logs the call.
     */
    @Override
    public void close()
    {
        // Log the entrance of function.
        LogUtilities.logFunctionEntrance(getLog());
    }

    /**
     * Create a connection directly
     *
     * @return
     *         The newly created connection
     *
     * @throws ErrorException
     *         If the connection creation fails
     */
    @Override
    public IConnection createConnection() throws ErrorException
    {
        // Log the entrance of function.
        LogUtilities.logFunctionEntrance(getLog());

        // Create the Cassandra connection.
        CDBJDBCConnection connection = new CDBJDBCConnection(this);
        // Each call returns a new connection whose parent is this environment.
        return connection;
    }
}
