package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtAbstractProjectionHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for handling projection operation.
 * It maintains a list of aliases and correlation names to be applied to the table's result set.
 *
 * Example: SELECT testID AS col FROM test;
 *          In the above query, col is the alias.
 *
 */
public class CDBProjectionHandler extends DSIExtAbstractProjectionHandler {
  private CDBJDBCReadTable m_table;
  private boolean m_isPassDownPossible = false;
  /**
   * Parallel lists that are always appended together, so entry i of m_columns matches entry i of
   * m_projectionMappings.
   */
  private List<IColumn> m_columns = new ArrayList<IColumn>();
  private List<Integer> m_projectionMappings = new ArrayList<Integer>();
  /**
   * Both maps stay null until the first alias or renamed column appears, so setProjectionVariables
   * may receive null for either.
   */
  private Map<String, String> m_aliasNamesMap;
  private Map<String, String> m_correlationNamesMap;
  private ILogger m_logger;

  /**
   * CDBProjectionHandler Constructor.
   *
   * @param table
   *          - The table on which this handler is used.
   *
   * @param logger
   *          - The diagnostic logger.
   */
  public CDBProjectionHandler(CDBJDBCReadTable table, ILogger logger) {
    LogUtilities.logFunctionEntrance(logger, table);
    m_table = table;
    m_logger = logger;
  }

  /**
   * Function is called if column reference is present/detected in the SQL query.
   */
  @Override
  protected void passdownColumnRef(AEColumnReference columnRef,
                                   String alias) throws ErrorException  {
    String aliasName = columnRef.getColumn().getName();
    String actualColumnName = columnRef.getNamedRelationalExpr().getBaseColumn(columnRef.getColumnNum()).getName();
    // Records only names that differ from the base column name, keyed by the name seen in the
    // query.
    if (!aliasName.equals(actualColumnName)) {
      if (null == m_correlationNamesMap) {
        m_correlationNamesMap = new HashMap<String, String> ();
      }
      m_correlationNamesMap.put(aliasName, actualColumnName);
    }

    if (null != alias) {
      if (null ==  m_aliasNamesMap) {
        m_aliasNamesMap = new HashMap<String, String> ();
      }
      // Keyed by columnRef.getName(), not by the column name used for the correlation map above.
      m_aliasNamesMap.put(columnRef.getName(),  alias);
    }

    m_columns.add(columnRef.getColumn());
    m_projectionMappings.add(Integer.valueOf(columnRef.getColumnNum()));
    m_isPassDownPossible = true;
  }

  /**
   * Return the passdownable object.
   */
  @Override
  protected DSIExtJResultSet takeResult() {
    LogUtilities.logFunctionEntrance(m_logger);
    CDBJDBCReadTable result = null;
    if (m_isPassDownPossible) {

      // The flag is reset so a second call returns null. The lists are not cleared, so columns
      // passed down later add to these.
      m_isPassDownPossible = false;
      m_table.setProjectionVariables(m_aliasNamesMap, m_correlationNamesMap, m_columns, m_projectionMappings);
      result = m_table;
    }

    return result;
  }
}
