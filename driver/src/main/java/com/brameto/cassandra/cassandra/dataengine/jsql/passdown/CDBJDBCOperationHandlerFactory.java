package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCResultsBase;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtOperationHandlerFactory;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IAggregationHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IBooleanExprHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IDistinctHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IProjectionHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ISortHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ITopHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IUnionHandler;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;

/**
 * Factory class which are responsible for handling various passdowns according to table operations.
 */

public class CDBJDBCOperationHandlerFactory implements DSIExtOperationHandlerFactory {

  private CDBJDBCConnectionSettings m_settings;
  private ILogger m_logger;
  /**
   * Stays 0 until setParameterSetCount is called. The value is read when each filter handler is
   * created.
   */
  private int m_parameterSetCount;
  private CDBJDBCStatement m_parentStatement;

  /**
   * CDBJDBCOperationHandlerFactory Constructor.
   *
   * @param logger
   *          - the diagnostic logger.
   *
   * @param txSettings
   *          - the connection properties.
   *
   * @param parentStatement
   *          - the parent statement.
   */
  public CDBJDBCOperationHandlerFactory(ILogger logger,
                                        CDBJDBCConnectionSettings txSettings,
                                        CDBJDBCStatement parentStatement) {
    m_logger = logger;
    m_settings = txSettings;
    m_parentStatement = parentStatement;
  }

  /**
   * Sets the count of the parameter set.
   */
  @Override
  public void setParameterSetCount(int paramSetCount) {
    LogUtilities.logFunctionEntrance(m_logger, paramSetCount);
    m_parameterSetCount = paramSetCount;
  }

  /**
   * Creates Filter Handler for the given input.
   *
   * @return Returns the filter handler with the given input.
   */
  @Override
  public IBooleanExprHandler createFilterHandler(DSIExtJResultSet input) {
    LogUtilities.logFunctionEntrance(m_logger, input);

    // Aggregate has already been passed down .
    if (((CDBJDBCResultsBase)input).isAggregationPassdown()) {
      return null;
    }

    // Receives the parameter set count current at this moment, so setParameterSetCount must run
    // before this call to take effect.
    return new CDBFilterHandler((CDBJDBCReadTable) input,
            m_parameterSetCount,
            m_logger, m_settings);

  }

  /**
   * Creates join handler for supporting join operations.
   *
   * @return Always null, join passdown is not supported.
   */
  @Override
  public IBooleanExprHandler createJoinHandler(DSIExtJResultSet leftTable,
                                               DSIExtJResultSet rightTable,
                                               AEJoin.AEJoinType joinType) {
      LogUtilities.logFunctionEntrance(m_logger, leftTable, rightTable);
      return null;
  }

  /**
   * Creates aggregation handler for supporting COUNT(*).
   *
   * @return AggregationHandler if passdown is possible successfully,otherwise null.
   */
  @Override
  public IAggregationHandler createAggregationHandler(DSIExtJResultSet input) {
      // The cast requires the input to be a CDBJDBCReadTable. Virtual tables never get aggregation
      // passdown.
      CDBJDBCReadTable inputTable = ((CDBJDBCReadTable) input);
      if (inputTable.isVirtualTable()) {
          return null;
      }

      // A handler is returned before the aggregate function is known. Whether the count is
      // actually passed down is decided later in setAggregateFn.
      return new CDBAggregationHandler(
          (CDBJDBCReadTable)input, m_logger, m_settings, m_parentStatement);
  }

  /**
   * Creates projection handler for supporting column name projections.
   *
   * @return ProjectionHandler if passdown is possible successfully,otherwise null.
   */
  @Override
  public IProjectionHandler createProjectionHandler(DSIExtJResultSet input) {
    // Aggregate has already been passed down .
    if (((CDBJDBCResultsBase)input).isAggregationPassdown()) {
        // The same rule as for filters applies: after aggregation passdown, projection is not
        // passed down.
        return null;
    }

    return new CDBProjectionHandler((CDBJDBCReadTable) input, m_logger);
  }

  /**
   * Creates DistinctHandler supporting distinct keyword.
   *
   * @return Always null, DISTINCT passdown is not supported.
   */
  @Override
  public IDistinctHandler createDistinctHandler(DSIExtJResultSet input) {
    return null;
  }

  /**
   * Creates sort handler for supporting ORDER BY.
   *
   * @return Always null, ORDER BY passdown is not supported.
   */
  @Override
  public ISortHandler createSortHandler(DSIExtJResultSet input) {
    return null;
  }

  /**
   * Creates top handler for supporting TOP operation.
   *
   * @return TopHandler if passdown is possible successfully,otherwise null.
   */
  @Override
  public ITopHandler createTopHandler(DSIExtJResultSet input) {
    // Aggregate has already been passed down .
    if (((CDBJDBCResultsBase)input).isAggregationPassdown()) {
        // TOP is not passed down on top of an aggregation passdown either.
        return null;
    }

    return new CDBTopHandler((CDBJDBCReadTable) input, m_logger);
  }

  /**
   * Creates union handler for supporting UNION operations.
   *
   * @return Always null, UNION passdown is not supported.
   */
  @Override
  public IUnionHandler createUnionHandler() {
      return null;
  }
}
