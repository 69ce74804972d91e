/*
 * Decides which comparisons of a WHERE clause can be sent to Cassandra as a CQL filter and adds
 * that filter to the table. The first passdown call visits the whole expression, checks
 * partition-key and index coverage, joins partition-key, clustering-key and index conditions with
 * AND, and stores the comparison nodes that went into the filter. Every passdown call then runs
 * the generic passdown visitor, which asks passdownComparison about each comparison and accepts
 * only stored nodes. takeResult returns the table itself when pass-down was found possible,
 * otherwise null.
 */
package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtAbstractBooleanExprHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtBooleanExprPassdownVisitor;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CDBFilterHandler
  extends DSIExtAbstractBooleanExprHandler
{
  /**
   * Connection settings.
   */
  private CDBJDBCConnectionSettings m_settings;
  /**
   * Does all the boolean clauses can be passedDown.
   */
  private boolean m_fullPassDownPossible = true;
  /**
   * True if the handler started passing elements. To prevent passing down parameterSets twice.
   */
  boolean m_hasStartedPassingDown = false;
  /**
   * The Log Utility
   */
  private ILogger m_logger;
  /**
   * The comparison nodes that can be passed down.
   */
  private Set<AEComparison> m_nodesCanBePasseddown = new HashSet<AEComparison>();
  /**
   * Number of parameterSet tobe used in PassDown algorithm.
   */
  private int m_parameterSetCount;
  /**
   * Special flag to decide if it is possible to tell before iterating through all boolean
   * expressions.
   */
  private boolean m_isPassDownPossible = false;
  /**
   * The table that is the handler is used on.
   */
  private CDBJDBCReadTable m_table;

  /**
   * Constructs the handler.
   * 
   * @param table
   *          the table that is the handler is used on.
   * @param parameterSetCount
   *          the number of parameterSet.
   * @param logger
   *          the logger
   * @param connSettings
   *          the connection settings
   */
  public CDBFilterHandler(CDBJDBCReadTable table, int parameterSetCount, ILogger logger,
    CDBJDBCConnectionSettings connSettings){
    LogUtilities.logFunctionEntrance(logger, table);
    m_table = table;
    m_logger = logger;
    m_parameterSetCount = parameterSetCount;
    m_settings = connSettings;
  }

  @Override
  public boolean canHandleMoreClauses() {
    LogUtilities.logFunctionEntrance(m_logger);
    // Returns true only when pass-down is possible but the visitor found some filter parts not
    // eligible.
    return m_isPassDownPossible && !m_fullPassDownPossible;
  }

  @Override
  public boolean passdown(AEBooleanExpr expr) {
    LogUtilities.logFunctionEntrance(m_logger, expr);
    // The analysis runs once; later calls reuse m_nodesCanBePasseddown and the filter already
    // added to the table.
    if (false == m_hasStartedPassingDown) {
      CDBJDBCVisitResult visitResult;
      try {
        visitResult =
          expr.acceptVisitor(new CDBJDBCExtBooleanExprPassdownVisitor(m_parameterSetCount,
            m_settings.m_enableCaseSensitive));
        int partitionKeyCount = visitResult.getFilteredPartitionKeys().size();
        int tablePartitionKeys = m_table.getMetadata().getPartitionKeys().size();
        int indexedColumnsCount = visitResult.getIndexesFilters().size();
        // Rejects when only some partition keys are filtered (e.g. 1 of 2) or when neither
        // partition keys nor indexed columns are filtered; 2 of 2 keys, or 0 keys with at least
        // one index, goes on.
        if ((0 != partitionKeyCount && partitionKeyCount != tablePartitionKeys)
          || (partitionKeyCount == 0 && indexedColumnsCount == 0)) {
          // takeResult will then return null; m_hasStartedPassingDown is still set below, so this
          // rejection is not re-evaluated.
          m_isPassDownPossible = false;
        }
        else {
          // Partition-key conditions are joined with " AND ", e.g. ["a = 1", "b = 2"] becomes "a =
          // 1 AND b = 2".
          StringBuilder filter = new StringBuilder();
          List<String> partitionKeysFilters = visitResult.getPartitionKeysFilters();
          int i = 0;
          if (0 < partitionKeysFilters.size()) {
            filter.append(partitionKeysFilters.get(i++));
            for (; i < partitionKeysFilters.size(); i++) {
              filter.append(" AND ");
              filter.append(partitionKeysFilters.get(i));
            }
          }
          StringBuilder clusteringKeysFilter = new StringBuilder();
          List<String> clusteringKeysFilters = visitResult.getClusteringKeysFilters();
          i = 0;
          if (0 < clusteringKeysFilters.size()) {
            clusteringKeysFilter.append(clusteringKeysFilters.get(i++));
            for (; i < clusteringKeysFilters.size(); i++) {
              clusteringKeysFilter.append(" AND ");
              clusteringKeysFilter.append(clusteringKeysFilters.get(i));
            }
          }

          Set<String> clusteringKeys = visitResult.getFilteredClusteringKeys();
          List<? extends IColumn> tableClusteringKeys =
            m_table.getMetadata().getClusteringKeys();
          boolean useClusteringKeyFilter = true;
          // The first clusteringKeys.size() table clustering keys, in table order, must all be
          // filtered; table keys (c1, c2, c3) with {c1, c2} keeps the clustering filter, while
          // {c2} drops it because c1 is missing.
          if (0 < clusteringKeys.size()) {
            for (int j = 0; useClusteringKeyFilter && j < clusteringKeys.size(); j++) {
              if (!clusteringKeys.contains(tableClusteringKeys.get(j).getName())) {
                useClusteringKeyFilter = false;
              }
            }
          }
          // Any count mismatch, e.g. 2 filtered of 3 clustering keys or none filtered of a table
          // that has some, calls setAllowFilteringNeeded.
          if (clusteringKeys.size() != tableClusteringKeys.size()) {
            m_table.setAllowFilteringNeeded();
          }
          if (useClusteringKeyFilter) {
            // Clustering comparisons are recorded only when their filter is used, so otherwise
            // passdownComparison refuses them.
            m_nodesCanBePasseddown.addAll(visitResult.getClusteringKeysNode());
            // The separator is added only when both sides are non-empty, so the filter never
            // starts or ends with " AND ".
            if (0 < filter.length() && 0 < clusteringKeysFilter.length()) {
              filter.append(" AND ");
            }
            filter.append(clusteringKeysFilter);
          }
          List<String> indexes = visitResult.getIndexesFilters();
          if (0 < indexes.size()) {
            if (0 < filter.length()) {
              filter.append(" AND ");
            }
            filter.append(indexes.get(0));
            for (int j = 1; j < indexes.size(); j++) {
              filter.append(" AND ");
              filter.append(indexes.get(j));
            }
          }
          // Both flags come from the visitor, which judged every part of the expression.
          m_fullPassDownPossible = visitResult.areAllFilterPartsEligibleForPassdown();
          m_isPassDownPossible = visitResult.isPassDownPossible();
          m_nodesCanBePasseddown.addAll(visitResult.getPartitionKeysNode());
          m_nodesCanBePasseddown.addAll(visitResult.getIndexesNode());
          // Reaching this branch means partition-key or index conditions exist, so a non-empty
          // filter is added.
          m_table.addFilters(filter.toString());
        }
      }
      catch (ErrorException e) {
        // Returning before m_hasStartedPassingDown is set means the next call repeats the
        // analysis.
        return false;
      }
      m_hasStartedPassingDown = true;
    }
    assert (expr != null);
    // Runs on every call, including the first, with passdownComparison deciding each comparison
    // node.
    return new DSIExtBooleanExprPassdownVisitor(this).passDown(expr);
  }

  @Override
  public DSIExtJResultSet takeResult() {
    LogUtilities.logFunctionEntrance(m_logger);
    DSIExtJResultSet result = null;
    if (m_isPassDownPossible) {
      // The table is the result; it carries the filter added during passdown.
      return m_table;
    }
    return result;
  }

  @Override
  protected boolean passdownComparison(AEComparison comparisonNode) {
    LogUtilities.logFunctionEntrance(m_logger, comparisonNode);
    // Membership uses the nodes' equals and hashCode through the HashSet.
    if (m_nodesCanBePasseddown.contains(comparisonNode)) {
      return true;
    }
    return false;
  }

}
