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
import java.util.Set;

/**
 * Class for fetching data and metadata of the resultset.
 */
public class CDBJDBCResultSet extends CDBJDBCNativeResultSet {

    // map for holding collection column
    private Map<Integer, CollectionCol> m_complexColumns;

    // iterator for walking list of collection columns
    private Iterator<CollectionCol> m_collectionlWalkedIt;

    // iterator for current collection column being walked
    private CollectionCol m_currentCollectionColWalked;

    public CDBJDBCResultSet(ILogger log, ResultSetFuture resultSet, String query,
            CDBJDBCConnectionSettings settings) {
        super(log, resultSet, query, settings);
        m_complexColumns = new HashMap<Integer, CollectionCol>();
        m_collectionlWalkedIt = null;
        m_currentCollectionColWalked = null;
    }

    /**
     * Obtains data from result set and store in the data wrapper.
     *
     * @param columnIndex
     *            The index of the column where the data belongs to
     * @param columnTypeMetadata
     *            Type metadata of the column
     * @param offset
     *            the offset where the data starts as a stream
     * @param maxLength
     *            the max length of the data to be stored in buffer
     * @param dataWrapper
     *            data wrapper to store the obtained data
     * @return
     *         true if there is more data of column to get. otherwise false.
     */
    @Override
    public boolean getData(int columnIndex, CDBJDBCColumnMetadata columnTypeMetadata, long offset, long maxLength,
            DataWrapper dataWrapper) throws ErrorException {

        LogUtilities.logFunctionEntrance(m_log);

        // A UDT column outside a collection is left to the base class, which reads its fields from
        // the row directly.
        if (columnTypeMetadata.isUDT() && !columnTypeMetadata.isCollection()) {
            return super.getData(columnIndex, columnTypeMetadata, offset, maxLength, dataWrapper);
        }

        boolean hasUnsupportedError = false;
        Object subComplexVal = null;
        // Keys in m_complexColumns are positions in the Cassandra column list, assigned in
        // getResultSetMetadata, so columnIndex must use the same numbering.
        CollectionCol currentCol = m_complexColumns.get(columnIndex);

        Integer collectionIndex = columnTypeMetadata.getCollectionIndex();

        // data in collection column is represented by 2 columns in the result set.
        // the collectionIndex is used to indicate which of the pair of columns
        // the contents belong to.
        // E.g.
        // if the collection<bigint> = {4:5}
        // and, the collectionIndex = 0, it means contents is {4}
        // if the collectionIndex = 1, it means contents is {5}
        switch (currentCol.m_dataType.getName()) {
            case SET:
                if (0 == collectionIndex) {
                    subComplexVal = currentCol.m_currentVal;

                    // in case of set of UDT, the currentdata is a pointer to whole UDT type
                    if (columnTypeMetadata.isUDT()) {
                        subComplexVal = getFieldDataFromUDTValue(columnTypeMetadata, (UDTValue) subComplexVal);
                    }

                } else {
                    hasUnsupportedError = true;
                }
                break;
            case MAP:
                @SuppressWarnings ("unchecked") Map.Entry<Object, Object> entry =
                        (Map.Entry<Object, Object>) currentCol.m_currentVal;
                // The entry stays null until the first move after a new row is loaded, and a null
                // entry is reported as SQL null.
                if (null != entry) {
                    if (0 == collectionIndex) {
                        subComplexVal = entry.getKey();

                        // in case of map with UDTs, the key of the entry is a pointer to
                        // whole UDT type
                        if (columnTypeMetadata.isUDT()) {
                            subComplexVal = getFieldDataFromUDTValue(columnTypeMetadata, (UDTValue) subComplexVal);
                        }

                    } else if (1 == collectionIndex) {
                        subComplexVal = entry.getValue();

                        // in case of map with UDTs, the value of the entry is a pointer
                        // to whole UDT type
                        if (columnTypeMetadata.isUDT()) {
                            subComplexVal = getFieldDataFromUDTValue(columnTypeMetadata, (UDTValue) subComplexVal);
                        }

                    } else {
                        hasUnsupportedError = true;
                    }
                } else {
                    subComplexVal = null;
                }
                break;
            case LIST:
                // A null collectionIndex marks the list's position column: m_index starts at -1
                // and each move adds one, so the first element reports 0.
                if (null == collectionIndex) {
                    dataWrapper.setInteger(currentCol.m_index);
                    return false;
                } else if (0 == collectionIndex) {
                    subComplexVal = currentCol.m_currentVal;

                    // in case of list with UDTs, the value of the list is a pointer to whole
                    // UDT
                    if (columnTypeMetadata.isUDT()) {
                        subComplexVal = getFieldDataFromUDTValue(columnTypeMetadata, (UDTValue) subComplexVal);
                    }

                } else {
                    hasUnsupportedError = true;
                }
                break;
            default:
                hasUnsupportedError = true;
        }

        // Only pair slot 0 is valid for SET and LIST, only slots 0 and 1 for MAP, and no other
        // column type is accepted here.
        if (hasUnsupportedError) {
            throw CDBJDBCDriver.s_DriverMessages.createGeneralException(CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(),
                    new String[] {m_query, "Unexpected error retrieving collection data"});
        }

        short targetType = columnTypeMetadata.getTypeMetadata().getType();

        // UDT fields take the type of the field; plain elements take the collection's element
        // type.
        DataType dataType = null;
        if (columnTypeMetadata.isUDT()) {
            dataType = columnTypeMetadata.getUDTFieldType();
        } else {
            dataType = columnTypeMetadata.getCollectionElementType();
        }

        return CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(dataWrapper, offset, maxLength, targetType,
                dataType.getName(), subComplexVal);
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        boolean result = false;
        if (null == m_resultSet) {
            getResultSet();
        }

        // if current row is not null, there are still rows in collection of each row
        if (null != m_currentRow && m_complexColumns.size() > 0) {
            result = this.hasMoreSubRows();
        }

        if (false == result) {
            result = !m_resultSet.isExhausted();
        }

        return result;

    }

    /**
     * Move onto next row by fetching next data row from result set. If all data consumed,
     * fetching more data from result-set.
     * 
     * @return
     *         true if there is more data in result set which can be moved on to. False otherwise.
     * @throws ErrorException
     *             if any errors raised when getting next row.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        boolean result = false;

        if (null == m_resultSet) {
            getResultSet();
        }

        // get the metadata when first moving to a row
        if (null == m_metadata || 0 == m_metadata.size()) {
            getResultSetMetadata();
        }

        // The loop keeps going while rows remain but none produced output, so a row whose
        // collections are all empty adds no rows.
        while (!result && hasMoreRows()) {

            // we have next row before getting into this loop
            result = true;

            // A new Cassandra row is read only once the collections of the current one are used
            // up.
            if (null == m_currentRow || false == this.hasMoreSubRows()) {
                m_currentRow = m_resultSet.one();

                // This must follow one(), because the collection iterators are built from
                // m_currentRow.
                initializeCurrentComplexCol();

                if (0 < m_udtColumns.size()) {
                    initializeDataForUDTColumns();
                }

            }

            if (m_complexColumns.size() > 0) {

                // With collection columns, a row counts only if an element can be produced; only
                // the column being walked moves forward.
                result = false;
                if (this.hasMoreSubRows()) {
                    m_currentCollectionColWalked.moveToNextRow();
                    result = true;
                }

            }
        }

        // Here we fetch more result if fewer than 100 rows are left in the result set
        // and not all data has been fetched yet.
        int nLeftOver = m_resultSet.getAvailableWithoutFetching();
        // The next page is requested while 100 or fewer rows are still buffered, so reads do not
        // stall at the page boundary.
        if (nLeftOver <= 100 && !m_resultSet.isFullyFetched()) {
            if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_log)) {
                LogUtilities.logDebug(nLeftOver + " result left, prefetching more", m_log);
            }
            m_resultSet.fetchMoreResults();
        }

        return result;
    }

    /**
     * Fetches metadata from the result set. Also prepares internal data
     * structures for collection and UDT columns.
     */
    @Override
    protected void getResultSetMetadata() throws ErrorException {
        if (null == m_resultSet) {
            getResultSet();
        }

        ColumnDefinitions resultSetCols = m_resultSet.getColumnDefinitions();

        // create internal metadata using data retrieved from Cassandra metadata.
        int i = 0;
        for (ColumnDefinitions.Definition def : resultSetCols.asList()) {
            m_metadata.add(CDBJDBCDataTypeUtilities.createColumn(def, m_settings));

            DataType colDataType = def.getType();

            // maintain collection info to retrieve subvalue
            if (colDataType.isCollection()) {
                CollectionCol colCol = new CollectionCol(colDataType);
                m_complexColumns.put(i, colCol);
            }

            // maintain udt info if the flattenUDT flag is on
            if (m_settings.m_flattenUDTColumn && DataType.Name.UDT == colDataType.getName()) {
                UDTColumn column = new UDTColumn((UserType) colDataType);
                m_udtColumns.put(i, column);
            }
            i++;
        }
    }

    /**
     * Check if there are still more sub rows left in the collection columns
     * 
     * @return true if a collection column still has values to walk.
     * @throws ErrorException
     */
    private boolean hasMoreSubRows() throws ErrorException {

        boolean result = false;

        // The column iterator is created on the first call for each row. With no collection
        // columns the method returns false.
        if (null == m_currentCollectionColWalked && null != m_complexColumns) {
            m_collectionlWalkedIt = m_complexColumns.values().iterator();
            if (!m_collectionlWalkedIt.hasNext()) {
                return result;
            }

            m_currentCollectionColWalked = m_collectionlWalkedIt.next();
        }

        // When the walked column is used up, the walk moves on to the next collection column and
        // reports that column's state.
        if (m_currentCollectionColWalked.hasMoreRows()) {
            result = true;
        } else if (m_collectionlWalkedIt.hasNext()) {
            // move onto next collection column to walk...
            m_currentCollectionColWalked = m_collectionlWalkedIt.next();
            result = m_currentCollectionColWalked.hasMoreRows();
        }

        return result;
    }

    /**
     * refresh iterators of complex column after new row is created
     */
    private void initializeCurrentComplexCol() {

        Iterator it = m_complexColumns.entrySet().iterator();
        // The walk of a new row starts again at its first collection column.
        m_currentCollectionColWalked = null;
        while (it.hasNext()) {

            Map.Entry colPair = (Map.Entry) (it.next());
            int index = (Integer) (colPair.getKey());
            CollectionCol currentCol = (CollectionCol) colPair.getValue();

            // Setting -1 makes the first moveToNextRow give index 0. Clearing the current value
            // means a read before the first move yields null.
            currentCol.m_index = -1;

            List<DataType> type = currentCol.m_dataType.getTypeArguments();
            currentCol.m_currentVal = null;
            switch (currentCol.m_dataType.getName()) {
                case SET:
                    // The codec is used only for the Java class of the element type, so the driver
                    // hands back typed elements.
                    TypeCodec<?> codec = new CodecRegistry().codecFor(type.get(0));
                    Set<?> valueSet = m_currentRow.getSet(index, codec.getJavaType().getRawType());
                    currentCol.m_iterator = valueSet.iterator();
                    break;
                case LIST:

                    codec = new CodecRegistry().codecFor(type.get(0));
                    List<?> values = m_currentRow.getList(index, codec.getJavaType().getRawType());
                    currentCol.m_iterator = values.iterator();

                    break;
                case MAP:
                    // For a map, type argument 0 is the key type and 1 is the value type.
                    codec = new CodecRegistry().codecFor(type.get(0));
                    TypeCodec<?> codec1 = new CodecRegistry().codecFor(type.get(1));

                    Map<?, ?> mapEntry = m_currentRow.getMap(index, codec.getJavaType().getRawType(),
                            codec1.getJavaType().getRawType());
                    currentCol.m_iterator = mapEntry.entrySet().iterator();

                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * contains data and iterator for columns with type of list/map/sets
     * which contain 2 sub columns.
     */
    private class CollectionCol {
        protected DataType m_dataType;
        protected Iterator<?> m_iterator;
        protected int m_index;
        protected Object m_currentVal;

        protected CollectionCol(DataType type) {
            m_dataType = type;
            m_iterator = null;
            m_currentVal = null;
        }

        protected boolean hasMoreRows() {
            return m_iterator.hasNext();
        }

        /**
         * At the end this does nothing and keeps the last value and index.
         */
        protected void moveToNextRow() {

            if (hasMoreRows()) {
                m_currentVal = m_iterator.next();
                m_index++;
            }
        }

    }
}
