package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.CDBJDBCNativeResultSet;
import com.brameto.cassandra.cassandra.dataengine.CDBJDBCResultSet;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCResultsBase;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Row;
import com.brameto.cassandra.shaded.datastax.driver.core.SimpleStatement;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Implementation for the aggregation result object after passdown has been performed.
 */
public class CDBAggregationResult extends  CDBJDBCResultsBase {
    private IResultSet m_resultSet;
    private CDBJDBCReadTable m_table;
    private int m_columnCount;
    private ArrayList<? extends IColumn> m_columnMetadata = null;
    private CDBJDBCConnectionSettings m_settings;
    private ILogger m_logger;
    private Row m_currentRow;

    /**
     * Constructor for CDBAggregationResult
     *
     * @param crt
     *           - input data to be handled
     * @param log
     *           - the logger.
     * @param settings
     *           - the connection properties
     * @param statement
     *           - the parent statement.
     */
    public CDBAggregationResult(CDBJDBCReadTable crt, ILogger log, CDBJDBCConnectionSettings settings,
                                CDBJDBCStatement statement) throws ErrorException {
        super(true, statement);
        LogUtilities.logFunctionEntrance(log, crt, settings);
        m_table = crt;
        m_logger = log;
        m_settings = settings;

        // Create a count query that is to be passed down to the server.
        String queryString = "SELECT COUNT(*) FROM ";
        // With schema ks and table t left unquoted by cassNameGenerator, this builds "SELECT
        // COUNT(*) FROM ks.t".
        String schema = m_table.getSchemaName();
        String tableName = m_table.getTableName();

        // Making account of database entity case sensitivity.
        String caseFormattedSchemaName = CDBJDBCUtils.cassNameGenerator(schema, m_settings.m_enableCaseSensitive);
        String caseFormattedTableName = CDBJDBCUtils.cassNameGenerator(tableName, m_settings.m_enableCaseSensitive);

        queryString = queryString + caseFormattedSchemaName + "."
                      + caseFormattedTableName;
        // Append the pushed-down filter, allowing server-side filtering.
        if (null != m_table.getFilter()) {
            // The filter text is inserted as is. ALLOW FILTERING is added whenever a filter
            // exists, because Cassandra rejects WHERE clauses that may need a scan without it.
            queryString = queryString + " WHERE " + m_table.getFilter();
            queryString = queryString + " ALLOW FILTERING";
        }

        SimpleStatement aggregateStatement = new SimpleStatement(queryString);
        // The count is read with the parent statement's consistency level.
        aggregateStatement.setConsistencyLevel(getParentStatement().getStmtConsistencyLevel());
        // Executing the count star or count 1 to be passed down to
        // cassandra server.

        ResultSetFuture countStarResultSet = CDBJDBCUtils.executeQuery(m_table.getSession(),
                queryString,
                m_table.getFetchSize(),
                aggregateStatement);

        // The query runs in the constructor, so every new instance issues a server request,
        // including each call to copy().
        m_resultSet = new CDBJDBCResultSet(m_logger, countStarResultSet, queryString, m_settings);

        // The cast requires getSelectColumns to return an ArrayList. The metadata is captured once
        // here and later returned unchanged.
        m_columnMetadata = (ArrayList<? extends IColumn>) m_resultSet.getSelectColumns();
    }

    // The count result has a single column, so the first column is always read.
    @Override
    public boolean getData(int columnIndex, long offset, long maxSize, DataWrapper data)
        throws ErrorException {
        return m_resultSet.getData(0, offset, maxSize, data);
    }

    @Override
    public void reset() throws ErrorException {
    }

    /**
     * Here since aggregation only returns one row this will return 1.
     */
    @Override
    public long getRowCount() throws ErrorException {
        return 1;
    }

    /**
     * Re-performs the aggregation query to produce a copy.
     */
    @Override
    public DSIExtJResultSet copy() {
        try {
            // This re-executes the count, so a copy can report a different number if the table
            // changed in between. On failure it logs and returns null.
            return new CDBAggregationResult(m_table, m_logger, m_settings, getParentStatement());
        } catch (ErrorException e) {
            LogUtilities.logError("CDBAggreagartionResult: Could not copy the object", m_logger);
            return null;
        }
    }

    @Override
    protected void doCloseCursor() throws ErrorException {

    }

    /**
     * Call to move to the next row, which is always the next(first) row.
     *
     * @return Returns true for success, false if the move failed.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        boolean moveToNextRow = m_resultSet.moveToNextRow();
        if (moveToNextRow) {
           // This cast depends on the result set built in the constructor being a
           // CDBJDBCNativeResultSet.
           m_currentRow = ((CDBJDBCNativeResultSet) m_resultSet).getCurrentRowValue();
        } else {
            // Cleared at the end so no stale row is held once the single count row has been
            // passed.
            m_currentRow = null;
        }

        return moveToNextRow;
    }

    /**
     * Implementation of getSelectColumn methods, which returns column names and metadata
     *
     * @return Returns list of columns
     */
    @Override
    public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException {
        return m_columnMetadata;
    }

    /**
     * Returns if row count is already known, which is always true.
     */
    @Override
    public boolean hasRowCount() {
        return true;
    }

    @Override
    public String getCatalogName() {
        return m_table.getCatalogName();
    }

    /**
     * Returns the schema name.
     */
    @Override
    public String getSchemaName() {
        return m_table.getSchemaName();
    }

    /**
     * Returns the table name.
     */
    @Override
    public String getTableName() {
        return m_table.getTableName();
    }
}
