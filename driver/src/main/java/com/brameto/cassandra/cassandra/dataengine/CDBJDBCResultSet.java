package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCColumnMetadata;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.shaded.datastax.driver.core.CodecRegistry;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnDefinitions;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.TypeCodec;
import com.brameto.cassandra.shaded.datastax.driver.core.UDTValue;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogLevel;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Component responsible for retrieving the row data.
 */
public class CDBJDBCResultSet extends CDBJDBCNativeResultSet {

    /**
     * Initializes the object.
     *
     * @param logger The driver log component.
     * @param resultsFuture Data retrieved from a previously executed statement.
     * @param query The query which is being executed.
     * @param settings The connection configurations.
     */
    public CDBJDBCResultSet(
        ILogger logger,
        ResultSetFuture resultsFuture,
        String query,
        CDBJDBCConnectionSettings settings) {
        // The parent class keeps the pending future; the result set itself is obtained lazily by
        // getResultSet() on first use.
        super(logger, resultsFuture, query, settings);
    }

    /**
     * Retrieves the value of the specified column.
     *
     * @param columnIndex The index of the column.
     * @param metadata The meta data of the column.
     * @param bufferOffset The offset in the buffer.
     * @param bufferLength The length of the buffer.
     * @param wrapper The output where the data is to be stored.
     * @return Returns true, if the value of the column is a true NULL.
     */
    public boolean getData(
        int columnIndex,
        CDBJDBCColumnMetadata metadata,
        long bufferOffset,
        long bufferLength,
        DataWrapper wrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        // Non-UDT columns and UDT fields inside a collection are read from the current element of
        // a walked collection; only UDT columns outside collections go to the base class.
        if (!metadata.isUDT() || metadata.isCollection()) {
            Object value = null;
            CollectionCol col = m_complexColumns.get(columnIndex);
            Integer collectionIndex = metadata.getCollectionIndex();
            boolean unexpectCase = false;
            switch (col.m_dataType.getName()) {
                case LIST:
                    // A null collection index means the collection is shown as one column, so the
                    // column reports the element's position instead of its contents.
                    if (null != collectionIndex) {
                        if (0 == collectionIndex) {
                            value = col.m_currentVal;
                            if (metadata.isUDT()) {
                                value = getFieldDataFromUDTValue(metadata, (UDTValue) value);
                            }
                        } else {
                            unexpectCase = true;
                        }
                    } else {// collection cols are shown as one col
                        // m_index starts at -1 and is raised before each element is read, so a
                        // list [a, b, c] yields positions 0, 1 and 2.
                        wrapper.setInteger(col.m_index);
                        return false;
                    }
                    break;
                case SET:
                    if (0 == collectionIndex) {
                        value = col.m_currentVal;
                        if (metadata.isUDT()) {
                            value = getFieldDataFromUDTValue(metadata, (UDTValue) value);
                        }
                    } else {
                        unexpectCase = true;
                    }
                    break;
                case MAP:
                    // For maps each sub row holds one entry: collection index 0 reads the key and
                    // 1 reads the value.
                    Map.Entry entry = (Map.Entry)col.m_currentVal;
                    if (null != entry) {
                        if (0 == collectionIndex) {
                            value = entry.getKey();
                            if (metadata.isUDT()) {
                                value = getFieldDataFromUDTValue(metadata, (UDTValue) value);
                            }
                        } else if (1 == collectionIndex) {
                            value = entry.getValue();
                            if (metadata.isUDT()) {
                                value = getFieldDataFromUDTValue(metadata, (UDTValue) value);
                            }
                        } else {
                            unexpectCase = true;
                        }
                    } else {
                        // A column not yet walked for this row has no current entry and reads as
                        // null.
                        value = null;
                    }
                    break;
                default:
                    unexpectCase = true;
                    break;
            }

            // Any other collection index or column type cannot be mapped to a value, so it fails
            // the query rather than returning wrong data.
            if (unexpectCase) {
                throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(),
                    new String[]{m_query, "Unexpected error retrieving collection data"});
            }

            short sqlOrdinal = metadata.getTypeMetadata().getType();
            DataType subType = null;
            // A UDT element is converted using the type of the chosen field; any other element
            // uses the collection's own element type.
            if (metadata.isUDT()) {
                subType = metadata.getUDTFieldType();
            } else {
                subType = metadata.getCollectionElementType();
            }

            return CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(wrapper,
                bufferOffset, bufferLength, sqlOrdinal, subType.getName(), value);
        } else {
            return  super.getData(columnIndex, metadata, bufferOffset, bufferLength, wrapper);
        }
    }

    /**
     * Whether there are more rows, either sub rows of the current row or rows of the result set.
     *
     * @return true if there are more rows, false otherwise
     * @throws ErrorException
     */
    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        boolean hasMore = false;

        if(null == m_resultSet){
            getResultSet();
        }

        // Sub rows are only checked once a row is loaded and collection columns exist; otherwise
        // only the result set decides.
        if (null != m_currentRow && 0 < m_complexColumns.size()) {
            hasMore = hasMoreSubRows();
        }

        // if current row has filled all rows.
        if (!hasMore) {
            hasMore = !m_resultSet.isExhausted();
        }

        return hasMore;
    }

    /**
     * Move to next sub row.
     *
     * @return
     * @throws ErrorException
     */
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        boolean hasMore = false;

        if(null == m_resultSet){
            getResultSet();
        }

        if(null == m_metadata || 0 == m_metadata.size()){
            getResultSetMetadata();
        }


        // A row is fetched only when there is no current row or its sub rows are used up, so each
        // call produces either one sub row or one plain row.
        while (!hasMore && hasMoreRows()) {
            hasMore = true;
            if (null == m_currentRow || !hasMoreSubRows()) {
                // move to next row if all subrows of m_currentRow has been got
                m_currentRow = m_resultSet.one();
                // Iterators must be rebuilt before any sub row is walked, because they belong to
                // the row just read.
                initializeCurrentComplexCol();

                if (m_udtColumns.size() > 0) {
                    initializeDataForUDTColumns();
                }
            }

            if (m_complexColumns.size() > 0) {
                if (hasMoreSubRows()) {
                    m_currentCollectionColWalked.moveToNextRow();
                } else {
                    // When the collection columns yield no element, this pass produces no output,
                    // so the loop goes on to the next row.
                    hasMore = false;
                }
            }
        }

        // Prefetch more rows if the next page in results hasn't yet been loaded
        int remaining = m_resultSet.getAvailableWithoutFetching();

        // With 100 or fewer rows buffered, the next page is requested ahead of time so iteration
        // is less likely to wait on a fetch.
        if (remaining <= 100
            && !m_resultSet.isFullyFetched()) {
            if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_log)) {
                LogUtilities.logDebug(remaining + " result left, prefetching more", m_log);
            }

            m_resultSet.fetchMoreResults();
        }

        return hasMore;
    }

    /**
     * Get meta data of result set of the executed query.
     *
     * @throws ErrorException
     */
    protected void getResultSetMetadata() throws ErrorException {
        // This appends to m_metadata, so it must run only while m_metadata is empty or columns
        // would be listed twice.
        if(null == m_resultSet){
            getResultSet();
        }

        ColumnDefinitions definitions = m_resultSet.getColumnDefinitions();
        // i is the zero-based position of the column in the result, and both m_complexColumns and
        // m_udtColumns are keyed by it.
        int i = 0;
        for (ColumnDefinitions.Definition definition : definitions.asList()) {
            m_metadata.add(CDBJDBCDataTypeUtilities.createColumn(definition, m_settings));
            DataType type = definition.getType();
            if (type.isCollection()){
                CollectionCol col = new CollectionCol(type);
                m_complexColumns.put(i, col);
             }

            // columns of specified UDTs are flattened when flattenUDTColumn was set to
            // true
            if (m_settings.m_flattenUDTColumn &&type.getName() == DataType.Name.UDT) {
                CDBJDBCNativeResultSet.UDTColumn udtCol
                    = new CDBJDBCNativeResultSet.UDTColumn((UserType)type);
                m_udtColumns.put(i, udtCol);
            }
            ++i;
        }
    }

    /**
     * Whether the current row has more unhandled sub rows.
     *
     * @return true if the row has more unhandled sub rows, false otherwise
     * @throws ErrorException
     */
    private boolean hasMoreSubRows() throws ErrorException {
        boolean hasMore = false;
        // The column iterator is created on first use in each row; with no collection columns
        // there are never sub rows.
        if (null == m_currentCollectionColWalked && null != m_complexColumns) {
            m_collectionlWalkedIt = m_complexColumns.values().iterator();
            if (m_collectionlWalkedIt.hasNext()) {
                m_currentCollectionColWalked = m_collectionlWalkedIt.next();
            } else {
                return hasMore;
            }
        }

        if (null != m_currentCollectionColWalked && m_currentCollectionColWalked.hasMoreRows()) {
            hasMore = true;
        } else if (m_collectionlWalkedIt.hasNext()) {
            m_currentCollectionColWalked = m_collectionlWalkedIt.next();
            hasMore = m_currentCollectionColWalked.hasMoreRows();
        }

        return hasMore;
    }

    /**
     * Initialize the complex columns of current row.
     */
    private void initializeCurrentComplexCol() {
        int colIndex = -1;
        CollectionCol walkedCol = null;
        Iterator it = m_complexColumns.entrySet().iterator();
        // The walk of a new row starts again at its first collection column.
        m_currentCollectionColWalked = null;

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            colIndex = (Integer)entry.getKey();
            walkedCol = (CollectionCol)entry.getValue();
            // Resetting the position and current value makes columns not yet walked read as null
            // in this row.
            walkedCol.m_index = -1;
            DataType subType = null;
            List<DataType> types = walkedCol.m_dataType.getTypeArguments();

            walkedCol.m_currentVal = null;
            switch (walkedCol.m_dataType.getName()) {
                case LIST:
                    // The codec supplies the Java class that getList, getSet and getMap need to
                    // read typed elements.
                    CodecRegistry codeRegistry = new CodecRegistry();
                    // assert: only one type argument
                    subType = types.get(0);
                    TypeCodec codec = codeRegistry.codecFor(subType);
                    walkedCol.m_iterator = m_currentRow.getList(colIndex, codec.getJavaType().getRawType()).iterator();
                    break;
                case SET:
                    codeRegistry = new CodecRegistry();
                    // assert: only one type argument
                    subType = types.get(0);
                    codec = codeRegistry.codecFor(subType);
                    walkedCol.m_iterator = m_currentRow.getSet(colIndex, codec.getJavaType().getRawType()).iterator();
                    break;
                case MAP:
                    codeRegistry = new CodecRegistry();
                    // Map type arguments are key first, then value.
                    subType = types.get(0);
                    TypeCodec keyCodec = codeRegistry.codecFor(subType);
                    TypeCodec valueCodec = codeRegistry.codecFor(types.get(1));
                    walkedCol.m_iterator = m_currentRow.getMap(colIndex, keyCodec.getJavaType().getRawType(), valueCodec.getJavaType().getRawType()).entrySet().iterator();
                    break;
            }
        }

        return;
    }

    /**
     * Wrapper for complex type.
     */
    private class CollectionCol {

        /**
         * Initializes the object.
         *
         * @param dataType The data type of complex columns.
         */
        protected CollectionCol(DataType dataType) {
            this.m_dataType = dataType;
            m_iterator = null;
            m_currentVal = null;
        }

        /**
         * Whether current complex column has more elements of rows left.
         *
         * @return
         */
        protected boolean hasMoreRows() {
            // m_iterator is set for each row by initializeCurrentComplexCol and stays null until
            // the first row is read.
            return m_iterator.hasNext();
        }

        /**
         * Move to next element.
         */
        protected void moveToNextRow() {
            // Once the elements are used up this does nothing, so m_currentVal keeps the last
            // element.
            if (hasMoreRows()) {
                m_currentVal = m_iterator.next();
                ++m_index;
            }

            return;
        }

        protected DataType m_dataType;
        protected Iterator<?> m_iterator;
        protected int m_index;
        protected Object m_currentVal;
    }

    /**
     * Keyed by zero-based result column position; only collection columns have an entry.
     */
    private Map<Integer, CollectionCol> m_complexColumns = new HashMap<>();
    private Iterator<CollectionCol> m_collectionlWalkedIt = null;
    private CollectionCol m_currentCollectionColWalked = null;
}
