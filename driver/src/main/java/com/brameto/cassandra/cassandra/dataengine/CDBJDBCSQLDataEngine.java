package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.cassandra.core.CDBJDBCConnection;
import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.jsql.passdown.CDBJDBCOperationHandlerFactory;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCCatalogOnlyMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCCatalogSchemaMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCColumnsMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCForeignKeysMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCPrimaryKeysMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCTablesMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.CDBJDBCTypeInfoMetadataSource;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.utils.CDBJDBCMetadataUtils;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCWriteTable;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCWriteVirtualTable;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.core.impl.DSIDriver;
import com.brameto.cassandra.dsi.core.impl.DSIDriverSingleton;
import com.brameto.cassandra.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.brameto.cassandra.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.cassandra.dsi.dataengine.utilities.OrderType;
import com.brameto.cassandra.dsi.exceptions.ParsingException;
import com.brameto.cassandra.shaded.datastax.driver.core.Cluster;
import com.brameto.cassandra.shaded.datastax.driver.core.KeyspaceMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.Session;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.QueryBuilder;
import com.brameto.cassandra.sqlengine.SQLEngineGenericContext;
import com.brameto.cassandra.sqlengine.aeprocessor.metadatautil.AECoercionProperties;
import com.brameto.cassandra.sqlengine.aeprocessor.metadatautil.AEMetadataCoercionHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtOperationHandlerFactory;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.StoredProcedure;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogLevel;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.MessageSourceImpl;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data engine for one statement. It opens tables for the SQL engine, prepares queries, and maps
 * metadata requests to sources. Query text seen by prepare is kept in m_query and passed to every
 * table opened afterwards.
 */
public class CDBJDBCSQLDataEngine extends SqlDataEngine {

    //This flag represents whether the message source has been set in the context
    private static boolean s_isMessageSourceSet = false;

    /*
     * deleteAll and truncateTable regex are using regular expression to match <qualified name> (deleteAll) or
     * <table name> (truncateTable).
     *
     * Group breakdown:
     * group 0 is the entire match, group 1 is an internal group for the qualifiers (at most 2),
     * group 2 is the keyspace qualifier, and group 3 is the actual <table name>
     */
    private static final String IDENTIFIER_REGEX = "([a-zA-Z][a-zA-Z0-9_]*)";
    /**
     * With two qualifiers, as in "delete from a.b.c", the repeated group keeps only its last pass.
     * Group 2 then holds "b" and "a" is not captured. Both patterns need exactly one space after
     * the keywords and allow no quoted identifiers.
     */
    private static final Pattern DELETE_ALL = Pattern.compile(buildDeleteAllPattern(), Pattern.CASE_INSENSITIVE);
    private static final Pattern TRUNCATE_TABLE = Pattern.compile(buildTruncatePattern(), Pattern.CASE_INSENSITIVE);

    //Various member variables are needed to set up objects required during creation of tables, stored procedures
    private ILogger m_logger;
    private CDBJDBCConnection m_connection;
    private CDBJDBCConnectionSettings m_settings;
    private Session m_session;
    private Cluster m_cluster;

    //Used with SQLengine
    private int m_fetchSize;
    private boolean m_isDirectExecution;
    private String m_query;


    public CDBJDBCSQLDataEngine(CDBJDBCStatement statement) throws ErrorException{
        super(statement);

        LogUtilities.logFunctionEntrance(getLog(),statement);

        //Initialize message source
        initMessageSource();

        //Hold onto log, connection, and connection settings as necessary members
        m_logger = statement.getLog();

        // The parent connection must be a CDBJDBCConnection, or this cast throws
        // ClassCastException.
        m_connection = (CDBJDBCConnection) statement.getParentConnection();
        m_settings = m_connection.getConnectionSettings();
        m_session = m_connection.getSession();
        m_cluster  = m_session.getCluster();

        try {
            m_fetchSize = statement.getProperty(6).getInt();
        }catch(Exception e) {
            //wrap any failure reading the fetch size property
            ErrorException errorException = CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.QUERY_EXE_GENERAL_ERR.name(), new String[] { e.getMessage(), "" });

            // Keeps the original exception as the cause, so its stack trace survives the wrapping.
            errorException.initCause(e);

            throw errorException;
        }
    }

    @Override
    public ICoercionHandler createCoercionHandler() {
        AECoercionProperties.Builder builder = new AECoercionProperties.Builder();
        // Short.MAX_VALUE is the largest precision the short parameter can carry.
        builder.maxExactNumPrecision(Short.MAX_VALUE);
        builder.defaultExactNumScale(m_settings.m_decimalColumnScale);

        return new AEMetadataCoercionHandler(builder.build());

    }

    @Override
    public DSIExtOperationHandlerFactory createOperationHandlerFactory() {
        return new CDBJDBCOperationHandlerFactory(m_logger, m_settings, (CDBJDBCStatement) getParentStatement());
    }

    @Override
    public StoredProcedure openProcedure(String catalog, String schema, String name) throws ErrorException {
        //we support no stored procedures so we always return null here
        return null;
    }

    @Override
    public DSIExtJResultSet openTable(String catalog, String schema, String tableName, OpenTableType openType) throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), catalog, schema, tableName, openType);

        CDBJDBCReadTable table = null;
        // Stays null, and null is returned, when the keyspace or table is not found.
        List<ICDBJDBCTableMetadata> tableMetadata = null;

        // If the catalog and schema args are null, try using the default values
        if (null == catalog || 0 == catalog.length()) {
            catalog = m_settings.m_catalog;
        }

        if (null == schema || 0 == schema.length()) {
            schema = m_session.getLoggedKeyspace();

            if (null == schema) {
                //If there isn't a logged in keyspace, set the default one to system.
                schema = "system";
            }
        }

        tableMetadata = getTableMetadata(schema, tableName);

        if (null != tableMetadata && 0 < tableMetadata.size()) {
            ICDBJDBCTableMetadata currentTableMeta = tableMetadata.get(0);

            // The table is built on the statement's parent connection, not on m_connection.
            CDBJDBCConnection cdbjdbcConnection = (CDBJDBCConnection) getParentStatement().getParentConnection();

            // Pass in the metadata, statement, and open type
            if (openType == OpenTableType.READ_ONLY) {
                table = new CDBJDBCReadTable(cdbjdbcConnection, currentTableMeta,
                        catalog, schema, tableName, m_fetchSize, m_query, openType, getLog());
            } else {
                // Every open type other than READ_ONLY gets a writable table, split on the virtual
                // flag of the first match.
                if (tableMetadata.get(0).isVirtualTable()) {
                    table = new CDBJDBCWriteVirtualTable(cdbjdbcConnection, currentTableMeta,
                            catalog, schema, tableName, m_fetchSize, m_query,
                            openType, getLog(), (CDBJDBCStatement) getParentStatement());
                } else {
                    table = new CDBJDBCWriteTable(cdbjdbcConnection, currentTableMeta,
                            catalog, schema, tableName, m_fetchSize, m_query,
                            openType, getLog(), (CDBJDBCStatement) getParentStatement());
                }
            }
        }

        return table;
    }

    @Override
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), query);

        // m_query is set before super.prepare so that tables opened while the SQL engine prepares
        // see this query text.
        m_query = query;

        // All trailing semicolons are removed, e.g. "delete from t;;" becomes "delete from t". The
        // translation patterns use matches() over the whole text, so a leftover ";" would stop a
        // match. A space after the last semicolon is not stripped.
        while(m_query.endsWith(";")){
            m_query = m_query.substring(0,m_query.length()-1);
        }

        IQueryExecutor executor;
        /* Query modes 0 and 2 try a native translation or the SQL engine first;
         * any other mode executes the query directly.
         */
        if (SettingsKeys.SQL_QUERY_MODE == m_settings.m_queryMode || SettingsKeys.SQL_WITH_CQL_FALLBACK_QUERY_MODE == m_settings.m_queryMode) {
            /* This driver provides a minor translation layer to native Cassandra calls.
             * In particular, we are translating DELETE FROM <qualified name> and TRUNCATE TABLE <table name>
             * into a native truncate statement.
             */
            String translatedQuery = tryTranslate(m_query);

            if (null == translatedQuery) {
                // If there was no translation, let SQL engine try and prepare the query
                try {
                    if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_logger)) {
                        StringBuilder errorMessage = new StringBuilder();
                        errorMessage.append("Query ")
                                    .append(m_query)
                                    .append(" is not directly translatable. Using the SQL engine.");

                        LogUtilities.logDebug(errorMessage.toString(), m_logger);
                    }

                    // On success the SQL engine's executor is returned, and the direct executor
                    // below is never built.
                    return super.prepare(m_query);
                } catch (ErrorException e) {
                    // Mode 2 surfaces the SQL engine error. Mode 0 only logs it and falls through
                    // to direct CQL execution below.
                    if (SettingsKeys.SQL_QUERY_MODE == m_settings.m_queryMode) {
                        /* In query mode 2, if an error occurs during SQL engine, rethrow the exception
                         * obtained by SQL engine
                         */
                        throw e;
                    } else {
                        if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_logger)) {
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append("Error executing query '")
                                        .append(m_query)
                                        .append("'. Falling back to direct CQL execution")
                                        .append("SQL execution error was: " + e.getLocalizedMessage());

                            LogUtilities.logDebug(errorMessage.toString(), m_logger);
                        }
                    }
                }
            } else {
                if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_logger)) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("Translated ")
                                .append(m_query)
                                .append(" to ")
                                .append(translatedQuery)
                                .append(" and executing it directly.");

                    LogUtilities.logDebug(errorMessage.toString(), m_logger);
                }

                // The executor below runs the native truncate instead of the original text.
                m_query = translatedQuery;
            }

        }

        // If a query has not been prepared by the SQL Engine, wrap the query with a QueryExecutor and return that
        executor = new CDBJDBCQueryExecutor(m_query, m_settings, m_session, m_isDirectExecution, m_fetchSize,
                (CDBJDBCStatement) getParentStatement(), getLog());

        return executor;
    }

    @Override
    public void setDirectExecute() {
        // Nothing in this class resets the flag, so once set it stays true for this engine.
        m_isDirectExecution = true;
    }

    @Override
    public IResultSet makeNewMetadataResult(MetadataSourceID id,
            ArrayList<String> filters, String tableType, String spec,
            boolean shouldCombinedFilters) throws ErrorException {

        // Filters are lowercased only when case sensitivity is off. The overload with OrderType
        // below applies the same rule.
        if (false == m_settings.m_enableCaseSensitive) {
            filters = convertFiltersToLowerCase(filters);
        }

        return super.makeNewMetadataResult(id, filters, tableType, spec, shouldCombinedFilters);
    }

    @Override
    public IResultSet makeNewMetadataResult(MetadataSourceID id,
            ArrayList<String> filters, String tableType, String spec,
            boolean shouldCombinedFilters, OrderType orderType)
                    throws ErrorException {

        if (!m_settings.m_enableCaseSensitive) {
            filters = convertFiltersToLowerCase(filters);
        }

        return super.makeNewMetadataResult(id, filters, tableType, spec, shouldCombinedFilters, orderType);
    }

    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID id, Map<MetadataSourceColumnTag, String> filter, String orderBy, String order,
                                                    boolean hasPasswordCol) throws ErrorException {
        IMetadataSource resultMetadata = null;

        switch (id) {
            case COLUMNS:
                resultMetadata = new CDBJDBCColumnsMetadataSource(m_logger, m_cluster.getMetadata(), filter, m_settings);
                break;
            case CATALOG_ONLY:
                resultMetadata = new CDBJDBCCatalogOnlyMetadataSource(m_logger, m_settings);
                break;
            case SCHEMA_ONLY:
            case CATALOG_SCHEMA_ONLY:
                resultMetadata = new CDBJDBCCatalogSchemaMetadataSource(m_logger, m_cluster.getMetadata(), filter, m_settings);
                break;
            case TABLES:
                resultMetadata = new CDBJDBCTablesMetadataSource(m_logger, m_cluster.getMetadata(), filter, m_settings);
                break;
            case TABLETYPE_ONLY:
                List<String> tableTypes = new ArrayList<>();
                // "TABLE" is the only table type ever reported.
                tableTypes.add("TABLE");

                resultMetadata = new DSITableTypeOnlyMetadataSource(getLog(), tableTypes);
                break;
            case TYPE_INFO:
                resultMetadata = new CDBJDBCTypeInfoMetadataSource(m_logger, m_settings);
                break;
            case PRIMARY_KEYS:
                resultMetadata = new CDBJDBCPrimaryKeysMetadataSource(m_logger, m_cluster.getMetadata(), filter, m_settings);
                break;
            case FOREIGN_KEYS:
                // Return an empty result in query mode 1,
                // otherwise execute normally
                if (SettingsKeys.CQL_QUERY_MODE == m_settings.m_queryMode) {
                    resultMetadata = new DSIEmptyMetadataSource(getLog());
                } else {
                    resultMetadata = new CDBJDBCForeignKeysMetadataSource(m_logger, m_cluster.getMetadata(), filter, m_settings);
                }
                break;
            // Any metadata ID not listed gets an empty result rather than an error.
            default:
                resultMetadata = new DSIEmptyMetadataSource(getLog());
                break;
        }

        return resultMetadata;
    }

    /**
     * Returns a new list of the same length with nulls kept in place, so filter positions still
     * line up. Index 0 is the catalog. It is not lowercased, only replaced by the configured
     * spelling when it matches ignoring case and catalog case sensitivity is off. For example,
     * with catalog "Cat" and filters ["CAT", "KS1", "Tbl"], the result is ["Cat", "ks1", "tbl"].
     */
    private ArrayList<String> convertFiltersToLowerCase(List<String> filters) {
        ArrayList<String> loweredFilter = new ArrayList<>();

        for (int i = 0; i < filters.size(); i++) {
            String currArg = filters.get(i);

            if (null != currArg) {
                if (0 == i) {
                    if (!m_settings.m_catalogCaseSensitive && m_settings.m_catalog.equalsIgnoreCase(currArg)) {
                        loweredFilter.add(m_settings.m_catalog);
                    } else {
                        loweredFilter.add(currArg);
                    }
                } else {
                    loweredFilter.add(currArg.toLowerCase());
                }
            } else {
                loweredFilter.add(null);
            }
        }

        return loweredFilter;
    }


    /**
     * Returns null when no keyspace matches. Only the first matching keyspace is searched.
     */
    private List<ICDBJDBCTableMetadata> getTableMetadata(String keyspace, String name) throws ErrorException{
        List<ICDBJDBCTableMetadata> tableMetadata = null;
        List<KeyspaceMetadata> schema = CDBJDBCMetadataUtils.getSchema(m_session.getCluster().getMetadata(), keyspace, m_settings);

        if(0 < schema.size()){
            KeyspaceMetadata currentKeyspace = schema.get(0);

            if(null != currentKeyspace){
                // m_settings is re-read from the connection here, so this and later calls use
                // whatever settings the connection now returns.
                m_settings = (m_connection).getConnectionSettings();
                tableMetadata = CDBJDBCMetadataUtils.getTables(currentKeyspace, name, m_settings);
            }
        }

        return tableMetadata;
    }

    /**
     *  Look for deleteAll or truncateTable queries and return the Cassandra native truncate statement
     *  and null otherwise.
     */
    private String tryTranslate(String queryText) throws ErrorException {
        String replacementQuery = null;

        // Create two matchers to look for the query patterns
        Matcher deleteAll = DELETE_ALL.matcher(queryText);
        Matcher truncateTable = TRUNCATE_TABLE.matcher(queryText);

        // Declare flag to check if query matches supported pattern.
        boolean isSupportedPattern = false;

        /* group 0 is the whole match
         * group 1 is the last qualifier with its trailing dot
         * group 2 is the keyspace name.
         * group 3 is the table name.
         */
        String keyspaceAndTable[] = { "","" };

        // DELETE is tried first. TRUNCATE is checked only when the DELETE pattern fails.
        if (deleteAll.matches()) {
            keyspaceAndTable[0] = deleteAll.group(2);
            keyspaceAndTable[1] = deleteAll.group(3);
            isSupportedPattern = true;
        } else if (truncateTable.matches() ) {
            keyspaceAndTable[0] = truncateTable.group(2);
            keyspaceAndTable[1] = truncateTable.group(3);
            isSupportedPattern = true;
        }

        if (isSupportedPattern) {
            //If a null or empty keyspace was passed, we default to the logged keyspace
            if (null == keyspaceAndTable[0] || 0 == keyspaceAndTable[0].length()) {
                keyspaceAndTable[0] = m_session.getLoggedKeyspace();

                // If the logged keyspace is also null, default to the system keyspace
                if (null == keyspaceAndTable[0]) {
                    keyspaceAndTable[0] = "system";
                }
            }

            List<ICDBJDBCTableMetadata> tableMetadata = getTableMetadata(keyspaceAndTable[0], keyspaceAndTable[1]);
            //Only the first element is used because the query names a single table
            if (null != tableMetadata && tableMetadata.size() > 0 &&
                //Only do truncate for static tables, otherwise fallback to using the SQL Engine
                !tableMetadata.get(0).isVirtualTable()) {
                // Reached only for an existing, non-virtual table. In every other case null is
                // returned and the caller falls back to the SQL engine.
                replacementQuery = QueryBuilder.truncate(keyspaceAndTable[0], keyspaceAndTable[1]).getQueryString();
            }
        }

        return replacementQuery;
    }

    /**
     * Result: "delete from (([a-zA-Z][a-zA-Z0-9_]*){1}\.){0,2}([a-zA-Z][a-zA-Z0-9_]*){1}". Adding
     * or removing groups shifts the group numbers read in tryTranslate.
     */
    private static String buildDeleteAllPattern() {
        StringBuilder builtPattern = new StringBuilder();

        builtPattern.append("delete from ")
                    .append("(")
                        .append(IDENTIFIER_REGEX)
                        .append("{1}\\.)")
                    .append("{0,2}")
                    .append(IDENTIFIER_REGEX)
                    .append("{1}");

        return builtPattern.toString();
    }

    /**
     * Same shape as the DELETE pattern, so the groups read in tryTranslate line up for both.
     */
    private static String buildTruncatePattern() {
        StringBuilder builtPattern = new StringBuilder();

        builtPattern.append("truncate table ")
                    .append("(")
                        .append(IDENTIFIER_REGEX)
                        .append("{1}\\.)")
                    .append("{0,2}")
                    .append(IDENTIFIER_REGEX)
                    .append("{1}");

        return builtPattern.toString();
    }

    /**
     * If we have not already set the default message source, set this driver as the one to use.
     */
    private synchronized static void initMessageSource() {
        if (!s_isMessageSourceSet) {
            SQLEngineGenericContext.setDefaultMsgSource(
                    (MessageSourceImpl) ((DSIDriver) DSIDriverSingleton.getInstance()).getMessageSource());
            s_isMessageSourceSet= true;
        }
    }
}
