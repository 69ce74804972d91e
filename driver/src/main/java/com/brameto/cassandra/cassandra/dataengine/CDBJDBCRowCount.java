/*
 * Wraps a pending Cassandra driver query future as a row-count result: the future is held from
 * construction and is waited on only when getRowCount is called, where any failure becomes a
 * driver error that names the query.
 */
package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.dataengine.interfaces.IRowCountResult;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

public class CDBJDBCRowCount implements IRowCountResult {
    private ILogger m_log;
    private String m_query;
    private ResultSetFuture m_resultSetFuture;

    public CDBJDBCRowCount(ILogger log, ResultSetFuture resultSetFuture, String query) {
        m_log = log;
        m_resultSetFuture = resultSetFuture;
        m_query = query;
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_log);
        // do nothing...
    }

    /**
     * Returns the same future given to the constructor, whether or not it has completed yet.
     */
    public ResultSetFuture getResultSetFuture() {
        return m_resultSetFuture;
    }

    @Override
    public long getRowCount() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        try {
            // Blocks until the query finishes; the returned result is ignored, so only success or
            // failure matters here.
            m_resultSetFuture.get();
        } catch (Exception e) {

            // Any exception from the wait, interruption included, becomes a general execution
            // error with the exception's message first and the query second, and the original
            // exception is chained as its cause.
            ErrorException error = CDBJDBCDriver.s_DriverMessages.createGeneralException(CDBJDBCMessageKey.QUERY_EXE_GENERAL_ERR.name(),
                    new String[] {e.getMessage(), m_query});
            error.initCause(e);
            throw error;
        }
        
        // Success always yields -1 rather than a counted number, even though hasRowCount reports
        // true.
        return -1;
    }

    @Override
    public boolean hasRowCount() {
        LogUtilities.logFunctionEntrance(m_log);
        return true;
    }

}
