/*
 * Turns SQL INSERT, UPDATE and DELETE rows into Cassandra writes, on top of the read table's
 * session, metadata and current row. The engine opens with onStartDMLBatch, then for each row adds
 * a slot (onStartRowUpdate or appendRow), fills it column by column through writeData, and closes
 * it with onFinishRowUpdate; a delete instead calls deleteRow against the row just read. Written
 * values and the set of written column ordinals drive one prepared INSERT, so an UPDATE is sent as
 * an insert of the key columns plus the changed columns. Each finished statement goes either into
 * an unlogged batch or out as an asynchronous request under a cap, and onFinishDMLBatch flushes
 * the batch or waits for replies and reports failures. UDT fields arrive as separate columns and
 * are merged into one UDT value, starting from the stored value when one exists.
 */
package com.brameto.cassandra.cassandra.dataengine.table;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnection;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCColumnMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.core.impl.DSIDriver;
import com.brameto.cassandra.dsi.dataengine.utilities.CursorType;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.exceptions.IncorrectTypeException;
import com.brameto.cassandra.dsi.utilities.DSIMessageKey;
import com.brameto.cassandra.shaded.datastax.driver.core.BatchStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.BoundStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.PreparedStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSet;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.SimpleStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.Statement;
import com.brameto.cassandra.shaded.datastax.driver.core.UDTValue;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Delete;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Insert;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.QueryBuilder;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Select;
import com.brameto.cassandra.shaded.google.common.util.concurrent.FutureCallback;
import com.brameto.cassandra.shaded.google.common.util.concurrent.Futures;
import com.brameto.cassandra.shaded.google.common.util.concurrent.MoreExecutors;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet.DMLType;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.IWarningListener;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// This class is used to write data to Cassandra.

public class CDBJDBCWriteTable extends CDBJDBCReadTable
{
    /**
     * Messages from failed asynchronous requests, appended by onFailure and joined into one error
     * by checkForAsyncCompletion; created per batch only when asynchronous writes are on.
     */
    protected List<String> m_asyncErrorMessages = null;
    /**
     * Unlogged batch that collects statements when asynchronous writes are off; flushBatch sends
     * it and puts a fresh one in its place.
     */
    protected BatchStatement m_batch = null;
    /**
     * Futures of batches already sent; each has completed by the time flushBatch adds it.
     */
    protected List<ResultSetFuture> m_batchResults = null;
    /**
     * Statement for the row being finished; flushRowAsync clears it once the request is sent.
     */
    protected Statement m_boundStatement = null;
    protected Object m_cachedCollectionData = null;
    /**
     * Kind of DML set by onStartDMLBatch; it decides whether key values come from the row read
     * (UPDATE) or from the written values (INSERT).
     */
    protected DMLType m_DMLType;
    /**
     * Set by onFailure under m_requestsLock and cleared at the start of each asynchronous batch;
     * checkForAsyncCompletion raises an error when it is set.
     */
    protected boolean m_executionFailed = false;
    protected int m_numAsyncRowsFailed = 0;
    /**
     * Number of asynchronous requests in flight, raised before each send and lowered by either
     * callback; volatile so the waiting loops in flushRowAsync and checkForAsyncCompletion see the
     * callbacks' updates.
     */
    protected volatile int m_numConcurrentRequests = 0;
    /**
     * Prepared INSERT for writes or prepared DELETE for deletes, prepared on first use and reused
     * for later rows.
     */
    protected PreparedStatement m_preparedStatement = null;
    /**
     * Raw key bytes per row for UPDATE, each array sized to all columns with only the key ordinals
     * filled by getPrimaryKeys.
     */
    protected List<ByteBuffer[]> m_primaryKeysValues = null;
    /**
     * Guards the request counter and the failure state shared by the sending thread and the
     * callbacks.
     */
    protected final Object m_requestsLock = new Object();
    /**
     * UDT values being assembled, keyed by the UDT column name; cleared after each row so fields
     * never mix between rows.
     */
    protected Map<String, UDTColumn> m_udtColumns;
    /**
     * Written values per row, indexed by column ordinal; writeData always fills the last entry,
     * and a null slot means the column was not written.
     */
    protected List<DataWrapper[]> m_upsertValues = null;

    /**
     * Size of m_upsertedColIndexes after the last INSERT row; onFinishRowUpdate compares it with
     * the previous size to see whether new columns need markers.
     */
    private int m_currentColIndexesSize = 0;
    /**
     * CQL text of the INSERT, kept for the non-bound fallback statement.
     */
    private String m_insertQuery = null;
    private int m_previousColIndexesSize = 0;
    /**
     * Prepared SELECT of one UDT column by full primary key, used to fetch the stored UDT value
     * before fields are merged into it.
     */
    private PreparedStatement m_preparedSelectStatement = null;
    /**
     * Ordinals of columns that go into the INSERT; buildInsertQuery and the binding methods walk
     * it in the same iteration order, so marker positions line up while the set is unchanged
     * between them.
     */
    private Set<Integer> m_upsertedColIndexes = null;

    public CDBJDBCWriteTable(CDBJDBCConnection connection,
                             ICDBJDBCTableMetadata tableMetadata,
                             String schemaName,
                             String schemaPattern,
                             String tableName,
                             int fetchSize,
                             String originalQuery,
                             OpenTableType tableType,
                             ILogger logger,
                             CDBJDBCStatement parentStatement)
        throws ErrorException
    {
        // Everything but the parent statement goes to the read table; the parent statement is kept
        // separately.
        super(connection, tableMetadata, schemaName, schemaPattern, tableName, fetchSize, originalQuery, tableType, logger);
        m_parentStatement = parentStatement;
    }

    @Override
    public void appendRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // One slot per column, all null until writeData fills them; writes always go to the newest
        // slot.
        m_upsertValues.add(new DataWrapper[m_columnMetadata.size()]);
    }

    @Override
    public void deleteRow() throws ErrorException
    {
        // Deletes by full primary key. The DELETE is built and prepared on the first call only,
        // with one marker per distinct key column name, and later calls reuse it; the key values
        // come from the row just read, m_currentRow.
        LogUtilities.logFunctionEntrance(m_logger);

        int ordinal = 0;
        String columnName = "";
        if (m_preparedStatement == null)
        {
            Delete deleteQuery = QueryBuilder.delete().from(m_schemaName, m_cassTableName);
            List<String> bindedColumnNames = new ArrayList<>();
            Delete.Where deleteWhere = null;
            for (Integer i : m_primaryKeyIndices)
            {
                CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
                columnName = column.unwrap().getName();
                // A name already bound is skipped so each key column gets exactly one marker.
                if (!bindedColumnNames.contains(columnName))
                {
                    deleteWhere = deleteQuery.where();
                    deleteWhere.and(QueryBuilder.eq(columnName, QueryBuilder.bindMarker()));
                    bindedColumnNames.add(columnName);
                }
            }
            m_preparedStatement = CDBJDBCUtils.prepareQuery(m_session, deleteQuery.getQueryString());
            LogUtilities.logDebug("Query " + deleteQuery.getQueryString(), m_logger);
        }

        BoundStatement bound = m_preparedStatement.bind();
        for (Integer i : m_primaryKeyIndices)
        {
            CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            columnName = column.unwrap().getName();
            // A mapped name gives the ordinal used for both positions passed to bindCqlData;
            // otherwise the metadata index and the running ordinal are used, and the increment
            // below moves an unmapped key on to the next position.
            if (m_columnNameIndexMapping.containsKey(columnName))
            {
                ordinal = m_columnNameIndexMapping.get(columnName);
                i = ordinal;
            }
            CDBJDBCDataTypeUtilities.bindCqlData(bound, i, ordinal, m_currentRow);
            ordinal++;
        }

        m_boundStatement = bound;
        if (m_boundStatement != null)
        {
            // Same dispatch as onFinishRowUpdate: sent at once when asynchronous, otherwise
            // batched and flushed when the batch reaches m_batchLimit statements.
            if (m_settings.m_enableAsynchronousWrites)
            {
                flushRowAsync(m_boundStatement);
            }
            else
            {
                m_batch.add(m_boundStatement);
                if (m_batch.size() >= m_settings.m_batchLimit)
                {
                    flushBatch();
                }
            }
        }
    }

    @Override
    public void onFinishDMLBatch() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Asynchronous mode waits for every request and raises any collected failures; batch mode
        // sends whatever is left in the batch.
        if (m_settings.m_enableAsynchronousWrites)
        {
            checkForAsyncCompletion();
        }
        else
        {
            flushBatch();
        }
    }

    @Override
    public void onFinishRowUpdate() throws ErrorException
    {
        // Finishes the row held in m_upsertValues.get(0). For UPDATE the key bytes are captured
        // from the row read before binding, since the INSERT needs them first.
        LogUtilities.logFunctionEntrance(m_logger);
        if (DMLType.UPDATE == m_DMLType)
        {
            getPrimaryKeys();
        }

        if (DMLType.INSERT == m_DMLType)
        {
            // With null insert off, null columns stay out of m_upsertedColIndexes, so the column
            // set can grow from row to row. The set is kept for the whole batch, so it only grows;
            // when it does, the INSERT is rebuilt with markers for the new columns. Example: first
            // row writes 2 columns (0 to 2, prepare), second writes 3 (2 to 3, prepare again),
            // third writes the same 3 (no change).
            if (!m_settings.m_enableNullInsert)
            {
                m_previousColIndexesSize = m_currentColIndexesSize;
                m_currentColIndexesSize = m_upsertedColIndexes.size();
                if (m_currentColIndexesSize > m_previousColIndexesSize)
                {
                    prepareInsertQuery();
                }
            }
        }

        prepareAndBindCachedRow();

        if (m_boundStatement != null)
        {
            if (m_settings.m_enableAsynchronousWrites)
            {
                flushRowAsync(m_boundStatement);
            }
            else
            {
                m_batch.add(m_boundStatement);
                if (m_batch.size() >= m_settings.m_batchLimit)
                {
                    flushBatch();
                }
            }
        }

        // Fresh caches so the next row's slot is index 0 again and no UDT value or key bytes carry
        // over.
        m_upsertValues = new LinkedList<DataWrapper[]>();
        m_primaryKeysValues = new ArrayList<ByteBuffer[]>();
        m_udtColumns = new HashMap<String, UDTColumn>();
    }

    @Override
    public void onStartDMLBatch(DMLType type, long totalNumRows) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Called once per batch before any row; sets the DML kind and the per-batch state the row
        // methods depend on.
        m_DMLType = type;
        if (m_resultSet == null)
        {
            if (DMLType.INSERT == m_DMLType)
            {
                initResultSet(true);
            }
            else
            {
                initResultSet(false);
            }
        }

        initializeKeyIndexes();
        // A delete writes no column values, so the value and column caches are only created for
        // INSERT and UPDATE.
        if (type != DMLType.DELETE)
        {
            m_upsertedColIndexes = new HashSet<Integer>();
            m_upsertValues = new ArrayList<DataWrapper[]>();
        }
        m_primaryKeysValues = new ArrayList<ByteBuffer[]>();
        m_udtColumns = new HashMap<String, UDTColumn>();

        if (!m_settings.m_enableAsynchronousWrites)
        {
            // Batch mode: an unlogged batch and a list for its completed futures.
            m_batch = new BatchStatement(BatchStatement.Type.UNLOGGED);
            m_batchResults = new ArrayList<ResultSetFuture>();
        }
        else
        {
            // Failure messages from the callbacks are collected here and reported by
            // checkForAsyncCompletion. The failure flag and count start again with each batch.
            m_asyncErrorMessages = new ArrayList<String>();
            m_executionFailed = false;
            m_numAsyncRowsFailed = 0;
        }
    }

    @Override
    public void onStartRowUpdate()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Same as appendRow: a new row of empty slots for writeData to fill.
        m_upsertValues.add(new DataWrapper[m_columnMetadata.size()]);
    }

    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        this.m_warningListener = warningListener;
    }

    @Override
    public void reset() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Clearing the result set makes the next onStartDMLBatch set up a new one.
        m_resultSet = null;
    }

    @Override
    public void setCursorType(CursorType type) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only forward-only cursors are accepted; any other type raises CURSOR_NOT_SUPPORTED
        // carrying the type's name.
        if (CursorType.FORWARD_ONLY != type)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.CURSOR_NOT_SUPPORTED.name(),
                                                                 String.valueOf(type));
        }
    }

    private Statement bindParametersOnStatement(int currentRow) throws ErrorException
    {
        // Binds row currentRow onto the prepared INSERT in marker order: for UPDATE the key
        // columns first, from the raw bytes of getPrimaryKeys, then each column of
        // m_upsertedColIndexes. An empty INET string makes the whole row fall back to
        // buildNonBoundInsertStatement.
        LogUtilities.logFunctionEntrance(m_logger);

        BoundStatement statement = m_preparedStatement.bind();

        int bindIndex = 0;
        if (DMLType.UPDATE == m_DMLType)
        {
            String columnName = "";
            for (Integer i : m_primaryKeyIndices)
            {
                CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
                columnName = column.unwrap().getName();
                if (m_columnNameIndexMapping.containsKey(columnName))
                {
                    // A mapped key name sets the bind position; an unmapped one takes the running
                    // position.
                    bindIndex = m_columnNameIndexMapping.get(columnName);
                }
                statement.setBytesUnsafe(bindIndex, m_primaryKeysValues.get(currentRow)[i]);
                bindIndex++;
            }
        }

        for (Integer i : m_upsertedColIndexes)
        {
            CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            DataWrapper data = m_upsertValues.get(currentRow)[i];
            String columnName = column.unwrap().getName();

            // Each UDT field merges into one cached UDT value. The first field seen records its
            // marker position; later fields jump back to it and bind the merged value again.
            // Example: addr_city at position 2 records 2; addr_zip would be at 3 but goes back to
            // 2, so the value with both fields is bound at 2, and the increment gives 3 for the
            // next column.
            if (column.isUDT())
            {
                bindColumnDataToUDTValue(data, column);
                if (null == m_udtColumns.get(columnName).m_bindIndex)
                {
                    m_udtColumns.get(columnName).m_bindIndex = bindIndex;
                }
                else
                {
                    bindIndex = m_udtColumns.get(columnName).m_bindIndex;
                }
                UDTValue udtValue = m_udtColumns.get(columnName).m_udtValue;
                statement.setUDTValue(bindIndex, udtValue);
            }
            else if (null == data)
            {
                statement.setToNull(bindIndex);
            }
            else
            {
                // The CQL type comes from the prepared marker and the target SQL type from the
                // column metadata; bindSqlDataToCassValue converts between them.
                DataType dataType = m_preparedStatement.getVariables().getType(bindIndex);
                short targetType = column.getTypeMetadata().getType();

                if (DataType.Name.INET == dataType.getName())
                {
                    String IPAddress = null;
                    try
                    {
                        // A value that cannot be read as a string is reported as a data type
                        // mismatch inside QUERY_EXECUTION_FAIL_ERR.
                        IPAddress = data.getVarChar();
                    }
                    catch (Exception e)
                    {
                        ErrorException exception = CDBJDBCDriver.s_DriverMessages.createGeneralException
                            (CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(), new String[]{m_originalQuery,
                             "SQL data type mismatch."});
                        exception.initCause(e.getCause());
                        throw exception;
                    }

                    // An empty address cannot be bound, so the row is sent as a non-bound statement
                    if (null != IPAddress && IPAddress.isEmpty())
                    {
                        return buildNonBoundInsertStatement(currentRow);
                    }
                }
                CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(statement, bindIndex, data, targetType, dataType,
                                                                m_logger);
            }
            bindIndex++;
        }
        return statement;
    }

    protected void bindColumnDataToUDTValue(DataWrapper data, CDBJDBCColumnMetadata column) throws ErrorException
    {
        UserType udtType = null;
        DataType dataType = null;
        String fieldName = null;
        int fieldIndex = -1;
        String columnName = column.getName();

        // The metadata name is split at its first underscore. The part before it names the UDT
        // column and the rest names the field, so "addr_city" gives UDT "addr" and field "city",
        // and "addr_zip_code" gives field "zip_code". A name with no underscore fails on the
        // index [1] lookup.
        String[] splitColumnName = columnName.split("_", 2);
        String udtName = splitColumnName[0];
        fieldName = splitColumnName[1];
        columnName = udtName;

        udtType = column.getUDTType();
        dataType = udtType.getFieldType(fieldName);
        // The field's position comes from the column metadata, not from the split name; the split
        // name only picks the cache key and the field's CQL type.
        fieldIndex = column.getUDTFieldIndex();
        int targetType = column.getTypeMetadata().getType();

        // For a UDT column that is not part of the key, the first field in a row fetches the
        // stored value, so fields the statement does not write keep their stored contents.
        if (!column.isPartitionKey() && !column.isClusteringKey() && null == m_udtColumns.get(columnName))
        {
            prepareSelectStatementForRetrievingColumn(columnName);
            retrieveExistingUDTFromCassandra(columnName);
        }

        // No stored value was found (or the column is a key), so the fields are set on a new,
        // empty UDT value.
        if (null == m_udtColumns.get(columnName))
        {
            m_udtColumns.put(columnName, new UDTColumn(udtType.newValue()));
        }

        CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(m_udtColumns.get(columnName).m_udtValue, fieldIndex, data,
                                                        (short) targetType, dataType, m_logger);
    }

    protected void checkForAsyncCompletion() throws ErrorException
    {
        // Waits until every request sent by flushRowAsync has called back, then raises one error
        // when any failed.
        LogUtilities.logFunctionEntrance(m_logger);

        // Loops until the callbacks bring the counter back to zero.
        while (m_numConcurrentRequests != 0)
        {
            LogUtilities.logDebug("Waiting for all the query requests to complete.", m_logger);
        }

        if (m_executionFailed)
        {
            // Messages are joined with ", ", so ["timeout", "unavailable"] becomes "timeout,
            // unavailable"; the error also carries the query text and the failed row count.
            StringBuilder asyncErrorMessages = new StringBuilder();
            for (int i = 0; i < m_asyncErrorMessages.size(); i++)
            {
                asyncErrorMessages.append(m_asyncErrorMessages.get(i));
                if (i != m_asyncErrorMessages.size() - 1)
                {
                    asyncErrorMessages.append(", ");
                }
            }

            throw CDBJDBCDriver.s_DriverMessages.createGeneralException
                (CDBJDBCMessageKey.ASYNC_EXECUTION_FAIL_ERR.name(), new String[]{m_originalQuery,
                 Integer.toString(m_numAsyncRowsFailed), asyncErrorMessages.toString()});
        }
    }

    protected void getPrimaryKeys()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        int ordinal = 0;
        String columnName = "";
        ByteBuffer[] primaryKeyArray = new ByteBuffer[m_columnMetadata.size()];
        for (Integer i : m_primaryKeyIndices)
        {
            CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            columnName = column.unwrap().getName();
            // A mapped name gives the row position; otherwise the running position is used.
            // Example: keys at metadata 0 and 2 with no mapping read row positions 0 and 1 into
            // slots 0 and 2.
            if (m_columnNameIndexMapping.containsKey(columnName))
            {
                ordinal = m_columnNameIndexMapping.get(columnName);
            }
            primaryKeyArray[i] = m_currentRow.getBytesUnsafe(ordinal);
            ordinal++;
        }
        m_primaryKeysValues.add(primaryKeyArray);
    }

    protected void initializeKeyIndexes()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        CDBJDBCColumnMetadata column = null;
        for (int i = 0; i < m_columnMetadata.size(); i++)
        {
            column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            if (column.isClusteringKey() || column.isPartitionKey())
            {
                m_primaryKeyIndices.add(i);
            }
        }
    }

    protected void flushBatch() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        ResultSetFuture returnValue = m_session.executeAsync(m_batch);
        try
        {
            returnValue.get();
        }
        catch (Exception e)
        {
            ErrorException exception = CDBJDBCDriver.s_DriverMessages.createGeneralException
                (CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(), new String[]{m_originalQuery, e.getMessage()});
            exception.initCause(e);
            throw exception;
        }
        m_batchResults.add(returnValue);
        // A fresh batch so statements already sent are not sent again.
        m_batch = new BatchStatement(BatchStatement.Type.UNLOGGED);
    }

    protected void flushRowAsync(Statement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        while (true)
        {
            LogUtilities.logDebug("Limit for concurrent requests: " + m_settings.m_concurrentRequestsLimit, m_logger);
            // Loops until a callback frees a slot. Example: with a limit of 4 and 4 requests in
            // flight, the loop keeps running until one reply lowers the count to 3.
            if (m_settings.m_concurrentRequestsLimit > m_numConcurrentRequests)
            {
                break;
            }
            else
            {
                LogUtilities.logDebug("Maximum limit for concurrent requests reached. Waiting for responses to come" +
                                      " back.", m_logger);
            }
        }

        // Synchronize with one of the call backs to prevent a race condition
        synchronized (m_requestsLock)
        {
            // The count rises before the request is sent, so a callback can never lower it first.
            m_numConcurrentRequests++;
        }
        LogUtilities.logDebug("Number of concurrent requests: " + m_numConcurrentRequests, m_logger);

        ResultSetFuture future = m_session.executeAsync(statement);
        FutureCallback<ResultSet> callback = new FutureCallback<ResultSet>()
        {
            @Override
            public void onSuccess(ResultSet result)
            {
                // Synchronize with the other callback to prevent a race condition
                synchronized (m_requestsLock)
                {
                    m_numConcurrentRequests--;
                }
                LogUtilities.logDebug("Row successfully inserted/updated", m_logger);
                LogUtilities.logDebug("Number of concurrent requests: " + m_numConcurrentRequests, m_logger);
            }

            @Override
            public void onFailure(Throwable t)
            {
                // Synchronize with the other callback to prevent a race condition
                synchronized (m_requestsLock)
                {
                    // Failures are recorded rather than thrown, since this runs outside the
                    // caller; checkForAsyncCompletion reports them later.
                    m_executionFailed = true;
                    m_numAsyncRowsFailed++;
                    m_asyncErrorMessages.add(t.getMessage());
                    m_numConcurrentRequests--;
                }
                LogUtilities.logError("Failed to insert/update the row: " + t.getMessage(), m_logger);
                LogUtilities.logError("Number of concurrent requests: " + m_numConcurrentRequests, m_logger);
            }
        };
        // The direct executor runs the callback on the thread that completes the future.
        Futures.addCallback(future, callback, MoreExecutors.newDirectExecutorService());

        // The statement has been handed off, so the caller's check for a pending statement finds
        // nothing.
        m_boundStatement = null;
    }

    protected void manageCurrentData(int columnIndex, DataWrapper data, boolean checkPKey)
    {
        // Input values are stored in cache
        m_upsertValues.get(m_upsertValues.size() - 1)[columnIndex] = data;

        // UPDATE adds every written column. Otherwise a column is added only when checkPKey is
        // false and its value is non-null, or null insert is on, so with null insert off a null
        // column is left out of the INSERT.
        if (DMLType.UPDATE == m_DMLType || (!checkPKey && (!data.isNull() || m_settings.m_enableNullInsert)))
        {
            m_upsertedColIndexes.add(columnIndex);
        }
    }

    protected String validateData(CDBJDBCColumnMetadata column, DataWrapper data, boolean checkPKey)
    {
        String errMsg = null;
        boolean hasPrimaryKey = (column.isClusteringKey() || column.isPartitionKey()) ? true : false;

        if (hasPrimaryKey)
        {
            if (data.isNull())
            {
                errMsg = "Null for a primary key is not allowed";
            }
            else if (!checkPKey && DMLType.UPDATE == m_DMLType)
            {
                errMsg = "Updating a primary key column is not supported";
            }
        }
        return errMsg;
    }

    @Override
    public boolean writeData(int columnIndex,
                             DataWrapper data,
                             long internalColumnSize,
                             boolean checkPKey) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(columnIndex);

        // Validate input data
        String errMsg = validateData(column, data, checkPKey);
        if (errMsg != null)
        {
            throw CDBJDBCDriver.s_DriverMessages.createGeneralException
                (CDBJDBCMessageKey.INVALID_QUERY_ERR.name(), new String[]{m_originalQuery, errMsg});
        }

        // The value is copied before caching, so the cached value is independent of the wrapper
        // passed in.
        DataWrapper currentData = new DataWrapper();
        currentData.copyData(data);

        manageCurrentData(columnIndex, currentData, checkPKey);
        // Always returns false once the value is accepted.
        return false;
    }

    private void buildInsertQuery()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        Insert insertQuery = null;
        String columnName = "";

        // Names keep their case only in case-sensitive mode; otherwise they are lower-cased, as
        // Cassandra folds unquoted names.
        boolean caseSensitive = m_settings.m_enableCaseSensitive;

        String selectedKeySpace = CDBJDBCUtils.cassNameGenerator(m_schemaName, caseSensitive);
        String tableName = CDBJDBCUtils.cassNameGenerator(m_cassTableName, caseSensitive);
        insertQuery = QueryBuilder.insertInto(selectedKeySpace, tableName);

        List<String> bindedColumnNames = new ArrayList<>();

        if (DMLType.UPDATE == m_DMLType)
        {
            for (Integer i : m_primaryKeyIndices)
            {
                CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
                columnName = CDBJDBCUtils.cassNameGenerator(column.unwrap().getName(), caseSensitive);
                if (!bindedColumnNames.contains(columnName))
                {
                    insertQuery.value(columnName, QueryBuilder.bindMarker());
                    bindedColumnNames.add(columnName);
                }
            }
        }

        for (Integer i : m_upsertedColIndexes)
        {
            CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            columnName = CDBJDBCUtils.cassNameGenerator(column.unwrap().getName(), caseSensitive);
            if (!bindedColumnNames.contains(columnName))
            {
                insertQuery.value(columnName, QueryBuilder.bindMarker());
                bindedColumnNames.add(columnName);
            }
        }
        m_insertQuery = insertQuery.getQueryString();
    }

    private Statement buildNonBoundInsertStatement(int currentRow) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        int bindIndex = 0;
        List<Object> statementValues = new ArrayList<Object>();
        if (DMLType.UPDATE == m_DMLType)
        {
            String columnName = "";
            for (Integer i : m_primaryKeyIndices)
            {
                CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
                columnName = column.unwrap().getName();

                // A UDT key value replaces any value already at its position instead of shifting
                // the list.
                if (column.isUDT())
                {
                    if (m_columnNameIndexMapping.containsKey(columnName))
                    {
                        bindIndex = m_columnNameIndexMapping.get(columnName);
                    }

                    if (bindIndex < statementValues.size())
                    {
                        statementValues.remove(bindIndex);
                    }
                }

                // Key values are the raw bytes captured by getPrimaryKeys.
                statementValues.add(bindIndex, m_primaryKeysValues.get(currentRow)[i]);
                bindIndex++;
            }
        }

        for (Integer i : m_upsertedColIndexes)
        {
            CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            String columnName = column.unwrap().getName();

            DataWrapper data = m_upsertValues.get(currentRow)[i];
            // Columns not among the prepared variables add no value, but the position still
            // advances.
            if (m_preparedStatement.getVariables().contains(columnName))
            {
                if (column.isUDT())
                {
                    bindColumnDataToUDTValue(data, column);
                    if (null == m_udtColumns.get(columnName).m_bindIndex)
                    {
                        m_udtColumns.get(columnName).m_bindIndex = bindIndex;
                    }
                    else
                    {
                        bindIndex = m_udtColumns.get(columnName).m_bindIndex;
                    }
                    UDTValue udtValue = m_udtColumns.get(columnName).m_udtValue;

                    // As in bindParametersOnStatement, later fields of a UDT return to its first
                    // position; the old value is removed first so the merged value replaces it
                    // rather than shifting later entries.
                    if (bindIndex < statementValues.size())
                    {
                        statementValues.remove(bindIndex);
                    }

                    statementValues.add(bindIndex, udtValue);
                }
                else if (null == data)
                {
                    statementValues.add(bindIndex, null);
                }
                else
                {
                    DataType dataType = m_preparedStatement.getVariables().getType(bindIndex);
                    // Unlike the bound path, the target type here is the data's own type rather
                    // than the column metadata's.
                    int targetType = data.getType();
                    statementValues.add(bindIndex, CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(data, targetType,
                                                                                                      dataType));
                }
            }
            bindIndex++;
        }

        return new SimpleStatement(m_insertQuery, statementValues.toArray());
    }

    private void prepareSelectStatementForRetrievingColumn(String columnName) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        String keyspace = null;
        String table = null;
        CDBJDBCColumnMetadata column = null;
        Select selectQuery = null;
        List<String> columns = new ArrayList<>();

        columns.add(columnName);

        boolean caseSensitive = m_settings.m_enableCaseSensitive;

        keyspace = CDBJDBCUtils.cassNameGenerator(m_schemaName, caseSensitive);
        table = CDBJDBCUtils.cassNameGenerator(m_cassTableName, caseSensitive);

        selectQuery = QueryBuilder.select(columns.toArray(new String[columns.size()])).from(keyspace, table);

        List<String> primaryKeys = new ArrayList<>();
        String key = "";
        for (Integer i : m_primaryKeyIndices)
        {
            column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            key = CDBJDBCUtils.cassNameGenerator(column.unwrap().getName(), caseSensitive);
            if (!primaryKeys.contains(key))
            {
                selectQuery.where(QueryBuilder.eq(key, QueryBuilder.bindMarker()));
                primaryKeys.add(key);
            }
        }

        LogUtilities.logDebug("Query " + selectQuery.getQueryString(), m_logger);
        m_preparedSelectStatement = CDBJDBCUtils.prepareQuery(m_session, selectQuery.getQueryString());
    }

    private void retrieveExistingUDTFromCassandra(String udtName) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        Statement nonBoundSelectStatement = null;
        ResultSet resultSet = null;
        BoundStatement statement = m_preparedSelectStatement.bind();

        int bindIndex = 0;
        if (DMLType.UPDATE == m_DMLType)
        {
            String columnName = "";
            for (Integer i : m_primaryKeyIndices)
            {
                CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
                columnName = column.unwrap().getName();
                if (m_columnNameIndexMapping.containsKey(columnName))
                {
                    bindIndex = m_columnNameIndexMapping.get(columnName);
                }
                statement.setBytesUnsafe(bindIndex, m_primaryKeysValues.get(0)[i]);
                bindIndex++;
            }
        }

        if (DMLType.INSERT == m_DMLType)
        {
            for (Integer i : m_primaryKeyIndices)
            {
                DataWrapper data = m_upsertValues.get(0)[i];
                CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
                String columnName = column.unwrap().getName();

                if (column.isUDT())
                {
                    bindColumnDataToUDTValue(data, column);
                    if (null == m_udtColumns.get(columnName).m_bindIndex)
                    {
                        m_udtColumns.get(columnName).m_bindIndex = bindIndex;
                    }
                    else
                    {
                        bindIndex = m_udtColumns.get(columnName).m_bindIndex;
                    }
                    UDTValue udtValue = m_udtColumns.get(columnName).m_udtValue;
                    statement.setUDTValue(bindIndex, udtValue);
                }
                else if (null == data)
                {
                    statement.setToNull(bindIndex);
                }
                else
                {
                    DataType dataType = m_preparedSelectStatement.getVariables().getType(bindIndex);
                    short targetType = m_columnMetadata.get(i).getTypeMetadata().getType();

                    if (DataType.Name.INET == dataType.getName())
                    {
                        String IPAddress = null;
                        try
                        {
                            IPAddress = data.getVarChar();
                            // An empty INET key switches to a non-bound SELECT built from all key
                            // values, and the loop stops since that statement replaces the bound
                            // one.
                            if (IPAddress.isEmpty())
                            {
                                nonBoundSelectStatement = buildNonBoundSelectStatement();
                                break;
                            }
                        }
                        catch (IncorrectTypeException e)
                        {
                            ErrorException exception = CDBJDBCDriver.s_DriverMessages.createGeneralException
                                (CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(), new String[]{m_originalQuery,
                                 "SQL data type mismatch."});
                            exception.initCause(e.getCause());
                            throw exception;
                        }
                    }
                    CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(statement, bindIndex, data, targetType,
                                                                    dataType, m_logger);
                }
                bindIndex++;
            }
        }

        // The query runs synchronously, so the stored value is known before fields are merged.
        if (null == nonBoundSelectStatement)
        {
            resultSet = m_session.execute(statement);
        }
        else
        {
            resultSet = m_session.execute(nonBoundSelectStatement);
        }

        // The stored row, or null when none is found, replaces m_currentRow before the UDT value is
        // cached from it, so a key with no stored row never takes an earlier row's value.
        if (!resultSet.isExhausted())
        {
            m_currentRow = resultSet.one();
        }
        else
        {
            m_currentRow = null;
        }
        cacheUDTData(udtName);
    }

    private Statement buildNonBoundSelectStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        int bindIndex = 0;
        List<Object> statementValues = new ArrayList<Object>();

        String columnName = "";
        for (Integer i : m_primaryKeyIndices)
        {
            DataWrapper data = m_upsertValues.get(0)[i];
            CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) m_columnMetadata.get(i);
            columnName = column.unwrap().getName();

            if (column.isUDT())
            {
                bindColumnDataToUDTValue(data, column);
                if (null == m_udtColumns.get(columnName).m_bindIndex)
                {
                    m_udtColumns.get(columnName).m_bindIndex = bindIndex;
                }
                else
                {
                    bindIndex = m_udtColumns.get(columnName).m_bindIndex;
                }
                UDTValue udtValue = m_udtColumns.get(columnName).m_udtValue;

                // A UDT key value replaces any value already at its position.
                if (bindIndex < statementValues.size())
                {
                    statementValues.remove(bindIndex);
                }
                statementValues.add(bindIndex, udtValue);
            }
            else if (null == data)
            {
                statementValues.add(bindIndex, null);
            }
            else
            {
                DataType dataType = m_preparedSelectStatement.getVariables().getType(bindIndex);
                int targetType = data.getType();
                statementValues.add(bindIndex, CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(data, targetType,
                                                                                                  dataType));
            }
            bindIndex++;
        }
        return new SimpleStatement(m_preparedSelectStatement.getQueryString(), statementValues.toArray());
    }

    private void cacheUDTData(String udtName)
    {
        LogUtilities.logFunctionEntrance(m_logger);

        UDTValue udtValue = null;
        if (null != m_currentRow)
        {
            udtValue = m_currentRow.getUDTValue(udtName);
            if (null != udtValue)
            {
                m_udtColumns.put(udtName, new UDTColumn(udtValue));
            }
        }
    }

    private void prepareAndBindCachedRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        if (0 < m_upsertedColIndexes.size())
        {
            if (null == m_preparedStatement)
            {
                prepareInsertQuery();
            }
            m_boundStatement = bindParametersOnStatement(0);
        }
    }

    private void prepareInsertQuery() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        buildInsertQuery();
        m_preparedStatement = CDBJDBCUtils.prepareQuery(m_session, m_insertQuery);
    }

    /**
     * UDT value being assembled for one row, with the marker position its first field was bound
     * at; the position stays null until then.
     */
    protected class UDTColumn
    {
        public Integer m_bindIndex = null;
        public UserType m_udtType;
        public UDTValue m_udtValue;

        public UDTColumn(UDTValue udt)
        {
            this.m_udtValue = udt;
        }
    }
}
