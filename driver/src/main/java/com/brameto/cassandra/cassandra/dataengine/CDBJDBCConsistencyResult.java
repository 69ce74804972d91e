/*
 * Presents the outcome of a CONSISTENCY command as a one-row, one-column VARCHAR result set for
 * the DSI layer. The column metadata is built on the first getSelectColumns call, and getData
 * returns the stored string for any column index. m_rowIndex drives the cursor, so hasMoreRows and
 * doMoveToNextRow agree that there is exactly one row. No row count is reported.
 */
package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.jdbc.common.CommonResultSet;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class CDBJDBCConsistencyResult extends CommonResultSet {

    private CDBJDBCConnectionSettings m_settings;
    protected ILogger m_log;
    protected String m_query;
    private String m_consistencyResult;
    /**
     * Counts doMoveToNextRow calls; 0 means the cursor is still before the only row, which is what
     * hasMoreRows checks.
     */
    private int m_rowIndex = 0;

    protected List<ColumnMetadata> m_metadata = new ArrayList<ColumnMetadata>();

    public CDBJDBCConsistencyResult(CDBJDBCConnectionSettings settings, ILogger log,
            String query, String consistencyResult) {
        m_settings = settings;
        m_log = log;
        m_query = query;
        m_consistencyResult = consistencyResult;
    }

    @Override
    public boolean hasRowCount() {
        LogUtilities.logFunctionEntrance(m_log);
        return false;
    }

    @Override
    public long getRowCount() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        // Together with hasRowCount returning false, -1 marks the row count as unknown rather than
        // zero.
        return -1;

    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        // The column list is built once and then reused, so repeated calls return the same list
        // holding one ConsistencyLevel column.
        if (null == m_metadata || 0 == m_metadata.size()) {
            ColumnMetadata columnMetadata = null;
            TypeMetadata type = TypeMetadata.createTypeMetadata(Types.VARCHAR);
            if (null != type) {
                columnMetadata = new ColumnMetadata(type);
                columnMetadata.setCatalogName(m_settings.m_catalog);
                columnMetadata.setSchemaName(m_settings.m_defaultKeyspace);
                columnMetadata.setTableName("consistency");
                columnMetadata.setName("ConsistencyLevel");
                columnMetadata.setLabel("ConsistencyLevel");
                CDBJDBCDataTypeUtilities.updateMetadata(columnMetadata, m_settings, false);
            }
            m_metadata.add(columnMetadata);
        }
        // The cast holds because the field is initialised with an ArrayList; assigning another
        // List type to this protected field would make the cast fail.
        return (ArrayList<ColumnMetadata>) m_metadata;
    }

    @Override
    public boolean getDataNeeded(int i) {
        return false;
    }

    @Override
    public boolean getData(int i, long offset, long maxCharSize, DataWrapper dataWrapper)
            throws ErrorException {
        // The column index is ignored because there is only one column; the caller's offset and
        // maximum character count are passed through unchanged.
        return DSITypeUtilities.outputVarCharStringData(m_consistencyResult, dataWrapper, offset,
                maxCharSize);
    }

    @Override
    public void setDataNeeded(int i, boolean isDataNeeded) {
    }

    @Override
    public boolean supportsHasMoreRows() {
        LogUtilities.logFunctionEntrance(m_log);
        return true;
    }

    @Override
    protected void doCloseCursor() throws ErrorException {
    }

    /**
     * Example: the first call compares 0, returns true and leaves m_rowIndex at 1; the second and
     * following calls see 1, 2 and so on and return false.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        // Only the first move advances onto the single row.
        return m_rowIndex++ == 0;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        // True until the single row has been moved onto; asking does not move.
        return m_rowIndex == 0;
    }
}
