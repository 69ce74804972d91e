/*
 * Wraps the future of one asynchronous CQL query as a forward-only DSI result set. getResultSet
 * waits on the future lazily, the first time rows or columns are needed. getResultSetMetadata then
 * turns the column definitions into ColumnMetadata and, when UDT flattening is enabled, records
 * UDT columns by position. doMoveToNextRow takes one row at a time into m_currentRow, refreshes
 * the cached UDT values and requests the next page when the local buffer runs low. The two getData
 * methods convert either a whole cell or one field of a flattened UDT into the caller's
 * DataWrapper.
 */
package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCColumnMetadata;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.exceptions.JDBCMessageKey;
import com.brameto.cassandra.jdbc.common.CommonResultSet;
import com.brameto.cassandra.shaded.datastax.driver.core.CodecRegistry;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnDefinitions;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSet;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Row;
import com.brameto.cassandra.shaded.datastax.driver.core.TupleValue;
import com.brameto.cassandra.shaded.datastax.driver.core.TypeCodec;
import com.brameto.cassandra.shaded.datastax.driver.core.UDTValue;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDBJDBCNativeResultSet extends CommonResultSet
{
    /**
     * Filled by getResultSetMetadata; callers build it only while it is empty, so columns are not
     * appended twice. Index i describes the i-th column of the result.
     */
    protected List<ColumnMetadata> m_metadata = new ArrayList<ColumnMetadata>();
    protected ResultSetFuture m_resultSetFuture;
    protected ResultSet m_resultSet;
    /**
     * The row last taken by doMoveToNextRow; null before the first move.
     */
    protected Row m_currentRow;
    protected CDBJDBCConnectionSettings m_settings;
    protected String m_query;
    protected ILogger m_log;

    /**
     * Per-column cache for a flattened UDT column: the UDT's type, plus that column's value in the
     * current row, which is replaced on every row move.
     */
    protected class UDTColumn
    {
        protected UDTColumn(UserType udtType)
        {
            m_udtType = udtType;
        }

        protected UserType m_udtType;
        protected UDTValue m_udtValue = null;
    }

    /**
     * Keyed by the zero-based position of the UDT column in the result's column definitions, the
     * same position used to read the value from each row.
     */
    protected Map<Integer, UDTColumn> m_udtColumns = new HashMap<Integer, UDTColumn>();

    public CDBJDBCNativeResultSet(
        ILogger log,
        ResultSetFuture resultSetFuture,
        String query,
        CDBJDBCConnectionSettings settings)
    {
        m_log = log;
        m_resultSetFuture = resultSetFuture;
        m_query = query;
        m_settings = settings;
    }

    public Row getCurrentRowValue()
    {
        return m_currentRow;
    }

    @Override
    public boolean getData(int columnIndex, long totalBytesRead, long maxBytesToRead, DataWrapper target)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        ColumnMetadata column = null;
        try
        {
            // columnIndex is zero-based into m_metadata; any failure reading it, such as an
            // out-of-range index, is reported as an invalid column index with the original
            // exception as cause.
            column = m_metadata.get(columnIndex);
        }
        catch (Exception exception)
        {
            ErrorException wrappedException = CDBJDBCDriver.s_DriverMessages
                .createGeneralException(
                    JDBCMessageKey.INVALID_COLUMN_INDEX.name(),
                    new String[] {String.valueOf(columnIndex)});
            wrappedException.initCause(exception);
            throw wrappedException;
        }

        boolean moreData = false;
        // Reads the cell at the same index from the current row, so doMoveToNextRow must have
        // produced a row first.
        moreData = CDBJDBCDataTypeUtilities.convertCassValueToSqlData(
            columnIndex,
            target,
            totalBytesRead,
            maxBytesToRead,
            column.getTypeMetadata().getType(),
            m_currentRow);

        return moreData;
    }

    public boolean getData(int columnIndex,
        CDBJDBCColumnMetadata CDBJDBCColumn,
        long totalBytesRead,
        long maxBytesToRead,
        DataWrapper target)
    throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        Object value = null;

        boolean moreData = false;

        // columnIndex is the position of the UDT column itself, while the field to read comes from
        // the column metadata; initializeDataForUDTColumns set the cached UDT value for the
        // current row.
        UDTColumn udtColumn = m_udtColumns.get(columnIndex);
        UDTValue udtValue = udtColumn.m_udtValue;

        Integer fieldIndex = CDBJDBCColumn.getUDTFieldIndex();
        DataType fieldType = CDBJDBCColumn.getUDTFieldType();
        short SQLDataType = CDBJDBCColumn.getTypeMetadata().getType();

        // A null UDT cell or a null field both yield SQL NULL of the column's declared type, with
        // no further data.
        if (null != udtValue)
        {
            if (udtValue.isNull(fieldIndex))
            {
                target.setNull(SQLDataType);
                moreData = false;
            }
            else
            {

                value = getFieldDataFromUDTValue(
                    CDBJDBCColumn,
                    udtValue);

                // Nested UDT and tuple fields are written out as their string form through the
                // varchar path; all other fields go through the typed sub-value conversion.
                if (DataType.Name.UDT == fieldType.getName())
                {
                    String udtStringValue = null;
                    udtStringValue = CDBJDBCDataTypeUtilities.UDTToString((UDTValue) value);

                    moreData = DSITypeUtilities.outputVarCharStringData(
                        udtStringValue,
                        target,
                        totalBytesRead,
                        maxBytesToRead);
                }
                else if (DataType.Name.TUPLE == fieldType.getName())
                {
                    String tupleStringValue = null;
                    tupleStringValue = CDBJDBCDataTypeUtilities.TupleToString((TupleValue) value);

                    moreData = DSITypeUtilities.outputVarCharStringData(
                        tupleStringValue,
                        target,
                        totalBytesRead,
                        maxBytesToRead);
                }
                else
                {
                    moreData = CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(
                        target,
                        totalBytesRead,
                        maxBytesToRead,
                        SQLDataType,
                        fieldType.getName(),
                        value);
                }
            }
        }
        else
        {
            target.setNull(SQLDataType);
            moreData = false;
        }

        return moreData;
    }

    @Override
    public boolean getDataNeeded(
        int columnIndex)
    {
        return false;
    }

    public ResultSetFuture getResultSetFuture()
    {
        return m_resultSetFuture;
    }

    @Override
    public long getRowCount()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // The total row count is not known up front, so -1 is returned and hasRowCount reports
        // false.
        return -1;
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        if (null == m_metadata || 0 == m_metadata.size())
        {
            getResultSetMetadata();
        }

        return (ArrayList<ColumnMetadata>) m_metadata;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        // Blocks on the query future the first time a result is needed.
        if (null == m_resultSet)
        {
            getResultSet();
        }

        return !m_resultSet.isExhausted();
    }

    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance(m_log);

        return false;
    }

    @Override
    protected void doCloseCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Cancelling the future after closing stops the query if it is still running; on an
        // already completed future, cancel has no effect.
        super.close();
        m_resultSetFuture.cancel(true);
    }

    @Override
    protected boolean doMoveToNextRow()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        if (null == m_resultSet)
        {
            getResultSet();
        }

        // Metadata must exist before the first row is read so that m_udtColumns is known when the
        // UDT cache is refreshed below.
        if (null == m_metadata || 0 == m_metadata.size())
        {
            getResultSetMetadata();
        }

        if (false == hasMoreRows())
        {
            return false;
        }

        m_currentRow = m_resultSet.one();

        if (0 < m_udtColumns.size())
        {
            initializeDataForUDTColumns();
        }

        // Once 100 or fewer rows remain buffered and the server has more pages, the next page is
        // requested ahead of time. With a full page of 5000 rows, the request goes out after the
        // 4900th row of that page has been taken.
        int rowsLeft = m_resultSet.getAvailableWithoutFetching();
        if (rowsLeft <= 100 && !m_resultSet.isFullyFetched())
        {
            LogUtilities.logDebug(rowsLeft + " result left, prefetching more", m_log);
            m_resultSet.fetchMoreResults();
        }

        return true;
    }

    public void setResultSetFuture(ResultSetFuture resultSetFuture)
    {
        m_resultSetFuture = resultSetFuture;
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_log);

        return true;
    }

    protected Object
        getFieldDataFromUDTValue(CDBJDBCColumnMetadata CDBJDBCColumn, UDTValue udtValue)
    {
        LogUtilities.logFunctionEntrance(m_log);

        Object value = null;

        Integer fieldIndex = CDBJDBCColumn.getUDTFieldIndex();
        DataType fieldType = CDBJDBCColumn.getUDTFieldType();

        if (null != udtValue)
        {
            if (udtValue.isNull(fieldIndex))
            {
                return null;
            }

            // A new default codec registry is built on each call and picks the codec for the
            // field's CQL type, so the returned Java type is whatever that codec decodes to.
            CodecRegistry registry = new CodecRegistry();
            TypeCodec typeCodec = registry.codecFor(fieldType);
            value = udtValue.get(fieldIndex, typeCodec);
        }

        return value;
    }

    protected void getResultSet()
        throws ErrorException
    {
        try
        {
            // Future.get blocks until the query finishes; execution errors, interruption and
            // cancellation all become a general query error that carries the message and the query
            // text.
            m_resultSet = m_resultSetFuture.get();
        }
        catch (Exception e)
        {
            ErrorException wrappedException = CDBJDBCDriver.s_DriverMessages
                .createGeneralException(
                    CDBJDBCMessageKey.QUERY_EXE_GENERAL_ERR.name(),
                    new String[] {e.getMessage(), m_query});
            wrappedException.initCause(e);
            throw wrappedException;
        }
    }

    protected void getResultSetMetadata()
        throws ErrorException
    {
        if (null == m_resultSet)
        {
            getResultSet();
        }

        ColumnDefinitions columnDefs = m_resultSet.getColumnDefinitions();
        int columnIndex = 0;
        // columnIndex counts every column, not only UDT ones, so the keys stored in m_udtColumns
        // line up with row positions.
        for (ColumnDefinitions.Definition definition : columnDefs.asList())
        {
            m_metadata.add(CDBJDBCDataTypeUtilities.createColumn(definition, m_settings));

            // UDT columns are tracked only when the m_flattenUDTColumn setting is on; otherwise
            // they get just their ordinary column metadata.
            if (m_settings.m_flattenUDTColumn && DataType.Name.UDT == definition.getType().getName())
            {
                UDTColumn udtColumn = new UDTColumn((UserType) definition.getType());
                m_udtColumns.put(columnIndex, udtColumn);
            }

            columnIndex += 1;
        }
    }

    protected void initializeDataForUDTColumns()
    {
        LogUtilities.logFunctionEntrance(m_log);

        Integer index = -1;

        for (Map.Entry<Integer, UDTColumn> entry : m_udtColumns.entrySet())
        {
            index = entry.getKey();
            // A NULL cell gives a null UDT value, which the UDT-field getData then reports as SQL
            // NULL.
            entry.getValue().m_udtValue = m_currentRow.getUDTValue(index);
        }
    }

    @Override
    public void setDataNeeded(
        int columnIndex,
        boolean isDataNeeded)
    {
    }
}
