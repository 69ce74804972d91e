package com.brameto.cassandra.cassandra.dataengine.table;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnection;
import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.dataengine.CDBJDBCNativeResultSet;
import com.brameto.cassandra.cassandra.dataengine.CDBJDBCResultSet;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCColumnMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCVirtualTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.core.impl.DSIDriver;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.CursorType;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.utilities.DSIMessageKey;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Row;
import com.brameto.cassandra.shaded.datastax.driver.core.Session;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.IWarningListener;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to read data from Cassandra.
 */
public class CDBJDBCReadTable extends CDBJDBCResultsBase
{
    // Logger for LogUtilities
    protected ILogger m_logger;

    // Maps column names to their aliases, and aliases back to the original names.
    protected Map<String, String> m_aliasNamesMap;
    /**
     * Created lazily in getData the first time an alias is applied.
     */
    protected Map<String, String> m_aliasToOriginalNamesMap;

    // List to hold all columns in table
    protected List<IColumn> m_columnMetadata = null;
    protected String m_cassTableName;   // name of cassandra table for query
    // user defined catalog name
    protected String m_catalogName;
    protected CDBJDBCConnection m_connection; // The connection which created this read table
    // Maps projected column names to table column names.
    protected Map<String, String> m_correlationNamesMap;
    // Current row in iteration of results
    protected Row m_currentRow;

    protected int m_fetchSize;
    // Query filter
    protected String m_filter;
    // True if table is virtual table
    protected boolean m_isVirtual;

    /**
     * Boxed so that null means no LIMIT clause is added.
     */
    protected Long m_limit;
    // Settings for current connection
    protected CDBJDBCConnectionSettings m_settings;
    protected OpenTableType m_openType;

    // Original query text (for error reporting)
    protected String m_originalQuery;

    protected List<IColumn> m_projectedColumns;
    protected List<Integer> m_projectionMappings;
    // Results returned from Cassandra
    protected IResultSet m_resultSet;
    // User defined schema/keyspace name
    protected String m_schemaName;
    // Session from CDBJDBCConnection
    protected Session m_session;
    protected ICDBJDBCTableMetadata m_tableMetadata;
    // Name specified of table for query (may be virtual table)
    protected String m_tableName;
    protected IWarningListener m_warningListener;

    /**
     * Holds positions in the projected column list. In READ_WRITE mode, columns at these positions
     * are selected even if their data is not requested.
     */
    protected Set<Integer> m_primaryKeyIndices = new HashSet<>();
    protected Map<String, CDBJDBCColumnMetadata> m_columnNameMetadataMapping = new HashMap<>();
    /**
     * Maps a Cassandra column name to its position in the generated SELECT list. It is rebuilt on
     * every call to initResultSet.
     */
    protected Map<String, Integer> m_columnNameIndexMapping = new HashMap<>();

    private boolean m_allowFilteringNeeded = false;

    private String m_query;

    public CDBJDBCReadTable(CDBJDBCConnection connection, ICDBJDBCTableMetadata table,
                            String catalog, String schema, String name, int fetchSize,
                            String originalQueryText, OpenTableType openType,
                            ILogger logger) throws ErrorException {
        // Plain table reads are never aggregation passdown results.
        super(false);

        LogUtilities.logFunctionEntrance(logger, table, catalog, schema, name);

        // Initialize member variables.
        m_connection = connection;
        m_logger = logger;
        m_session = m_connection.getSession();
        m_settings = m_connection.getConnectionSettings();
        m_tableMetadata = table;
        m_originalQuery = originalQueryText;
        m_openType = openType;
        m_catalogName = catalog;
        m_schemaName = schema;
        m_tableName = name;
        m_fetchSize = fetchSize;

        if (m_tableMetadata.isVirtualTable()) {
            // A virtual table does not exist in Cassandra, so queries go to its parent table.
            m_cassTableName = ((CDBJDBCVirtualTableMetadata) m_tableMetadata).getParentTable().getName();
            m_isVirtual = true;

        } else {
            m_cassTableName = m_tableMetadata.getName();
        }


        // Get all of the columns.
        m_columnMetadata = m_tableMetadata.getColumns(null);

        //Populate
        for(IColumn column : m_columnMetadata) {
            // Assumes every column from the table metadata is a CDBJDBCColumnMetadata.
            CDBJDBCColumnMetadata columnMeta = (CDBJDBCColumnMetadata)column;

            // Keyed by display name. initResultSet looks columns up by the same name after
            // applying the correlation map.
            m_columnNameMetadataMapping.put(column.getName(), columnMeta);
        }
    }

    /**
     * Adds filters from the select
     *
     * @param filter The details of all the filters wanted
     */
    public void addFilters(String filter) {
        m_filter = filter;
    }

    /**
     * Adds a limit from the select
     *
     * @param limit The limit of results wanted
     */
    public void addLimit(final long limit) {
        m_limit = limit;
    }

    /**
     * Appending rows is not supported.
     *
     * @throws ErrorException Always thrown.
     */
    public void appendRow() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.
            createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Closes the underlying result set, if any.
     */
    @Override
    public void close() {
        if (null != m_resultSet) {
            m_resultSet.close();
        }
    }

    /**
     * Closes the cursor of the underlying result set, if any.
     *
     * @throws ErrorException Thrown if there is an error during the operation.
     */
    @Override
    public void closeCursor() throws ErrorException {
        if (null != m_resultSet) {
            m_resultSet.closeCursor();
        }
    }

    /**
     * Deleting rows is not supported.
     *
     * @throws ErrorException Always thrown.
     */
    public void deleteRow() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.
            createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Returns the catalog name.
     */
    public String getCatalogName()
    {
        return m_catalogName;
    }

    /**
     * This API retrieves the data associated with the cell at the given row and column.
     * This API is analogous to the odbc SQLGETDATA API.
     *
     * @param columnNumber  The column index (0 based) into Core Objects.
     * @param offset        The offset for a long data type.
     * @param length        The length of a long data type.
     * @param data          A reference to the data wrapper specifying the conversion class.
     * @throws ErrorException Thrown if there is an error during the operation.
     * @return boolean True if there is more data to be retrieved, False otherwise.
     */
    public boolean getData(int columnNumber, long offset, long length, DataWrapper data) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Reached if getData is called before moveToNextRow or setCursorType has run the query.
        if (null == m_resultSet) {
            // If there was a failure to execute query, the query will fail here.
            throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
            CDBJDBCMessageKey.INVALID_QUERY_ERR.name(), new String[]{m_originalQuery,
                    "Unknown reason"});
        }

        int index = -1;
        boolean more;
        CDBJDBCColumnMetadata column = null;
        String columnName = null;

        // Get the column
        if (null != m_projectionMappings) {
            // Translates the caller's projected column number into an index into the full column
            // list.
            index = m_projectionMappings.get(columnNumber);
            column = (CDBJDBCColumnMetadata) m_columnMetadata.get(index);

        } else {
            column = (CDBJDBCColumnMetadata) m_columnMetadata.get(columnNumber);
        }

        // Virtual table and UDT columns wrap a native column, and the Cassandra name comes from
        // the wrapped one.
        if (m_isVirtual || column.isUDT()) {
            // Unwrap column name from meta datatype for virtual tables
            columnName = column.unwrap().getName();
        } else {
            columnName = column.getName();
        }

        // Renaming the shared column object means a later call sees the alias as its name. The
        // reverse map lets the check below turn that alias back into the original name.
        if ((m_aliasNamesMap != null) && (m_aliasNamesMap.get(columnName) != null)) {
            if (null == m_aliasToOriginalNamesMap) {
                m_aliasToOriginalNamesMap = new HashMap<String, String>();
            }

            m_aliasToOriginalNamesMap.put(m_aliasNamesMap.get(columnName), columnName);
            column.setName(m_aliasNamesMap.get(columnName));
            column.setLabel(m_aliasNamesMap.get(columnName));
        }

        if ((m_aliasToOriginalNamesMap != null) && (m_aliasToOriginalNamesMap.
                containsKey(columnName))) {
            columnName = m_aliasToOriginalNamesMap.get(columnName);
        }

        // Replaces the name with its mapped value. A name missing from the map is kept.
        if (m_correlationNamesMap != null && !m_correlationNamesMap.isEmpty()) {
            columnName = m_correlationNamesMap.getOrDefault(columnName, columnName);
        }

        // Falls back to the caller's column number when the name was never added to the SELECT
        // list mapping.
        int columnIndex = columnNumber;
        if (m_columnNameIndexMapping.containsKey(columnName)) {
            // If projection is narrowing select (i.e.  user selects subset of columns).

            // Columns list is set for all columns.
            // Select query is based on projected columns.
            // Need to map the index of all columns to that of projected.
            // This "column index" is used to finally fetch the data from CDBJDBCNativeResultSet.
            columnIndex = m_columnNameIndexMapping.get(columnName);
        }

        // Collections and UDTs need the column metadata to convert values, so they use the
        // overload on the native result set.
        if (!column.isCollection() && !column.isUDT()) {
            more = m_resultSet.getData(columnIndex, offset, length, data);
        } else {
            more = ((CDBJDBCNativeResultSet) m_resultSet).getData(columnIndex, column, offset, length, data);
        }

        return more;
    }

    /**
     * Returns the filter added to this table, or null if there is none.
     */
    public String getFilter() {
        LogUtilities.logFunctionEntrance(m_logger);

        return m_filter;
    }

    public boolean isVirtualTable() {
        LogUtilities.logFunctionEntrance(m_logger);

        return m_isVirtual;
    }

    /**
     * Returns the table meta data object.
     *
     * @return Returns the table meta data object.
     */
    public ICDBJDBCTableMetadata getMetadata() {
        LogUtilities.logFunctionEntrance(m_logger);

        return m_tableMetadata;
    }

    /**
     * Returns the row count of the underlying result set.
     *
     * @return row count.
     */
    public long getRowCount() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Requires the result set to exist, which happens only after moveToNextRow or
        // setCursorType.
        return m_resultSet.getRowCount();
    }

    /**
     * Returns the schema name.
     */
    public String getSchemaName() {
        return m_schemaName;
    }

    /**
     * Returns the projected columns if set, otherwise all columns of the table.
     */
    public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        if (null != m_projectedColumns) {
            // setProjectionVariables always stores an ArrayList copy, so this cast holds for
            // projected columns.
            return (ArrayList<? extends IColumn>) m_projectedColumns;
        } else {
            // Get all of the columns.
            if (null == m_columnMetadata) {
                m_columnMetadata = m_tableMetadata.getColumns(null);
            }

            return (ArrayList<? extends IColumn>) m_columnMetadata;
        }
    }

    public Session getSession() {
        return m_session;
    }

    /**
     * Returns the table name.
     */
    public String getTableName() {
        return m_tableName;
    }

    /**
     * Returns whether the underlying result set has a row count.
     *
     * @return true if the row count is known.
     */
    public boolean hasRowCount() {
        LogUtilities.logFunctionEntrance(m_logger);

        return m_resultSet.hasRowCount();
    }

    /**
     * This API moves forward in your Core Objects and fetches the next available record and reports
     * success or failure
     *
     * @return A Boolean that identifies whether or not your cursor was sucessfully moved to the next
     * record.
     * @throws ErrorException Thrown if there is an error during the operation.
     */
    public boolean moveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        int index = 0;

        // The result set is created lazily on first use.
        if (null == m_resultSet) {
            // The query is built once, here. Projection, filters, limit and ALLOW FILTERING must
            // therefore be set before the first row is read.
            initResultSet();
        }

        boolean more = m_resultSet.moveToNextRow();

        if (more) {
            m_currentRow = ((CDBJDBCNativeResultSet) m_resultSet).getCurrentRowValue();
        } else {
            m_currentRow = null;
        }

        return more;
    }

    /**
     * Called when a row update finishes.
     *
     * @throws ErrorException Thrown if there is an error during the operation.
     */
    public void onFinishRowUpdate() throws ErrorException
    {
        // Nothing to do.
    }

    /**
     * Called when a row update starts.
     */
    public void onStartRowUpdate()
    {
        // Nothing to do.
    }

    /**
     * This API registers the warning listener.
     *
     * @param listener IWarningListener.
     */
    public void registerWarningListener(IWarningListener listener) {
        m_warningListener = listener;
    }

    /**
     * Resetting the cursor does nothing.
     *
     * @throws ErrorException Thrown if there is an error during the operation.
     */
    public void reset() throws ErrorException
    {
        // Nothing to do.
    }

    /**
     * Marks the query as needing ALLOW FILTERING.
     */
    public void setAllowFilteringNeeded() {
        // Has no effect once the query has been executed.
        m_allowFilteringNeeded = true;
    }

    /**
     * Right now Cassandra driver allows only FORWARD_ONLY cursor type
     *
     * @param cursorType This can be set to forward_only, static, dynamic, keyset driven or unknown.
     * @throws ErrorException Driver will throw the error when cursor type other than
     *                        FORWARD_ONLY is set.
     */
    public void setCursorType(final CursorType cursorType) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Any other type than FORWARD_ONLY will throw exception
        if (CursorType.FORWARD_ONLY != cursorType) {
            throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.CURSOR_NOT_SUPPORTED.name(),
                    String.valueOf(cursorType));
        }

        // If result set is not initialized and cursor type is FORWARD_ONLY.
        // Initialize the result set now.
        if (null == m_resultSet) {
            // Runs the query before the first row is read. Later changes to filters or projection
            // are then ignored.
            initResultSet();
        }
    }

    /**
     * Projected columns are copied, but the alias, correlation and mapping collections are kept by
     * reference.
     */
    public void setProjectionVariables(final Map<String, String> aliasNamesMap,
                                       Map<String, String> correlationNamesMap,
                                       final List<IColumn> projectedColumns,
                                       final List<Integer> projectionMappings) {
        m_aliasNamesMap = aliasNamesMap;
        m_correlationNamesMap = correlationNamesMap;
        m_projectedColumns = new ArrayList<IColumn>(projectedColumns);
        m_projectionMappings = projectionMappings;
    }

    /**
     * Writing data is not supported.
     *
     * @param columnNumber The column index into Core Objects.
     * @param data         A reference to the data wrapper specifying the conversion class.
     * @param cellPosition The cell position for a long data type.
     * @param finish       A finish Boolean for long data type (True=full data, False=partial data).
     * @return Never returns.
     * @throws ErrorException Always thrown.
     */
    public boolean writeData(int columnNumber, DataWrapper data, long cellPosition, boolean finish)
        throws ErrorException {
        throw DSIDriver.s_DSIMessages.
            createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Builds and executes the CQL query for this table and creates the result set.
     */
    private void initResultSet() throws ErrorException {
        // columns lists only the names actually needed, without duplicates. quotedColumns lists
        // every projected column, quoted, in order.
        StringBuilder columns = new StringBuilder();
        StringBuilder quotedColumns = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // Starts true and is cleared as soon as one selected column is not a primary key or is a
        // collection.
        boolean pkCollectionOnly = true;
        m_columnNameIndexMapping = new HashMap<>();
        boolean isCaseSensitive = m_settings.m_enableCaseSensitive;
        // Next position in the SELECT list, which is recorded per column name in
        // m_columnNameIndexMapping.
        int iterator = 0;

        boolean isPkNeeded = false;

        // Use the projected columns if set, otherwise all columns.
        List<IColumn> projectCols = null == m_projectedColumns ? m_columnMetadata : m_projectedColumns;

        // Loop through all columns which we need to select.
        for (int i = 0; i < projectCols.size(); i++) {
            CDBJDBCColumnMetadata col = null;
            String colName = projectCols.get(i).getName();
            if (m_correlationNamesMap != null && !m_correlationNamesMap.isEmpty()) {
                colName = m_correlationNamesMap.getOrDefault(colName, colName);
            }
            // Lookup the actual column meta data to get an original name.
            col = m_columnNameMetadataMapping.get(colName);

            if (m_isVirtual || col.isUDT()) {
                // Unwrap column name from meta datatype for virtual tables
                colName = col.unwrap().getName();
            }

            // In READ_WRITE mode, primary key columns, and every column of a virtual table, are
            // selected whether or not getDataNeeded asks for them.
            isPkNeeded = m_openType == OpenTableType.READ_WRITE &&
                    (( m_primaryKeyIndices.contains(i)) || m_isVirtual);

            // A column projected twice is selected once, so each name has a single position.
            if ((getDataNeeded(i) || isPkNeeded) && !m_columnNameIndexMapping.containsKey(colName)) {

                // For a virtual table, clear the flag if the column is not a primary key
                // or is a collection column.
                if (m_isVirtual) {
                    final ColumnMetadata colMetaNative = col.unwrap();

                    if (!col.isPrimaryKey() || colMetaNative.getType().isCollection()) {
                        // For current 'column/field' in loop,
                        // pkCollectionOnly is set to false as this is either not a Primary key column
                        // or is a primary key that is collection column.
                        pkCollectionOnly = false;
                    }
                }

                if (0 < columns.length()) {
                    columns.append(", ");
                }

                // Names in the narrowed list go through cassNameGenerator, while quotedColumns
                // always wraps the raw name in double quotes.
                columns.append(CDBJDBCUtils.cassNameGenerator(colName, isCaseSensitive));

                // Make sure we don't add more than 1
                m_columnNameIndexMapping.put(colName, iterator);
                iterator++;
            } // End of filtering columns.

            // Duplicate projected names appear here each time they occur.
            if (0 < quotedColumns.length()) {
                quotedColumns.append(", ");
            }

            // Append quoted columns to string
            quotedColumns.append("\"");
            quotedColumns.append(colName);
            quotedColumns.append("\"");
        } // End for each projected column

        query.append("SELECT ");

        // The narrowed list is used only when some, but not all, columns are needed. For example,
        // a 5-column table with 2 needed columns selects those 2. With 0 or 5 needed, the full
        // quoted projection is used.
        if ((0 < m_columnNameIndexMapping.size()) &&
            m_columnMetadata.size() != m_columnNameIndexMapping.size()) {
            // If table is virtual, if PK columns are only selected and if the select
            // query has been narrowed down, add the collection columns i.e. virtual column
            // to the final Cassandra query.
            if (m_tableMetadata.isVirtualTable() && pkCollectionOnly) {
                LogUtilities.
                    logDebug("Projecting the collection for " + m_tableName +
                                 " as only pk columns are in the select query on the virtual table.",
                             m_logger);
                String collectionName = ((CDBJDBCVirtualTableMetadata) m_tableMetadata).getCollectionName();
                // The collection column goes last and is not added to m_columnNameIndexMapping.
                columns.append(", " + "\"" + collectionName + "\"");
            }

            query.append(columns.toString());
        } else {
            query.append(quotedColumns.toString());
        }

        query.append(" FROM ");

        // Append key space/schema name to query.
        query.append(CDBJDBCUtils.cassNameGenerator(m_schemaName, isCaseSensitive));

        query.append(".");

        // Append table name to query.
        query.append(CDBJDBCUtils.cassNameGenerator(m_cassTableName, isCaseSensitive));

        // Append all filters if any
        if (null != m_filter) {
            // The filter text is appended as given, with no quoting.
            query.append(" WHERE ").append(m_filter);
        }

        // Append the limit if any
        if (null != m_limit) {
            query.append(" LIMIT ").append(m_limit);
        }

        // CQL requires ALLOW FILTERING after WHERE and LIMIT, so it must be appended last.
        if (m_allowFilteringNeeded) {
            query.append(" ALLOW FILTERING");
        }

        query.append(";");
        m_query = query.toString();

        LogUtilities.logDebug("Cassandra query = " + m_query, m_logger);

        // Execute the query
        ResultSetFuture resultFuture = CDBJDBCUtils.executeQuery(m_session,
                                                                 m_query,
                                                                 m_fetchSize);

        // Virtual tables use CDBJDBCResultSet, base tables use CDBJDBCNativeResultSet.
        if (m_tableMetadata.isVirtualTable()) {
            // Virtual table rows are read through CDBJDBCResultSet. Base tables use the native
            // result set.
            m_resultSet = new CDBJDBCResultSet(m_logger,
                                               resultFuture,
                                               m_query,
                                               m_settings);

        } else {
            m_resultSet = new CDBJDBCNativeResultSet(m_logger,
                                                     resultFuture,
                                                     m_query,
                                                     m_settings);
        }
    }

    /**
     * Empty because cursor closing is delegated to m_resultSet in closeCursor.
     */
    @Override
    protected void doCloseCursor() throws ErrorException {
    }

    /**
     * Never used for iteration, because moveToNextRow reads from m_resultSet directly.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        return false;
    }
}
