package com.brameto.cassandra.cassandra.dataengine.utils;

import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.BoundStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.PreparedStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Session;
import com.brameto.cassandra.shaded.datastax.driver.core.SimpleStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.Statement;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.List;

/**
 * The utils class.
 */
public class CDBJDBCUtils {

    /**
     * Bind parameter values to a given prepared statement.
     *
     * @param stmt prepared statement
     * @param params list of parameters
     * @param logger Struct for logging
     * @return The bound statement with values
     * @throws ErrorException    general exception
     */
    public static BoundStatement bindParameter(PreparedStatement stmt,
                                               List<ParameterInputValue> params,
                                               ILogger logger) throws ErrorException {
        // This starts with no values set. Each loop pass fills one position. An empty parameter
        // list returns the statement with nothing bound.
        BoundStatement boundStatement = stmt.bind();
        // Iterate through the list of ParameterInputValue in order
        // to bind valued in cassandra column sequence
        int curParameterIndex = -1;
        short curParameterType = -99;
        DataType curDataType = null;

        for (ParameterInputValue param : params) {
            ParameterMetadata parameterMetadata = param.getMetadata();
            // Parameter numbers start at 1 and bound variables start at 0, so parameter 1 binds to
            // variable 0. Because the position comes from the metadata, the order of the list does
            // not decide which column gets a value.
            curParameterIndex = parameterMetadata.getParameterNumber() - 1;
            curParameterType = parameterMetadata.getTypeMetadata().getType();
            // The Cassandra type comes from the prepared statement's own variable definitions, not
            // from the caller. A parameter number beyond the statement's variables fails here.
            curDataType = stmt.getVariables().getType(curParameterIndex);

            // parsing input values
            DataWrapper parameterValue = null;
            try {
                parameterValue = param.getData();
            } catch (Exception ex) {
                // The message reports the zero-based position, one less than the parameter number.
                ErrorException e = CDBJDBCDriver
                        .s_DriverMessages
                        .createGeneralException(
                                CDBJDBCMessageKey.PARAMETER_BINDING_BUILD_ERR
                                        .name(),
                                new String[]{Integer
                                        .toString(curParameterIndex)});
                e.initCause(ex.getCause());
                throw e;
            }
            //curDataType is the type of data cassandra column need
            // bind value, from DSI value to cassandra value
            CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(boundStatement, curParameterIndex, parameterValue,
                    curParameterType, curDataType, logger);
        }
        return boundStatement;
    }


    /**
     * Execute a bound statement with bound values.
     *
     * @param session Cassandra session
     * @param boundStatement bound statement
     * @param fetchSize fetch size
     * @return The in-complete result set future
     * @throws ErrorException execution exception
     */
    public static ResultSetFuture executePreparedStatement(
            Session session,
            BoundStatement boundStatement,
            int fetchSize) throws ErrorException {
        ResultSetFuture resultSet;
        try {
            // Execute the query
            boundStatement.setFetchSize(fetchSize);
            // executeAsync returns before the query completes. This catch only sees errors raised
            // while submitting. Errors from the server surface when the caller reads the future.
            resultSet = session.executeAsync(boundStatement);
        } catch (Exception ex) {
            ErrorException e = CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.INVALID_QUERY_ERR.name(),
                    new String[] {boundStatement.preparedStatement().getQueryString(), ex.getMessage()});
            e.initCause(ex.getCause());
            throw e;
        }
        return resultSet;
    }

    /**
     * Executes a query.
     *
     * @param session   Cassandra session
     * @param strSQL    SQL query to be executed
     * @param fetchSize fetch size
     * @param statement Statement object containing the query related info.
     * @return resultset
     * @throws ErrorException execution exception
     */
    public static ResultSetFuture executeQuery(Session session,
                                               String strSQL,
                                               int fetchSize,
                                               Statement statement) throws ErrorException {
        ResultSetFuture resultSet;

        try {
            // Execute the query
            statement.setFetchSize(fetchSize);
            resultSet = session.executeAsync(statement);
            // Blocking here makes execution errors appear inside this try, so they are reported
            // with the SQL text. The returned future has therefore already completed.
            resultSet.get();
        } catch (Exception ex) {
            ErrorException e = CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.INVALID_QUERY_ERR.name(),
                    new String[] {strSQL, ex.getMessage()});
            e.initCause(ex.getCause());
            throw e;
        }
        return resultSet;
    }

    public static ResultSetFuture executeQuery(Session session,
                                               String strSQL,
                                               int fetchSize) throws ErrorException {
        return executeQuery(session, strSQL, fetchSize, new SimpleStatement(strSQL));
    }

    /**
     * Prepares a query.
     *
     * @param session Cassandra session
     * @param strSQL  SQL query to be executed
     * @return prepared statement
     * @throws ErrorException execution exception
     */
    public static PreparedStatement prepareQuery(Session session, String strSQL) throws ErrorException {
        PreparedStatement prepStmt;

        try {
            // Prepare the query
            prepStmt = session.prepare(strSQL);
        } catch (Exception ex) {
            ErrorException e = CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.INVALID_QUERY_ERR.name(),
                    new String[] {strSQL, ex.getMessage()});
            e.initCause(ex.getCause());
            throw e;
        }
        return prepStmt;
    }

    /**
     * Use to get table name string for query.
     *
     * @param name the name to test
     * @param caseSensitive true if case sensitive
     * @return proper form of table name string for query
     */
    public static String cassNameGenerator(String name, boolean caseSensitive) {
        StringBuilder identifierQuery = new StringBuilder();
        if (!caseSensitive) {
            // Names are lower-cased before quoting, because a quoted identifier keeps its exact
            // case in CQL. For example, MyTable becomes "mytable" when case-insensitive and
            // "MyTable" when case-sensitive.
            name = name.toLowerCase();
        }
        identifierQuery.append('"');
        identifierQuery.append(name);
        identifierQuery.append('"');
        return identifierQuery.toString();
    }

}
