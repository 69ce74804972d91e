/*
 * Exposes one Cassandra table, or a virtual table built over a collection of a parent table, as a
 * read-only, forward-only result. Filters, a limit, ALLOW FILTERING and projection variables are
 * stored first. The first moveToNextRow or setCursorType then calls initResultSet, which builds
 * and runs one CQL SELECT and records where each column sits in it. getData maps each requested
 * column index to that position, handling aliases and correlation names. All setup must happen
 * before the result set opens, because initResultSet runs only while m_resultSet is null, and
 * every write operation throws.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CDBJDBCReadTable extends CDBJDBCResultsBase
{

    /**
     * Caches the connection's session and settings. It also builds a name-to-metadata map from the
     * table's full column list; if two columns share a name, the later one wins.
     */
    public CDBJDBCReadTable(
        CDBJDBCConnection connection,
        ICDBJDBCTableMetadata tableMetadata,
        String catalogName,
        String schemaName,
        String tableName,
        int fetchSize,
        String originalQuery,
        OpenTableType openType,
        ILogger logger) throws ErrorException
    {
        super(false);
        LogUtilities.logFunctionEntrance(logger, tableMetadata, catalogName, schemaName, tableName);
        m_connection = connection;
        m_logger = logger;
        m_session = m_connection.getSession();
        m_settings = m_connection.getConnectionSettings();
        m_tableMetadata = tableMetadata;
        m_originalQuery = originalQuery;
        m_openType = openType;
        m_catalogName = catalogName;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_fetchSize = fetchSize;

        // A virtual table has no Cassandra table of its own, so the FROM clause must name its
        // parent table.
        if (m_tableMetadata.isVirtualTable()) {
            m_cassTableName = ((CDBJDBCVirtualTableMetadata) m_tableMetadata)
                .getParentTable().getName();
            m_isVirtual = true;
        } else {
            m_cassTableName = m_tableMetadata.getName();
        }

        m_columnMetadata = m_tableMetadata.getColumns(null);
        for (IColumn column : m_columnMetadata) {
            m_columnNameMetadataMapping.put(column.getName(),
                    (CDBJDBCColumnMetadata)column);
        }
    }

    /**
     * Replaces any earlier filter. The text is appended verbatim after WHERE, and only if it is
     * set before the result set is opened.
     */
    public void addFilters(String filter)
    {
        m_filter = filter;
    }

    /**
     * Adds a limit on the number of rows the query returns
     *
     * @param limit
     *            number of rows to be returned
     */
    public void addLimit(long limit)
    {
        // Stored as a Long so that null can mean no LIMIT clause at all.
        m_limit = limit;
    }

    @Override
    public void appendRow() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages
            .createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public void close()
    {
        // Nothing is opened until moveToNextRow or setCursorType runs, so closing before then does
        // nothing.
        if (null != m_resultSet) {
            m_resultSet.close();
        }
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        if (null != m_resultSet) {
            m_resultSet.closeCursor();
        }
    }

    @Override
    public void deleteRow() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages
            .createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public String getCatalogName()
    {
        return m_catalogName;
    }

    @Override
    public boolean getData(int columnIndex, long offset, long length, DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Column reads need the result set that moveToNextRow or setCursorType opens; reading
        // before either has run ends here.
        if (null == m_resultSet) {
            throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                CDBJDBCMessageKey.INVALID_QUERY_ERR.name(),
                new String[]{m_originalQuery, "Unknown reason"});
        }

        CDBJDBCColumnMetadata colMetadata;
        // When projection is active, columnIndex counts projected columns, and
        // m_projectionMappings turns it into an index into the full column list.
        if (null != m_projectionMappings) {
            colMetadata = (CDBJDBCColumnMetadata) m_columnMetadata.get(m_projectionMappings.get(columnIndex));
        } else {
            colMetadata = (CDBJDBCColumnMetadata) m_columnMetadata.get(columnIndex);
        }

        String colName = null;
        String origName = null;
        // Virtual and UDT columns carry a wrapper name, so the underlying Cassandra column name is
        // taken from the unwrapped metadata.
        if (m_isVirtual || colMetadata.isUDT()) {
            origName = colMetadata.unwrap().getName();
        } else {
            origName = colMetadata.getName();
        }

        /*
         * Needed when the returned metadata name is different than the one in
         * query Scenarios for Cassandra Virtual Table / JOINS with Aliasing
         */
        if (null != m_aliasNamesMap && null != m_aliasNamesMap.get(origName)) {
            // Worked example for a plain column "age" aliased "a". On the first call, origName is
            // "age", so ("a", "age") is recorded and the metadata is renamed to "a". On later
            // calls, getName() returns "a", and this lookup turns it back into "age".
            if (null == m_aliasToOriginalNamesMap) {
                m_aliasToOriginalNamesMap = new HashMap<>();
            }
            m_aliasToOriginalNamesMap.put(m_aliasNamesMap.get(origName),
                origName);

            colMetadata.setName(m_aliasNamesMap.get(origName));
            colMetadata.setLabel(m_aliasNamesMap.get(origName));
        }

        if (null != m_aliasToOriginalNamesMap
            && m_aliasToOriginalNamesMap.containsKey(origName)) {
            colName = m_aliasToOriginalNamesMap.get(origName);
        } else {
            colName = origName;
        }

        /*
         * Needed when the returned metadata name is different than the one in
         * query Scenarios for correlation names for tables.
         */
        if (null != m_correlationNamesMap && !m_correlationNamesMap.isEmpty()) {
            // Names with no correlation entry pass through unchanged.
            colName = m_correlationNamesMap.getOrDefault(colName, colName);
        }

        // Falls back to the caller's index when the name was not recorded by initResultSet.
        // Otherwise it uses the column's position in the SELECT list that was actually sent.
        int actualColIdx = columnIndex;
        // update mapping if any
        if (m_columnNameIndexMapping.containsKey(colName)) {
            actualColIdx = m_columnNameIndexMapping.get(colName);
        }
        // Collection and UDT values need the column metadata to be decoded, so they go through the
        // native result set's metadata-aware getData.
        if (colMetadata.isCollection() || colMetadata.isUDT()) {
            return ((CDBJDBCNativeResultSet) m_resultSet).getData(actualColIdx,
                colMetadata,
                offset, length, data);
        } else {
            return m_resultSet.getData(actualColIdx, offset, length, data);
        }
    }

    public int getFetchSize()
    {
        return m_fetchSize;
    }

    public String getFilter()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_filter;
    }

    public boolean isVirtualTable()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_isVirtual;
    }

    public ICDBJDBCTableMetadata getMetadata()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_tableMetadata;
    }

    @Override
    public long getRowCount() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Delegates to the result set opened by moveToNextRow or setCursorType.
        return m_resultSet.getRowCount();
    }

    @Override
    public String getSchemaName()
    {
        return m_schemaName;
    }

    @Override
    public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Projected columns take precedence. Otherwise the full column list is used, reloaded from
        // the table metadata if it has been cleared.
        if (null != m_projectedColumns) {
            //return the projected columns
            return (ArrayList<? extends IColumn>) m_projectedColumns;
        } else {
            if (null == m_columnMetadata) {
                m_columnMetadata = m_tableMetadata.getColumns(null);
            }
            return (ArrayList<? extends IColumn>) m_columnMetadata;
        }
    }

    public Session getSession()
    {
        return m_session;
    }

    @Override
    public String getTableName()
    {
        return m_tableName;
    }

    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_resultSet.hasRowCount();
    }

    @Override
    protected void doCloseCursor() throws ErrorException
    {
    }

    /**
     * moveToNextRow is overridden below and never calls this hook, so it simply reports no row.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException
    {
        return false;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Lazily builds and runs the query on the first move, so filters, limits and projections
        // set earlier are included.
        if (null == m_resultSet) {
            initResultSet(false);
        }

        boolean moveNext = m_resultSet.moveToNextRow();
        if (moveNext) {
            // Keeps the driver's raw row for the current position. It is set back to null once the
            // rows run out.
            m_currentRow = ((CDBJDBCNativeResultSet) m_resultSet)
                .getCurrentRowValue();
        } else {
            m_currentRow = null;
        }

        return moveNext;
    }

    @Override
    public void onFinishRowUpdate() throws ErrorException
    {
        ;
    }

    @Override
    public void onStartRowUpdate()
    {
        ;
    }

    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        m_warningListener = warningListener;
    }

    @Override
    public void reset() throws ErrorException
    {
        ;

    }

    public void setAllowFilteringNeeded()
    {
        m_allowFilteringNeeded = true;
    }

    @Override
    public void setCursorType(CursorType cursorType) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only FORWARD_ONLY is accepted, because the rows are streamed from a single query.
        if (CursorType.FORWARD_ONLY != cursorType) {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.CURSOR_NOT_SUPPORTED.name(),
                String.valueOf(cursorType));
        }

        // Opens the result set right away, so the query runs here rather than on the first move.
        if (null == m_resultSet) {
            initResultSet(false);
        }
    }

    public void setProjectionVariables(Map<String, String> aliasNamesMap,
        Map<String, String> correlationNamesMap, List<IColumn> projectedColumns,
        List<Integer> projectionMappings)
    {
        m_aliasNamesMap = aliasNamesMap;
        m_correlationNamesMap = correlationNamesMap;
        // Copies the projected column list into a new ArrayList. Later changes to the caller's
        // list do not affect this table.
        m_projectedColumns = new ArrayList<>(projectedColumns);
        m_projectionMappings = projectionMappings;
    }

    @Override
    public boolean writeData(int colIdx, DataWrapper inputStream,
        long lengthWANull, boolean append) throws ErrorException
    {
        throw DSIDriver.s_DSIMessages
            .createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Rebuilds m_columnNameIndexMapping so that each needed CQL column name maps to its position
     * in the SELECT list. When ignoreProjections is true, it stops after rebuilding the mapping
     * and does not build or run a query.
     */
    protected void initResultSet(boolean ignoreProjections) throws ErrorException
    {
        ColumnMetadata colMetaData = null;
        // A fresh map on every call, so indices from an earlier query never survive.
        m_columnNameIndexMapping = new HashMap<String, Integer>();
        String cqlColName = null;
        boolean caseSensitive = m_settings.m_enableCaseSensitive;
        StringBuilder colListToStr = new StringBuilder();
        StringBuilder colListToStrWithQuotes = new StringBuilder();
        int actualColIdx = 0;
        boolean isAllPK = true;
        List<? extends IColumn> colList;

        if (null == m_projectedColumns) {
            colList = m_columnMetadata;
        } else {
            colList = m_projectedColumns;
        }

        // Iterates the projected columns if any, else every table column. Each name is first
        // mapped through correlation names, then unwrapped for virtual or UDT columns.
        for (int column = 0; column < colList.size(); column++) {
            cqlColName = colList.get(column).getName();

            // Handle for correlation names
            if (null != m_correlationNamesMap && !m_correlationNamesMap.isEmpty()) {
                cqlColName = m_correlationNamesMap.getOrDefault(cqlColName, cqlColName);
            }

            CDBJDBCColumnMetadata curColMetaData = m_columnNameMetadataMapping
                .get(cqlColName);
            // TODO: Validate if the colMetaData (& curColMetaData) is null
            if (m_isVirtual || curColMetaData.isUDT()) {
                cqlColName = curColMetaData.unwrap().getName();
            }

            // A column enters the SELECT if its data is needed. In READ_WRITE mode it also enters
            // if it is a primary-key index, or if the table is virtual.
            if (getDataNeeded(column)
                || (m_openType == OpenTableType.READ_WRITE && (m_primaryKeyIndices
                    .contains(column) || m_isVirtual))) {
                // Duplicates are dropped and indices stay consecutive. For example, needed columns
                // [name, id, name] give name→0 and id→1 and the list "name, id".
                if (!m_columnNameIndexMapping.containsKey(cqlColName)) {
                    if (m_isVirtual) {
                        colMetaData = curColMetaData.unwrap();
                        // isAllPK stays true only while every included virtual column is a
                        // non-collection primary-key column.
                        if (!curColMetaData.isPrimaryKey()
                            || colMetaData.getType().isCollection()) {
                            isAllPK = false;
                        }
                    }
                    if (!ignoreProjections) {
                        if (0 < colListToStr.length()) {
                            colListToStr.append(", ");
                        }
                        // The case-sensitivity setting decides how the name is written.
                        colListToStr.append(CDBJDBCUtils.cassNameGenerator(cqlColName, caseSensitive));
                    }
                    m_columnNameIndexMapping.put(cqlColName, actualColIdx++);
                }
            }
            // Every column in colList, needed or not, is collected here as a double-quoted name.
            // This is the fallback list used below.
            if (!ignoreProjections) {
                if (0 < colListToStrWithQuotes.length()) {
                    colListToStrWithQuotes.append(", ");
                }
                colListToStrWithQuotes.append("\"");
                colListToStrWithQuotes.append(cqlColName);
                colListToStrWithQuotes.append("\"");
            }
        }
        if (ignoreProjections) {
            return;
        }

        StringBuilder query = new StringBuilder();

        query.append("SELECT ");

        // The explicit list is used only when some columns are needed but not as many as the table
        // has. For a 3-column table, 2 needed columns give the explicit list. All 3 needed, or
        // none needed, give the quoted list.
        if (0 < m_columnNameIndexMapping.size() &&
            (m_columnMetadata.size() != m_columnNameIndexMapping.size())) {
            // Select only the columns that are needed
            if (m_tableMetadata.isVirtualTable() && isAllPK) {
                LogUtilities.logDebug("Projecting the collection for "
                    + m_tableName
                    + " as only pk columns are in the select query on the virtual table.",
                    m_logger);
                String collectionName = ((CDBJDBCVirtualTableMetadata) m_tableMetadata)
                    .getCollectionName();
                colListToStr.append(", \"" + collectionName + "\"");
            }
            query.append(colListToStr.toString());
        } else {
            // Get the column list using metadata table...
            query.append(colListToStrWithQuotes.toString());
        }
        query.append(" FROM ");
        // Keyspace and table names are written the same way as the column names, following the
        // case-sensitivity setting.
        query.append(CDBJDBCUtils.cassNameGenerator(m_schemaName, caseSensitive));
        query.append(".");
        query.append(CDBJDBCUtils.cassNameGenerator(m_cassTableName, caseSensitive));

        if (null != m_filter) {
            query.append(" WHERE ");
            query.append(m_filter);
        }

        // A null limit leaves the LIMIT clause off.
        if (null != m_limit) {
            query.append(" LIMIT ");
            query.append(m_limit);
        }

        if (m_allowFilteringNeeded) {
            query.append(" ALLOW FILTERING");
        }
        // The finished query has the form SELECT cols FROM keyspace.table [WHERE filter] [LIMIT n]
        // [ALLOW FILTERING];.
        query.append(";");

        m_query = query.toString();
        LogUtilities.logDebug("Cassandra query = " + m_query, m_logger);

        // Runs the query with the configured fetch size, so rows come in pages of that size.
        ResultSetFuture resultSetFuture = CDBJDBCUtils
            .executeQuery(m_session, m_query, m_fetchSize);
        // Virtual tables get the general result set and real tables get the native one. getData
        // relies on the native one for collection and UDT columns.
        if (m_tableMetadata.isVirtualTable()) {
            m_resultSet = new CDBJDBCResultSet(m_logger, resultSetFuture,
                m_query, m_settings);
        } else {
            m_resultSet = new CDBJDBCNativeResultSet(m_logger, resultSetFuture,
                m_query, m_settings);
        }
    }

    /**
     * Maps an original column name to the alias the query asked for.
     */
    protected Map<String, String> m_aliasNamesMap;

    // Stores the alias / user defined names to original column names mapping
    protected Map<String, String> m_aliasToOriginalNamesMap;

    private boolean m_allowFilteringNeeded = false;

    /**
     * Name used in the FROM clause; for a virtual table this is the parent table's name.
     */
    protected String m_cassTableName;

    protected String m_catalogName;

    protected List<IColumn> m_columnMetadata = null;

    /**
     * Maps a CQL column name to its position in the last SELECT built by initResultSet.
     */
    protected Map<String, Integer> m_columnNameIndexMapping = new HashMap<String, Integer>();

    // Stores the column name to metadata mapping
    protected Map<String, CDBJDBCColumnMetadata> m_columnNameMetadataMapping =
            new HashMap<String, CDBJDBCColumnMetadata>();

    protected CDBJDBCConnection m_connection;

    protected Map<String, String> m_correlationNamesMap;

    /**
     * Row at the current position, or null before the first move and after the last row.
     */
    protected Row m_currentRow;

    protected int m_fetchSize;

    protected String m_filter;

    protected boolean m_isVirtual;

    protected OpenTableType m_openType;

    protected Long m_limit;

    protected ILogger m_logger;

    protected String m_originalQuery;

    /**
     * Column indices that count as keys for READ_WRITE opens in initResultSet.
     */
    protected Set<Integer> m_primaryKeyIndices = new LinkedHashSet<>();

    protected List<IColumn> m_projectedColumns;

    /**
     * Maps each projected column index to an index in m_columnMetadata.
     */
    protected List<Integer> m_projectionMappings;

    private String m_query;

    /**
     * Null until initResultSet runs, and that null is what triggers it.
     */
    protected IResultSet m_resultSet;

    protected String m_schemaName;

    protected Session m_session;

    protected CDBJDBCConnectionSettings m_settings;

    protected ICDBJDBCTableMetadata m_tableMetadata;

    protected String m_tableName;

    protected IWarningListener m_warningListener;

}
