package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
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
 * Accepts aggregation passdown only for a lone COUNT(*) or COUNT(1) with no grouping. Any other
 * aggregate returns false, so the engine does the aggregation itself.
 */
public class CDBAggregationHandler
  extends DSIExtAbstractAggregationHandler
{
  /**
   * Special flag to decide if it is possible to tell before iterating through all boolean
   * expressions.
   */
  private boolean m_isPassDownPossible = false;
  /**
   * The log Utility
   */
  private ILogger m_logger;
  /**
   * The DSE connection settings
   */
  private CDBJDBCConnectionSettings m_settings;
  /**
   * The table that the handler is used on
   */
  private CDBJDBCReadTable m_table;

  /**
   * Constructs the aggregation handler for full passdowns.
   * 
   * @param table
   *          the table that the handler is used on.
   * @param log
   *          the logger.
   * @param connSettings
   *          the DSE connection settings
   */
  public CDBAggregationHandler(CDBJDBCReadTable table, ILogger log, CDBJDBCConnectionSettings connSettings){
    LogUtilities.logFunctionEntrance(log, table, connSettings);
    m_table = table;
    m_logger = log;
    m_settings = connSettings;
  }

  @Override
  protected DSIExtJResultSet takeResult() {
    LogUtilities.logFunctionEntrance(m_logger);
    DSIExtJResultSet result = null;
    // takeResult returns null unless a count was accepted. If building the result throws, the
    // error is logged and null is still returned.
    if (m_isPassDownPossible) {
      try {
        result = new CDBAggregationResult(m_table, m_logger, m_settings);
      }
      catch (ErrorException ex) {
        LogUtilities.logError(ex, m_logger);
      }
    }
    return result;
  }

  @Override
  protected boolean setAggregateFn(AEAggrFn.AggrFnId eFnId, boolean bIsDistinct, AEValueExpr... aeArgs) {
    LogUtilities.logFunctionEntrance(m_logger, eFnId, bIsDistinct, aeArgs);
    AEValueExpr arg = null;
    if (0 != aeArgs.length) {
      arg = aeArgs[0];
    }
    // An empty aeArgs leaves arg null, which is what COUNT_STAR must have here.
    if (AEAggrFn.AggrFnId.COUNT_STAR == eFnId && null == arg) {
      // count(*)
      m_isPassDownPossible = true;
      return true;
    }
    else if (arg instanceof AELiteral && AEAggrFn.AggrFnId.COUNT == eFnId
      && ((AELiteral)arg).getStringValue().equals("1")) {
      // count(1)
      m_isPassDownPossible = true;
      return true;
    }
    return false;
  }

  @Override
  protected boolean setGroupingExpr(AEValueExpr groupingExpr) {
    LogUtilities.logFunctionEntrance(m_logger);
    // Grouping is never passed down, so any GROUP BY keeps the aggregation in the engine.
    return false;
  }

}
