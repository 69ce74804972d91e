package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ITopHandler;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;

/**
 * Hands a row limit (TOP n) to the table, which adds it to its query as LIMIT n. Virtual tables
 * are refused: one Cassandra row gives one virtual row per collection element, so a LIMIT on the
 * Cassandra rows would not limit the rows returned.
 */
public class CDBTopHandler implements ITopHandler {
  private CDBJDBCReadTable m_table;
  private ILogger m_logger;
  private boolean m_isPassDownPossible = false;

  public CDBTopHandler(CDBJDBCReadTable table, ILogger logger) {
    LogUtilities.logFunctionEntrance(logger, table);
    m_table = table;
    m_logger = logger;
  }

  @Override
  public boolean passdown(long limit) {
    LogUtilities.logFunctionEntrance(m_logger, limit);
    if (m_table.isVirtualTable()) {
      return false;
    }
    m_table.addLimit(limit);
    m_isPassDownPossible = true;
    return true;
  }

  @Override
  public DSIExtJResultSet takeResult() {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_isPassDownPossible ? m_table : null;
  }
}
