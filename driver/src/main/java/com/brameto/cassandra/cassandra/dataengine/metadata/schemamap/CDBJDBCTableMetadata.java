/*
 * Wraps a driver TableMetadata and exposes its columns and keys as CDBJDBCColumnMetadata objects,
 * building fresh column objects on each call to getColumns, getPartitionKeys and
 * getClusteringKeys. When the m_flattenUDTColumn setting is on, a UDT column is expanded into one
 * column per field through addUDTColumns, so one table column can yield several result columns.
 * Exported keys are not read from the table; they accumulate through addExportedKey as virtual
 * tables register copies of this table's primary key columns. After hideComplexTypesColumn is
 * called, later getColumns calls skip collection columns.
 */
package com.brameto.cassandra.cassandra.dataengine.metadata.schemamap;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.TableMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.support.Pair;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDBJDBCTableMetadata implements ICDBJDBCTableMetadata {
  private TableMetadata m_tableMetadata;
  /**
   * Filled lazily by getCollectionColumns and null until its first call.
   */
  private List<ColumnMetadata> m_collectionColumns;
  private boolean m_hideComplexTypes = false;

  /**
   * Keyed by source column name; each list holds the virtual-table copies of that key, and
   * getExportedKeys hands out this same map.
   */
  private Map<String, List<IColumn>> m_exportedKeys = new HashMap<String, List<IColumn>>();
  private CDBJDBCConnectionSettings m_settings;

  public CDBJDBCTableMetadata(TableMetadata tableMetadata,
      CDBJDBCConnectionSettings settings) {
    m_tableMetadata = tableMetadata;
    m_tableMetadata.getClusteringColumns();

    m_settings = settings;
  }

  /**
   * The list for a name is created on first use; duplicates are not checked, so adding the same
   * column twice lists it twice.
   */
  public void addExportedKey(String sourceColName, IColumn exportedColumn) {
    List<IColumn> exportedKeys = m_exportedKeys.get(sourceColName);
    if (null == exportedKeys) {
      exportedKeys = new ArrayList<IColumn>();
      m_exportedKeys.put(sourceColName, exportedKeys);
    }
    exportedKeys.add(exportedColumn);
  }

  /**
   * Fields are visited in UDT order and numbered from 0, e.g. column addr with fields street and
   * zip gives addr_street (field index 0) and addr_zip (field index 1). Each field's SQL type
   * comes from the field's own type name, and the field DataType is passed as the original type.
   */
  public List<IColumn> addUDTColumns(TableMetadata tableMetadata, ColumnMetadata columnMetadata, boolean isPartitionKey,
      boolean isClusteringKey, CDBJDBCConnectionSettings settings) throws ErrorException {

    String schemaName = m_tableMetadata.getKeyspace().getName();
    String tableName = m_tableMetadata.getName();
    List<IColumn> columns = new ArrayList<IColumn>();
    String udtColName;
    String udtFieldName;
    DataType udtFieldType;
    int sqlType;
    int udtFieldIndex = 0;

    // The cast relies on callers having checked that the type name is UDT.
    UserType userType = (UserType) columnMetadata.getType();
    for(UserType.Field udtField : userType) {
      udtFieldName = udtField.getName();
      udtFieldType = udtField.getType();
      sqlType = CDBJDBCDataTypeUtilities.toSQLType(udtFieldType.getName());
      udtColName = columnMetadata.getName() + "_"
          + udtFieldName;
      // A null type argument index with a non-null field index sends a non-collection column down
      // the constructor's UDT path, which stores the key flags and the UserType.
      columns.add(new CDBJDBCColumnMetadata(schemaName, tableName, sqlType,
          columnMetadata, udtColName, udtFieldType, isPartitionKey, isClusteringKey, null,
          udtFieldIndex, m_settings));
      udtFieldIndex++;
    }
    return columns;
  }

  @Override
  public List<IColumn> getColumns(String columnName) throws ErrorException {
    List<IColumn> columns = new ArrayList<IColumn>();
    List<ColumnMetadata> filteredColumns = new ArrayList<ColumnMetadata>();
    // A null name selects all columns, an empty name selects none, and any other name is looked up
    // as a single exact column.
    if (null != columnName){
      if (0 < columnName.length()) {
        // The name is normalized according to the case-sensitivity setting before the driver
        // lookup.
        columnName = CDBJDBCUtils.cassNameGenerator(columnName, this.m_settings.m_enableCaseSensitive);
        ColumnMetadata colMetadata = m_tableMetadata.getColumn(columnName);
        if(null != colMetadata){
          if(!m_hideComplexTypes || !colMetadata.getType().isCollection()){
            filteredColumns.add(colMetadata);
          }
        }
      }
    } else {
      filteredColumns.addAll(m_tableMetadata.getColumns());
    }
    for (ColumnMetadata columnMetadata : filteredColumns) {
      // Repeats the collection filter because the all-columns path adds columns unfiltered.
      if (m_hideComplexTypes && columnMetadata.getType().isCollection()) {
        continue;
      }
      // Key roles come from membership in the driver's partition and clustering lists; a regular
      // column is in neither.
      boolean isPartitionKey = m_tableMetadata.getPartitionKey().contains(
          columnMetadata);
      boolean isClusteringKey = m_tableMetadata.getClusteringColumns()
          .contains(columnMetadata);

      if (m_settings.m_flattenUDTColumn &&
          (columnMetadata.getType().getName() == DataType.Name.UDT)) {
        columns.addAll(addUDTColumns(m_tableMetadata, columnMetadata,
            isPartitionKey, isClusteringKey, m_settings));
      } else {
        columns.add(new CDBJDBCColumnMetadata(m_tableMetadata, columnMetadata,
            isPartitionKey, isClusteringKey, m_settings));
      }
    }
    return columns;
  }

  /**
   * Built once from every column, regardless of m_hideComplexTypes, and the same list is returned
   * on later calls.
   */
  public List<ColumnMetadata> getCollectionColumns(){
    if(null == m_collectionColumns){
      m_collectionColumns = new ArrayList<ColumnMetadata>();
      for(ColumnMetadata colMeta: m_tableMetadata.getColumns()){
        if(colMeta.getType().isCollection()){
          m_collectionColumns.add(colMeta);
        }
      }
    }
    return m_collectionColumns;
  }

  @Override
  public String getComment() {
    return m_tableMetadata.getOptions().getComment();
  }

  @Override
  public List<IColumn> getClusteringKeys() throws ErrorException {
    List<IColumn> columns = new ArrayList<IColumn>();
    // Every clustering column is built with the partition flag false and the clustering flag true.
    for (ColumnMetadata columnMetadata : m_tableMetadata
        .getClusteringColumns()) {

      if (m_settings.m_flattenUDTColumn &&
          (columnMetadata.getType().getName() == DataType.Name.UDT)) {
        columns.addAll(addUDTColumns(m_tableMetadata, columnMetadata, false, true, m_settings));
      } else {
        CDBJDBCColumnMetadata column = new CDBJDBCColumnMetadata(
          m_tableMetadata, columnMetadata, false, true, m_settings);
        column.setTableName(m_tableMetadata.getName());
        columns.add(column);
      }
    }

    return columns;
  }

  @Override
  public List<Pair<String, IColumn>> getImportedKeys() throws ErrorException {
    return new ArrayList<Pair<String, IColumn>>();
  }

  @Override
  public String getName() {
    return m_tableMetadata.getName();
  }

  @Override
  public List<IColumn> getPartitionKeys() throws ErrorException {
    List<IColumn> columns = new ArrayList<IColumn>();
    // Every partition column is built with the partition flag true and the clustering flag false.
    for (ColumnMetadata columnMetadata : m_tableMetadata
        .getPartitionKey()) {

      if (m_settings.m_flattenUDTColumn &&
          (columnMetadata.getType().getName() == DataType.Name.UDT)) {
        columns.addAll(addUDTColumns(m_tableMetadata, columnMetadata, true, false, m_settings));

      } else {
        CDBJDBCColumnMetadata column = new CDBJDBCColumnMetadata(
          m_tableMetadata, columnMetadata, true, false, m_settings);
        column.setTableName(m_tableMetadata.getName());
        columns.add(column);
      }
    }
    return columns;
  }

  @Override
  public List<IColumn> getPrimaryKeys() throws ErrorException {
    // Partition keys come first, then clustering keys, which is the order of a Cassandra primary
    // key.
    List<IColumn> list = new ArrayList<IColumn>();
    list.addAll(getPartitionKeys());
    list.addAll(getClusteringKeys());
    return list;
  }

  @Override
  public Map<String, List<IColumn>> getExportedKeys() throws ErrorException {
    // Returns the live map, so callers see later addExportedKey calls.
    return m_exportedKeys;
  }

  /**
   * One-way switch: nothing resets it, and it affects only getColumns.
   */
  public void hideComplexTypesColumn(){
    m_hideComplexTypes = true;
  }

  /**
   * Distinguishes a real table from the collection-based virtual table implementation.
   */
  @Override
  public boolean isVirtualTable() {
    return false;
  }

  public TableMetadata unwrap() {
    return m_tableMetadata;
  }
}
