package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.dataengine.CDBJDBCSQLDataEngine;
import com.brameto.cassandra.dsi.core.impl.DSIStatement;
import com.brameto.cassandra.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.cassandra.shaded.datastax.driver.core.ConsistencyLevel;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

/**
 * The Statement interface is used to execute static SQL
 * statements and obtain the results produced by them.
 *
 */
public class CDBJDBCStatement extends DSIStatement
{
    /**
     * The consistency level of the queries run through this statement, starting at the
     * connection's TunableConsistency and changed by CONSISTENCY <level>.
     */
    private ConsistencyLevel m_stmtConsistencyLevel;

    /**
     * Create a statement from parent connection
     *
     * @param parent
     *        The parent connection which used to track the log options
     *
     * @throws ErrorException
     *         If an error occurred.
     */
    CDBJDBCStatement(CDBJDBCConnection parent) throws ErrorException
    {
        // Package-private, so statements can be created only by classes in this package.
        super(parent);
        m_stmtConsistencyLevel = parent.getConnectionSettings().m_tunableConsistency;
    }

    public ConsistencyLevel getStmtConsistencyLevel()
    {
        return m_stmtConsistencyLevel;
    }

    public void setStmtConsistencyLevel(ConsistencyLevel consistencyLevel)
    {
        m_stmtConsistencyLevel = consistencyLevel;
    }

    /**
     * Closes this statement object. Only logs the call.
     */
    @Override
    public void close()
    {
        // Log the entrance of function.
        LogUtilities.logFunctionEntrance(getLog());
    }

    /**
     * Used to create an DSI IQueryEngine instance.
     *
     * @return
     *         a new IDataEngine instance
     *
     * @throws ErrorException
     *         thrown if the function failed.
     *
     * @see IDataEngine
     */
    @Override
    public IDataEngine createDataEngine() throws ErrorException
    {
        // Each call builds a new data engine bound to this statement. Nothing is cached between
        // calls.
        return new CDBJDBCSQLDataEngine(this);
    }
}
