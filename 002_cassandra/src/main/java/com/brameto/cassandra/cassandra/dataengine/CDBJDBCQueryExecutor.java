/*
 * Runs one CQL query for the DSI data engine. It either sends the query text straight to the
 * session or prepares it once and binds each parameter set in turn. The constructor fixes the
 * mode, the prepared statement and whether the query yields rows or a count. execute then starts
 * one asynchronous query per parameter set and wraps each future in a row-count or native
 * result-set object kept in m_executionResults. getResults hands those back, or a placeholder
 * before the first execute, and cancelExecute cancels the same futures. Parameter metadata is
 * built lazily from the prepared statement's bind variables and may be retyped by
 * pushMappedParamTypes.
 */
package com.brameto.cassandra.cassandra.dataengine;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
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
import com.brameto.cassandra.dsi.exceptions.ExecutingException;
import com.brameto.cassandra.dsi.exceptions.OperationCanceledException;
import com.brameto.cassandra.dsi.exceptions.ParsingException;
import com.brameto.cassandra.shaded.datastax.driver.core.BoundStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnDefinitions;
import com.brameto.cassandra.shaded.datastax.driver.core.PreparedStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Session;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.IWarningListener;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CDBJDBCQueryExecutor implements IQueryExecutor
{
    private String m_query;

    private CDBJDBCConnectionSettings m_settings;

    private ILogger m_logger;

    /**
     * Until the first execute this instance is never returned by getResults; cancelExecute and
     * getResults both read whatever execute last stored here.
     */
    private ExecutionResults m_executionResults = new ExecutionResults();

    private boolean m_isDirectExecution;

    private Session m_session;

    /**
     * True unless the query text begins with SELECT or LIST; execute and getResults both use it to
     * choose between row-count and result-set wrappers.
     */
    private boolean m_isRowCount;

    private PreparedStatement m_preparedStatement;

    /**
     * Filled once by getMetadataForParameters and indexed from zero by parameter position;
     * pushMappedParamTypes replaces entries in place, and callers receive this same list instance.
     */
    private List<ParameterMetadata> m_parameterColumnMetadata = new ArrayList<ParameterMetadata>();

    /**
     * Bind variables of the prepared statement; stays null in direct-execution mode because
     * nothing is prepared.
     */
    private List<ColumnDefinitions.Definition> m_parameterDefinitions;

    /**
     * Set true only at the end of execute; until then getResults returns a placeholder instead of
     * m_executionResults.
     */
    private boolean m_hasBeenExecuted = false;

    private int m_fetchSize;

    private static final String SELECT_CASE = "select";

    private static final String LIST_CASE = "list";

    public CDBJDBCQueryExecutor(
        String query,
        CDBJDBCConnectionSettings settings,
        Session session,
        final boolean isDirectExecution,
        int fetchSize,
        final ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(
            log,
            query,
            settings,
            session,
            isDirectExecution,
            fetchSize);

        this.m_logger = log;
        this.m_query = query;
        this.m_settings = settings;
        this.m_isDirectExecution = isDirectExecution;
        this.m_session = session;
        this.m_isRowCount = isRowCountResult(m_query);
        m_fetchSize = fetchSize;

        // In prepared mode the statement is prepared here, once per executor, so preparation
        // errors surface from the constructor rather than from execute.
        if (!m_isDirectExecution)
        {
            m_preparedStatement = CDBJDBCUtils.prepareQuery(m_session, m_query);
            ColumnDefinitions definitions = m_preparedStatement.getVariables();

            // If the statement reports no variables, m_parameterDefinitions stays null.
            if (null != definitions)
            {
                m_parameterDefinitions = definitions.asList();
            }
        }
    }

    @Override
    public void cancelExecute() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Walks the results of the latest execute and cancels each underlying future, allowing
        // interruption; anything that is not RESULT_SET is cast to CDBJDBCRowCount, matching the
        // two kinds execute adds.
        Iterator iterator = m_executionResults.getResultItr();
        ExecutionResult executionResult = null;
        while (iterator.hasNext())
        {
            executionResult = (ExecutionResult) iterator.next();
            if (ExecutionResultType.RESULT_SET == executionResult.getType())
            {
                CDBJDBCNativeResultSet currentResultSet =
                    (CDBJDBCNativeResultSet) executionResult.getResult();
                currentResultSet.getResultSetFuture().cancel(true);
            }
            else
            {
                CDBJDBCRowCount currentRowCount =
                    (CDBJDBCRowCount) executionResult.getResult();
                currentRowCount.getResultSetFuture().cancel(true);
            }
        }
    }

    @Override
    public void clearCancel()
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void clearPushedParamData() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void execute(ExecutionContexts executionContexts, IWarningListener warningListener)
        throws BadDefaultParamException,
        ParsingException,
        ExecutingException,
        OperationCanceledException,
        ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, executionContexts, warningListener);

        ResultSetFuture resultSetFuture = null;
        List<ResultSetFuture> resultSetFutures = new ArrayList<ResultSetFuture>();
        // Each execution hands back its own results only.
        m_executionResults = new ExecutionResults();
        // Direct execution ignores the execution contexts and sends the query text once.
        if (m_isDirectExecution)
        {
            resultSetFuture = CDBJDBCUtils.executeQuery(m_session, m_query, m_fetchSize);
        }
        else
        {
            BoundStatement boundStatement = null;

            // Each context is one parameter set; every bound statement is sent here, and no result
            // is awaited inside this loop.
            for (Iterator<ExecutionContext> iterator = executionContexts.contextIterator(); iterator
            .hasNext();)
            {
                ExecutionContext currentContext = iterator.next();
                boundStatement =
                    CDBJDBCUtils.bindParameter(
                        m_preparedStatement,
                        currentContext.getInputs(),
                        m_logger);

                resultSetFuture =
                    CDBJDBCUtils.executePreparedStatement(m_session, boundStatement, m_fetchSize);
                resultSetFutures.add(resultSetFuture);
            }
        }
        // Direct execution never adds to the list, so its single future is added here to share the
        // wrapping loop below.
        if (resultSetFutures.isEmpty())
        {
            resultSetFutures.add(resultSetFuture);
        }

        // Each parameter set keeps its own rows or count.
        for (ResultSetFuture future : resultSetFutures)
        {
            // The wrappers only receive the future; CDBJDBCNativeResultSet waits on it only when
            // rows or columns are first requested.
            if (m_isRowCount)
            {
                CDBJDBCRowCount CDBJDBCRowCount =
                    new CDBJDBCRowCount(m_logger, future, m_query);
                m_executionResults.addRowCountResult(CDBJDBCRowCount);
            }
            else
            {
                CDBJDBCNativeResultSet CDBJDBCNativeResultSet =
                    new CDBJDBCNativeResultSet(m_logger, future, m_query, m_settings);
                m_executionResults.addResultSet(CDBJDBCNativeResultSet);
            }
        }

        m_hasBeenExecuted = true;
    }

    @Override
    public void finalizePushedParamData() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        ParameterMetadata parameterMetadata = null;
        int ordinal = 1;

        // Built only on the first call; later calls return the cached list, including any changes
        // pushMappedParamTypes made. Ordinals start at 1 and entry n sits at index n-1, so the
        // third bind variable gets ordinal 3 at index 2.
        if (m_parameterColumnMetadata.isEmpty())
        {
            for (ColumnDefinitions.Definition definition : m_parameterDefinitions)
            {
                parameterMetadata =
                    CDBJDBCDataTypeUtilities.createParameterColumn(
                        ordinal,
                        definition,
                        m_settings);
                m_parameterColumnMetadata.add(ordinal - 1, parameterMetadata);
                ordinal++;
            }
        }

        // The cast holds because the field is always initialised as an ArrayList.
        return (ArrayList<ParameterMetadata>) m_parameterColumnMetadata;
    }

    @Override
    public int getNumParams() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return 0;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Before any execute, returns a placeholder shaped like the expected result: an empty
        // result set for SELECT/LIST queries, otherwise a row count of -1.
        if (false == m_hasBeenExecuted)
        {
            ExecutionResults emptyResults = new ExecutionResults();
            if (false == m_isRowCount)
            {
                emptyResults.addResultSet(new DSIEmptyResultSet());
            }
            else
            {
                emptyResults.addRowCountResult(new DSISimpleRowCountResult(-1L));
            }
            return emptyResults;
        }
        else
        {
            return m_executionResults;
        }
    }

    @Override
    public void pushParamData(int ordinal, ParameterInputValue paramValue)
        throws BadDefaultParamException,
        ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, ordinal, paramValue);
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> parameterTypes)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Must run after getMetadataForParameters has filled m_parameterColumnMetadata, because
        // the map keys are used directly as zero-based list indices; a key with no list entry
        // makes get throw.
        TypeMetadata typeMetadata = null;
        for (Iterator<Map.Entry<Integer, TypeMetadata>> iterator =
            parameterTypes.entrySet()
            .iterator(); iterator.hasNext();)
        {
            Map.Entry<Integer, TypeMetadata> entry = iterator.next();
            // Exact numeric parameter types are rewritten as VARCHAR sized by the string column
            // length setting. The change is made both in the caller's map through setValue and in
            // the cached parameter metadata, keeping the parameter's name. For example, key 0
            // replaces list entry 0 with an input parameter of ordinal 1.
            if (entry.getValue().isExactNumericType())
            {
                Integer parameterNum = entry.getKey();
                typeMetadata = TypeMetadata.createTypeMetadata(java.sql.Types.VARCHAR);
                typeMetadata.setIntervalPrecision(m_settings.m_stringColumnLength);
                entry.setValue(typeMetadata);
                ParameterMetadata parameterMetadata =
                    new ParameterMetadata(
                        parameterNum + 1,
                        ParameterType.INPUT,
                        typeMetadata,
                        m_settings.m_stringColumnLength,
                        m_parameterColumnMetadata.get(parameterNum).getName(),
                        true,
                        Nullable.NULLABLE);
                m_parameterColumnMetadata.set(parameterNum, parameterMetadata);
            }
        }
    }

    /**
     * Check if a query is a row count query.
     *
     * @param query the query text.
     * @return false if the query starts with SELECT or LIST, true otherwise.
     */
    private static boolean isRowCountResult(String query)
    {
        boolean isRowCountResult = true;
        // Trimming and lowercasing make the check ignore leading whitespace and case, so "  Select
        // * from t" is not a row count while "INSERT ..." is; only the leading letters are
        // compared, not a whole keyword.
        query = query.trim().toLowerCase();

        if (query.startsWith(SELECT_CASE) || query.startsWith(LIST_CASE))
        {
            isRowCountResult = false;
        }

        return isRowCountResult;
    }
}
