/*
 * Builds and runs a Cassandra COUNT(*) query over one table and exposes the answer as a one-row
 * result set. The query is issued in the constructor, narrowed by the table's current filter when
 * there is one. Data reads and row movement go to the wrapped result set. The row count is always
 * reported as 1 without asking the server, and reset and cursor close do nothing.
 */
package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.dataengine.CDBJDBCNativeResultSet;
import com.brameto.cassandra.cassandra.dataengine.CDBJDBCResultSet;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCResultsBase;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSetFuture;
import com.brameto.cassandra.shaded.datastax.driver.core.Row;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;

public class CDBAggregationResult
  extends CDBJDBCResultsBase
{
  /**
   * The number of columns.
   */
  private int m_columnCount;
  /**
   * The columns of the resultSet.
   */
  private ArrayList<? extends IColumn> m_columnMetadata = null;
  /**
   * The Log Utility
   */
  private ILogger m_logger;
  /**
   * The resultSet with one row only.
   */
  private IResultSet m_resultSet;
  /**
   * The current row of the resultSet.
   */
  private Row m_currentRow;

  private CDBJDBCConnectionSettings m_settings;

  private CDBJDBCReadTable m_table;

  /**
   * Constructs the aggregation result for either fullPassdown or partialPassdown.
   * 
   * @param table
   *          The table that the passdown optimization is may be performed on.
   * @param logger
   *          the log utility
   * @param settings
   *          the DSE connection settings
   * @throws ErrorException
   *           if an error occurs
   */
  public CDBAggregationResult(CDBJDBCReadTable table, ILogger logger,
    CDBJDBCConnectionSettings settings) throws ErrorException {
    super(true);
    LogUtilities.logFunctionEntrance(logger, table, settings);
    m_table = table;
    m_logger = logger;
    m_settings = settings;
    // Schema and table names pass through cassNameGenerator with the case-sensitivity setting and
    // are joined as schema.table, e.g. "SELECT COUNT(*) FROM ks.t".
    String query = "SELECT COUNT(*) FROM ";
    String schema = m_table.getSchemaName();
    String selectedTable = m_table.getTableName();
    schema =
      CDBJDBCUtils
        .cassNameGenerator(schema, m_settings.m_enableCaseSensitive);
    selectedTable =
      CDBJDBCUtils.cassNameGenerator(selectedTable, m_settings.m_enableCaseSensitive);
    query += schema + "." + selectedTable;
    // The table filter is appended as-is, e.g. "SELECT COUNT(*) FROM ks.t WHERE a = 1 ALLOW
    // FILTERING"; with no filter the whole table is counted.
    if (null != m_table.getFilter()) {
      query += " WHERE " + m_table.getFilter();
      query += " ALLOW FILTERING";
    }
    // Execution starts here with the table's session and fetch size and yields a future, so
    // constructing this object already sends the query.
    ResultSetFuture rs =
      CDBJDBCUtils.executeQuery(m_table.getSession(), query, m_table.getFetchSize());
    m_resultSet = new CDBJDBCResultSet(m_logger, rs, query, m_settings);
    // Column metadata is captured once from the wrapped set so getSelectColumns can return it
    // without touching the query again.
    m_columnMetadata = m_resultSet.getSelectColumns();
  }

  @Override
  public boolean getData(int columnIndex, long offset, long length, DataWrapper data)
    throws ErrorException {
    // Column 0 is read whatever columnIndex is passed, since the query selects only the count
    // column.
    return m_resultSet.getData(0, offset, length, data);
  }

  @Override
  public long getRowCount() throws ErrorException {
    // COUNT(*) with no grouping yields exactly one row, so the count is fixed rather than read
    // from the server.
    return 1;
  }

  @Override
  public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException {
    return m_columnMetadata;
  }

  @Override
  public boolean hasRowCount() {
    return true;
  }

  @Override
  public String getCatalogName() {
    return m_table.getCatalogName();
  }

  @Override
  public String getSchemaName() {
    return m_table.getSchemaName();
  }

  @Override
  public String getTableName() {
    return m_table.getTableName();
  }

  @Override
  protected void doCloseCursor() throws ErrorException {
    return;
  }

  @Override
  protected boolean doMoveToNextRow() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    int columnIndex = 0;
    // m_currentRow follows the wrapped set and becomes null once no row is left.
    boolean isNext = m_resultSet.moveToNextRow();
    if (isNext) {
      m_currentRow = ((CDBJDBCNativeResultSet)m_resultSet).getCurrentRowValue();
    }
    else {
      m_currentRow = null;
    }
    return isNext;
  }

  @Override
  public void reset() throws ErrorException {
    return;
  }

}
