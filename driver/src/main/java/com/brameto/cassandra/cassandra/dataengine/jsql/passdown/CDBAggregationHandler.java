package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtAbstractAggregationHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

/**
 * CDBAggregationHandler : Passdown of aggregation function (COUNT(*) or COUNT(1)) to cassandra server.
 */
public class CDBAggregationHandler extends DSIExtAbstractAggregationHandler {
    /**
     * Set only by setAggregateFn for COUNT(*) or COUNT(1), and never cleared afterwards. While it
     * stays false, takeResult returns null.
     */
    private boolean m_isPassDownPossible = false;
    private ILogger m_logger;
    private CDBJDBCConnectionSettings m_settings;
    private CDBJDBCReadTable m_table;
    private CDBJDBCStatement m_parentStatement;

    /**
     * Constructor for CDBAggregationHandler
     *
     * @param table
     *           - input data to be handled
     * @param logger
     *           - the logger
     * @param txSettings
     *           - the connection properties
     * @param parentStatement
     *           - the parent statement.
     */
    public CDBAggregationHandler(CDBJDBCReadTable table, ILogger logger, CDBJDBCConnectionSettings txSettings,
            CDBJDBCStatement parentStatement) {
        LogUtilities.logFunctionEntrance(logger, table, txSettings);
        m_table = table;
        m_logger = logger;
        m_settings = txSettings;
        m_parentStatement = parentStatement;
    }

    /**
     * Gets the result of the aggregation operation.
     */
    @Override
    protected DSIExtJResultSet takeResult() {
        LogUtilities.logFunctionEntrance(m_logger);
        DSIExtJResultSet result = null;
        if (m_isPassDownPossible) {
            try {
                // Building the result runs the count query on the server. If that throws, the
                // error is logged and null is returned, as if passdown were not possible.
                result = new CDBAggregationResult(m_table, m_logger, m_settings, m_parentStatement);
            } catch (ErrorException e) {
                LogUtilities.logError(e, m_logger);
            }
        }
        return result;
    }

    /**
     * Add aggregation function to the handler. Currently this method supports only
     * COUNT(*) and COUNT(1) passdown.
     *
     * @param id
     *           - id of the aggregation function.
     * @param isDistinct
     *           - specifies whether values on which aggregate function is applied are
     *           distinct.
     * @param operands
     *           - operands to the aggregate function
     */
    @Override
    protected boolean setAggregateFn(AEAggrFn.AggrFnId id, boolean isDistinct,
                                     AEValueExpr... operands) {

        LogUtilities.logFunctionEntrance(m_logger, id, isDistinct, operands);
        AEValueExpr operand = null;

        // An empty operand list leaves operand null, which is the shape COUNT(*) is expected to
        // have.
        if (0 != operands.length) {
            operand = operands[0];
        }

        // COUNT(*) qualifies only when it has no operand.
        if (AEAggrFn.AggrFnId.COUNT_STAR == id && null == operand) {
            m_isPassDownPossible = true;
            return true;
        } else if (operand instanceof AELiteral && AEAggrFn.AggrFnId.COUNT == id) {
            // Only a literal whose string value is exactly "1" qualifies. COUNT(2) or COUNT(col)
            // returns false and leaves the flag as it was.
            if (((AELiteral) operand).getStringValue().equals("1")) {
                m_isPassDownPossible = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Group by is not supported, so this always returns false.
     */
    @Override
    protected boolean setGroupingExpr(AEValueExpr groupExpr) {
        LogUtilities.logFunctionEntrance(m_logger);
        // Declining every grouping expression keeps the passed-down query limited to a single
        // total count.
        return false;
    }
}
