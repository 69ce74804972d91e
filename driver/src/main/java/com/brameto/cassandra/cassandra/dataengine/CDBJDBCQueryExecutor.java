/*
 * Runs one query string against a Cassandra session through the shaded DataStax driver and exposes
 * the outcome as DSI execution results. The constructor decides once whether the query yields a
 * row count or rows. Unless execution is direct, it prepares the query and keeps its bind
 * variables, or, for a parameterized CONSISTENCY command, registers one VARCHAR input. execute()
 * sends either a simple statement or one bound statement per execution context, wrapping each
 * future as a CDBJDBCRowCount or CDBJDBCNativeResultSet. CONSISTENCY commands never reach the
 * session: they read or change the parent statement's consistency level, which later statements
 * then use. getResults returns a placeholder until execute has run.
 */
package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.impl.DSIEmptyResultSet;
import com.brameto.cassandra.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.cassandra.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResultType;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.cassandra.dsi.dataengine.utilities.Nullable;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterType;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.dsi.exceptions.BadDefaultParamException;
import com.brameto.cassandra.dsi.exceptions.DefaultParamException;
import com.brameto.cassandra.dsi.exceptions.ExecutingException;
import com.brameto.cassandra.dsi.exceptions.IncorrectTypeException;
import com.brameto.cassandra.dsi.exceptions.OperationCanceledException;
import com.brameto.cassandra.dsi.exceptions.ParamAlreadyPushedException;
import com.brameto.cassandra.dsi.exceptions.ParsingException;
import com.brameto.cassandra.shaded.datastax.driver.core.BoundStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnDefinitions;
import com.brameto.cassandra.shaded.datastax.driver.core.ConsistencyLevel;
import com.brameto.cassandra.shaded.datastax.driver.core.PreparedStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Session;
import com.brameto.cassandra.shaded.datastax.driver.core.SimpleStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.Statement;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.IWarningListener;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CDBJDBCQueryExecutor implements IQueryExecutor {

    /**
     * These prefixes are compared with the trimmed, lower-cased query in isRowCountResult; any
     * query starting with one of them produces rows instead of a row count.
     */
    private static final String SELECT_CASE = "select";
    private static final String LIST_CASE = "list";
    private static final String CONSISTENCY_CASE = "consistency";
    /**
     * Used with matches(), so only the bare keyword, in any case, counts as a read of the current
     * level.
     */
    private static final Pattern GET_CONSISTENCY_PATTERN = Pattern.compile("CONSISTENCY",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches the keyword, exactly one space, then either a word of letters, digits or underscores
     * or a single '?', for example "consistency LOCAL_QUORUM" or "CONSISTENCY ?".
     */
    private static final Pattern SET_CONSISTENCY_PATTERN = Pattern
            .compile("CONSISTENCY ((\\w+)|(\\?))", Pattern.CASE_INSENSITIVE);

    private CDBJDBCStatement m_parentStatement;
    private CDBJDBCConnectionSettings m_settings;
    private ILogger m_logger;
    private ExecutionResults m_executionResults = new ExecutionResults();
    private PreparedStatement m_preparedStatement;

    /**
     * When true, the constructor prepares nothing and execute sends the raw query text as a
     * SimpleStatement.
     */
    private boolean m_isDirectExecution;
    /**
     * Until this is set, getResults returns a placeholder instead of m_executionResults.
     */
    private boolean m_hasBeenExecuted = false;

    private String m_query;
    private int m_fetchSize;
    /**
     * Computed once from the query's leading keyword; it decides between row-count and result-set
     * wrappers in both execute and getResults.
     */
    private boolean m_isRowCount;

    /**
     * Filled either in the constructor for "CONSISTENCY ?" or lazily from m_parameterDefinitions;
     * pushMappedParamTypes later replaces entries by zero-based position.
     */
    private List<ParameterMetadata> m_parameterColumnMetadata = new ArrayList<ParameterMetadata>();
    /**
     * Stays null for direct execution and for consistency commands, because nothing is prepared
     * for them.
     */
    private List<ColumnDefinitions.Definition> m_parameterDefinitions;

    private Session m_session;

    /**
     * Constructor for the QueryExecutor
     *
     * @param query: the query the statement will execute
     * @param settings: {@link CDBJDBCConnectionSettings}
     * @param session: the session associated with the query
     * @param isDirectExecution: if true, execute directly, do not prepare.
     * @param fetchSize: the number of rows to fetch at a given time
     * @param parentCDBJDBCStatement: the statement associated with the query
     * @param log: the ILogger for the driver.
     * @throws ErrorException: throws if unable to prepare the query
     */
    public CDBJDBCQueryExecutor(String query, CDBJDBCConnectionSettings settings, Session session,
            boolean isDirectExecution, int fetchSize, CDBJDBCStatement parentCDBJDBCStatement,
            ILogger log) throws ErrorException {
        LogUtilities.logFunctionEntrance(log, query, settings, session, isDirectExecution,
                fetchSize);
        m_logger = log;
        m_query = query;
        m_settings = settings;
        m_isDirectExecution = isDirectExecution;
        m_session = session;
        m_isRowCount = isRowCountResult(m_query);
        m_fetchSize = fetchSize;
        m_parentStatement = parentCDBJDBCStatement;

        // Consistency commands are handled locally, so they are never prepared with the session;
        // only their parameter shape is recorded.
        if (!m_isDirectExecution) {
            if (isConsistencyQuery()) {
                // A parameterized consistency query exposes a single VARCHAR input parameter
                if (m_query.contains("?")) {
                    // Only the parameterized form is checked here; a bare "CONSISTENCY" has no
                    // parameter and needs no metadata.
                    checkIfConsitencySyntaxIsValid();
                    ParameterMetadata parameterMetadata =
                            new ParameterMetadata(1, ParameterType.INPUT, Types.VARCHAR);
                    m_parameterColumnMetadata.add(0, parameterMetadata);
                }
            } else {
                // If preparation fails, the error propagates out of the constructor. The bind
                // variable definitions are kept so that getMetadataForParameters can build
                // parameter metadata on demand.
                m_preparedStatement = CDBJDBCUtils.prepareQuery(session, query);
                ColumnDefinitions definitions = m_preparedStatement.getVariables();
                if (null != definitions) {
                    m_parameterDefinitions = definitions.asList();
                }
            }
        }
    }

    /**
     * re-parses the consistency query to check for syntactical errors
     *
     * @throws ErrorException
     */
    private void checkIfConsitencySyntaxIsValid() throws ErrorException {
        // The query is split on single spaces, so "CONSISTENCY ?" gives two tokens and passes,
        // while a query with a third space-separated token is rejected.
        if (m_query.trim().split(" ").length > 2 || !isConsistencyQuery()) {
            throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.INVALID_QUERY_ERR.name(),
                    new String[] {m_query, "Invalid Syntax"});
        }
    }

    @Override
    public void cancelExecute() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the results of the most recent execute are visited, because execute replaces
        // m_executionResults each time.
        Iterator<ExecutionResult> iter = m_executionResults.getResultItr();

        ResultSetFuture future = null;
        while (iter.hasNext()) {
            ExecutionResult res = iter.next();
            if (ExecutionResultType.RESULT_SET == res.getType()) {
                // A CONSISTENCY result is answered by the driver and has nothing to cancel.
                if (!(res.getResult() instanceof CDBJDBCNativeResultSet)) {
                    continue;
                }
                CDBJDBCNativeResultSet resultSet = (CDBJDBCNativeResultSet) res.getResult();
                future = resultSet.getResultSetFuture();
            } else {
                // Any result that is not a result set is taken to be a CDBJDBCRowCount, since
                // execute adds only that type as a row-count result.
                CDBJDBCRowCount rowCount = (CDBJDBCRowCount) res.getResult();
                future = rowCount.getResultSetFuture();
            }
            // The true argument allows interruption of a running fetch.
            future.cancel(true);
        }
    }

    @Override
    public void clearCancel() {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void clearPushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void execute(ExecutionContexts executionContexts, IWarningListener warningListener)
            throws BadDefaultParamException, ParsingException, ExecutingException,
            OperationCanceledException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, executionContexts, warningListener);
        ResultSetFuture resultSetFuture = null;
        List<ResultSetFuture> resultSetFutures = new ArrayList<ResultSetFuture>();
        String consistencyResult = null;
        // Each execution hands back its own results only.
        m_executionResults = new ExecutionResults();

        if (m_isDirectExecution) {
            Statement statement = new SimpleStatement(m_query);
            if (isConsistencyQuery()) {
                // Answered locally, so resultSetFuture stays null and nothing is sent to the
                // session.
                consistencyResult = executeConsistencyQuery(statement);
            } else {
                // The level comes from the parent statement, so a CONSISTENCY command run earlier
                // on that statement governs this query.
                statement.setConsistencyLevel(m_parentStatement.getStmtConsistencyLevel());
                resultSetFuture =
                        CDBJDBCUtils.executeQuery(m_session, m_query, m_fetchSize, statement);
            }
        } else {
            Iterator<ExecutionContext> iterExecutionContext = executionContexts.contextIterator();
            BoundStatement boundStatement = null;
            if (isConsistencyQuery()) {
                // All contexts are consumed here, and only the last one's outcome is reported.
                consistencyResult = executeConsistencyForNonDirectExecution(iterExecutionContext);
            } else {
                // Each context is bound and executed in turn, and each one's rows or count are
                // kept.
                while (iterExecutionContext.hasNext()) {
                    boundStatement = null;
                    ExecutionContext context = iterExecutionContext.next();
                    boundStatement = CDBJDBCUtils.bindParameter(m_preparedStatement,
                            context.getInputs(), m_logger);
                    // Each bound statement receives the parent's current level, so a level change
                    // between executions applies to the next one.
                    boundStatement.setConsistencyLevel(m_parentStatement.getStmtConsistencyLevel());
                    resultSetFuture =
                            CDBJDBCUtils.executePreparedStatement(m_session, boundStatement,
                                    m_fetchSize);
                    resultSetFutures.add(resultSetFuture);
                }
            }
        }
        // If nothing was collected (direct execution, a consistency command, or no execution
        // contexts), one entry, possibly null, is added so that the loop below creates exactly one
        // result. Example: direct SELECT gives one future and one CDBJDBCNativeResultSet; a
        // consistency command gives a null future and one CDBJDBCConsistencyResult.
        if (resultSetFutures.isEmpty()) {
            resultSetFutures.add(resultSetFuture);
        }

        for (ResultSetFuture future : resultSetFutures) {
            // Row count is tested first; a consistency command can never be a row count, because
            // isRowCountResult treats the "consistency" prefix as a result set, so it reaches the
            // next branch.
            if (m_isRowCount) {
                CDBJDBCRowCount rowCount = new CDBJDBCRowCount(m_logger, future, m_query);
                m_executionResults.addRowCountResult(rowCount);
            } else if (isConsistencyQuery()) {
                CDBJDBCConsistencyResult consistencyResultSet =
                        new CDBJDBCConsistencyResult(m_settings, m_logger, m_query, consistencyResult);
                m_executionResults.addResultSet(consistencyResultSet);
            } else {
                CDBJDBCNativeResultSet cdbjdbcResultSet =
                        new CDBJDBCNativeResultSet(m_logger, future, m_query, m_settings);
                m_executionResults.addResultSet(cdbjdbcResultSet);
            }
        }
        // Set only after every result has been built, so an exception above leaves getResults on
        // its placeholder if this is the first run.
        m_hasBeenExecuted = true;
    }

    @Override
    public void finalizePushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        //Set the parameter data before returning
        int counter = 1;
        ParameterMetadata parameterColumn = null;

        // Skipped when the list already holds entries, such as the one consistency parameter added
        // in the constructor, or when nothing was prepared.
        if (m_parameterColumnMetadata.isEmpty() && m_parameterDefinitions != null) {

            for (ColumnDefinitions.Definition definition : m_parameterDefinitions) {
                parameterColumn =
                        CDBJDBCDataTypeUtilities.createParameterColumn(counter, definition,
                                m_settings);
                counter++;
                // The counter is incremented before the add, so counter - 2 is the zero-based
                // position. Example: the first definition is created as parameter 1, the counter
                // becomes 2 and the entry goes to index 0.
                m_parameterColumnMetadata.add(counter - 2, parameterColumn);
            }
        }
        // The cast holds because the field is created as an ArrayList.
        return (ArrayList<ParameterMetadata>) m_parameterColumnMetadata;
    }

    @Override
    public int getNumParams() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        return 0;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        if (false == m_hasBeenExecuted) {
            // A fresh placeholder is built on each call: an empty result set, or a row count of -1
            // for statements that yield a count.
            ExecutionResults emptyResultSet = new ExecutionResults();
            if (false == m_isRowCount) {
                DSIEmptyResultSet resultSet = new DSIEmptyResultSet();
                emptyResultSet.addResultSet(resultSet);
            } else {
                DSISimpleRowCountResult rowCountResult = new DSISimpleRowCountResult(-1);
                emptyResultSet.addRowCountResult(rowCountResult);
            }
            return emptyResultSet;
        } else {
            return m_executionResults;
        }
    }

    @Override
    public void pushParamData(int paramId, ParameterInputValue parameterValue)
            throws BadDefaultParamException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, paramId, parameterValue);
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        TypeMetadata dataType = null;

        // Each entry's key is used as a zero-based index into m_parameterColumnMetadata, so that
        // list must already be filled, for example by getMetadataForParameters; otherwise List.get
        // throws.
        for (Map.Entry<Integer, TypeMetadata> entry : paramTypes.entrySet()) {
            dataType = entry.getValue();
            // Types reported as exact numeric are remapped to VARCHAR. The map entry is
            // overwritten through setValue, so the caller's map sees the new type as well.
            if (dataType.isExactNumericType()) {
                Integer key = entry.getKey();
                TypeMetadata nativeType = TypeMetadata.createTypeMetadata(Types.VARCHAR);
                // The interval precision is set to the configured string column length.
                nativeType.setIntervalPrecision(m_settings.m_stringColumnLength);
                entry.setValue(nativeType);

                // The key is zero-based but parameter positions are one-based, so key 0 becomes
                // parameter 1. The existing parameter name is kept and the parameter is marked
                // nullable.
                ParameterMetadata parameterValueMetadata =
                        new ParameterMetadata(key + 1, ParameterType.INPUT,
                                nativeType, m_parameterColumnMetadata.get(key).getName(), true,
                                Nullable.NULLABLE);
                m_parameterColumnMetadata.set(key, parameterValueMetadata);
            }
        }
    }

    /**
     * returns whether a given query will return a row count.
     * @param query
     * @return false if the query is a select, list or consistency statement.
     */
    private static boolean isRowCountResult(String query) {
        // Example: "  SELECT * FROM t" is trimmed and lower-cased to "select * from t" and yields
        // false; "INSERT INTO t ..." yields true.
        boolean isRowCount = true;
        String normalizedQuery = query.trim();
        normalizedQuery = normalizedQuery.toLowerCase();
        if (normalizedQuery.startsWith(SELECT_CASE) || normalizedQuery.startsWith(LIST_CASE)
                || normalizedQuery.startsWith(CONSISTENCY_CASE)) {
            // This indicates the result set, for example select statement
            isRowCount = false;
        }
        return isRowCount;
    }

    /**
     * gets or sets the consistency of the query.
     *
     * @param statement
     * @return the current consistency level, or a success message after setting it
     * @throws ErrorException
     */
    private String executeConsistencyQuery(Statement statement) throws ErrorException {
        String consistencyLevel = null;
        try {
            if (isGetConsistency()) {
                // With direct execution the statement is freshly built, so its level may be unset;
                // the parent statement's level is then reported instead.
                ConsistencyLevel consistency = statement.getConsistencyLevel();
                if (consistency == null) {
                    consistency = m_parentStatement.getStmtConsistencyLevel();
                    consistencyLevel = consistency.toString();
                } else {
                    consistencyLevel = consistency.toString();
                }
            } else {
                // The second space-separated token is upper-cased with Locale.ENGLISH, so the
                // result does not depend on the default locale's case rules. For example,
                // "consistency quorum" gives QUORUM; a name that is not a ConsistencyLevel
                // constant makes valueOf throw.
                ConsistencyLevel consistency =
                        ConsistencyLevel.valueOf(m_query.split(" ")[1].toString().toUpperCase(
                                Locale.ENGLISH));
                statement.setConsistencyLevel(consistency);
                // Stored on the parent statement, so every later query executed through it uses
                // this level.
                m_parentStatement.setStmtConsistencyLevel(consistency);
                consistencyLevel = "Success. Consistency is set to " + statement.getConsistencyLevel();
            }
        } catch (Exception e) {
            ErrorException exception = CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.INVALID_QUERY_ERR.name(),
                    new String[] {"Failure. Invalid Conistency value: " + m_query.split(" ")[1],
                            m_query});
            exception.initCause(e);
            throw exception;
        }
        return consistencyLevel;
    }

    private String executeConsistencyForNonDirectExecution(
            Iterator<ExecutionContext> iterExecutionContext) throws ErrorException {
        String consistencyResult = null;
        // Each context is run in turn, and each call overwrites consistencyResult. With several
        // contexts, the last value set is the one left on the parent statement and reported.
        while (iterExecutionContext.hasNext()) {
            ExecutionContext context = iterExecutionContext.next();
            List<ParameterInputValue> parameterValues = context.getInputs();
            if (!parameterValues.isEmpty()) {
                for (ParameterInputValue parameterInputValue : parameterValues) {
                    try {
                        Statement statement = new SimpleStatement(m_query);
                        statement.setConsistencyLevel(m_parentStatement.getStmtConsistencyLevel());
                        // The bound value replaces "?" in the text. For example, "CONSISTENCY ?"
                        // bound to "one" becomes "CONSISTENCY one", which sets the level ONE.
                        String consistency = parameterInputValue.getData().getVarChar();
                        // m_query holds the substituted text only while the level is set, so
                        // later executions of this executor bind their own level. The statement
                        // built above still holds the original text, but only its consistency
                        // level is used.
                        String query = m_query;
                        m_query = m_query.replace("?", consistency);
                        try {
                            consistencyResult = executeConsistencyQuery(statement);
                        } finally {
                            m_query = query;
                        }
                    } catch (ParamAlreadyPushedException | DefaultParamException
                            | IncorrectTypeException e) {
                        ErrorException exception =
                                CDBJDBCDriver.s_DriverMessages.createGeneralException(
                                        CDBJDBCMessageKey.QUERY_EXE_GENERAL_ERR.name(),
                                        new String[] {e.getMessage(), m_query});
                        exception.initCause(e.getCause());
                        throw exception;
                    }
                }
            } else {
                // A context without inputs runs the command as written, for example a bare
                // "CONSISTENCY" that reads the current level.
                Statement statement = new SimpleStatement(m_query);
                statement.setConsistencyLevel(m_parentStatement.getStmtConsistencyLevel());
                consistencyResult = executeConsistencyQuery(statement);
            }
        }
        return consistencyResult;
    }

    private boolean isGetConsistency() {
        // The trimmed text must be exactly the keyword: "consistency" matches, "CONSISTENCY ONE"
        // does not.
        return GET_CONSISTENCY_PATTERN.matcher(m_query.trim()).matches();
    }

    private boolean isSetConsistency() {
        // The trimmed text must match the whole pattern, so "CONSISTENCY  ONE" with two spaces
        // matches neither form and is not treated as a consistency command.
        return SET_CONSISTENCY_PATTERN.matcher(m_query.trim()).matches();
    }

    private boolean isConsistencyQuery() {
        // Evaluated against the current m_query, which executeConsistencyForNonDirectExecution
        // temporarily replaces while it sets a bound level.
        return isGetConsistency() || isSetConsistency();
    }

}
