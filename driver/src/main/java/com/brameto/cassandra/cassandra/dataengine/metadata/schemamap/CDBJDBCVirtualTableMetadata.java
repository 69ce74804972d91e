/*
 * Presents one collection column of a parent table as a separate table named after the parent, the
 * configured separator and the collection column. The constructor builds the whole column list
 * once: the parent's primary key columns, then a key column for a list index or map key, then the
 * value column or columns. It also registers on the parent a copy of each parent key column
 * carrying this table's name, and records the parent columns as imported keys. The extra key
 * columns are kept as virtual primary keys and appended to the parent's keys in getPrimaryKeys.
 */
package com.brameto.cassandra.cassandra.dataengine.metadata.schemamap;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.TableMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.support.Pair;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDBJDBCVirtualTableMetadata implements ICDBJDBCTableMetadata {
    
  /**
   * Suffixes appended to the collection name, e.g. list tags gives tags_index and tags_value, and
   * map m gives m_key and m_value.
   */
  private static final String INDEX_COL_SUFFIX = "_index";
  private static final String KEY_COL_SUFFIX = "_key";
  private static final String VALUE_COL_SUFFIX = "_value";
  private CDBJDBCConnectionSettings m_settings;
  private List<IColumn> m_columns = new ArrayList<IColumn>();
  private List<Pair<String, IColumn>> m_importedKeys = new ArrayList<Pair<String, IColumn>>();
  private CDBJDBCTableMetadata m_parentTable;
  private String m_tableName;
  private String m_collectionName;
  /**
   * Columns flagged with setIsVirtualPrimaryKey; together with the parent's primary key they
   * identify a row of this table.
   */
  private List<IColumn> m_virtualPrimaryKeys = new ArrayList<IColumn>();
  
  public CDBJDBCVirtualTableMetadata(CDBJDBCTableMetadata parentTable, ColumnMetadata metadata, 
      CDBJDBCConnectionSettings settings) throws ErrorException {
    m_settings = settings;
    m_parentTable = parentTable;
    m_collectionName = metadata.getName();
    String parentTableName = parentTable.getName();
    m_tableName = parentTableName + settings.m_vtTableNameSeparator + metadata.getName();
    
    //Adding imported keys
    m_columns.addAll(parentTable.getPrimaryKeys());

    CDBJDBCColumnMetadata currentColumn;
    String schemaName = parentTable.unwrap().getKeyspace().getName();
    // getPrimaryKeys builds new objects on each call, so these are separate objects from those
    // added to m_columns just above.
    for(IColumn column: parentTable.getPrimaryKeys()){
      currentColumn = (CDBJDBCColumnMetadata) column;
      String currentColumnName = column.getName();
      TypeMetadata currentTypeMetadata = column.getTypeMetadata();
      // The copy keeps the parent's driver column, key flags and UDT field index, but takes this
      // table's name.
      CDBJDBCColumnMetadata importedKey = new CDBJDBCColumnMetadata(schemaName, m_tableName, 
          currentTypeMetadata.getType(), currentColumn.unwrap(), currentColumnName, null,
          currentColumn.isPartitionKey(), currentColumn.isClusteringKey(), null, 
          currentColumn.getUDTFieldIndex(), settings);
      // The pair names the parent-side column, not the copy registered as exported.
      m_importedKeys.add(new Pair<String, IColumn>(column.getName(), column));
      parentTable.addExportedKey(currentColumnName, importedKey);
    }
    
    //Adding collection keys
    DataType collectionType = metadata.getType();
    DataType.Name collectionTypeName = collectionType.getName();
    List<DataType> typeArguments = collectionType.getTypeArguments();
    // For a list or set this is the element type; for a map it is the key type, and it is
    // reassigned to the value type once the key is handled.
    DataType.Name keyTypeName = typeArguments.get(0).getName();
    // The value's type argument index: 0 for list and set, 1 for map.
    Integer valueTypeArgumentIndex = 0;
    if (DataType.Name.LIST == collectionTypeName) {
      String keyColumnName = metadata.getName() + INDEX_COL_SUFFIX;
      // The true key flags reach updateMetadata as a key column, and the null type argument index
      // makes the constructor mark the column virtual.
      CDBJDBCColumnMetadata keyColumn = new CDBJDBCColumnMetadata(schemaName, m_tableName, 
          Types.INTEGER, metadata, keyColumnName, null, true, true, null, null, 
          m_settings);
      keyColumn.setIsVirtualPrimaryKey(true);
      m_columns.add(keyColumn);
      m_virtualPrimaryKeys.add(keyColumn);
    } else if (DataType.Name.MAP == collectionTypeName) {
      valueTypeArgumentIndex = 1;
      List<IColumn> columnList;
      if (m_settings.m_flattenUDTColumn &&
          (keyTypeName == DataType.Name.UDT)) {
        UserType userType = (UserType) typeArguments.get(0);
        // A UDT map key is flattened into one column per field, all using type argument 0 and all
        // added as virtual primary keys.
        columnList = addUDTColumns(schemaName, m_tableName, metadata, userType,
            0, true, true, true);
        m_columns.addAll(columnList);
      } else {
        String keyColumnName = metadata.getName() + KEY_COL_SUFFIX;
        int sqlType = CDBJDBCDataTypeUtilities.toSQLType(keyTypeName);
        CDBJDBCColumnMetadata keyColumn = new CDBJDBCColumnMetadata(schemaName, m_tableName, 
            sqlType, metadata, keyColumnName, null, true, true, 0, null, m_settings);
        keyColumn.setIsVirtualPrimaryKey(true);
        m_columns.add(keyColumn);
        m_virtualPrimaryKeys.add(keyColumn);
      }
      keyTypeName = typeArguments.get(1).getName();   
    }
    
    //Adding value column
    List<IColumn> columnList;
    // By now keyTypeName holds the element type for a list or set, or the value type for a map.
    if (m_settings.m_flattenUDTColumn &&
        (keyTypeName == DataType.Name.UDT)) {
      UserType userType;
      boolean isVirtualKey = false;
      if (DataType.Name.MAP == collectionTypeName) {
        userType = (UserType) typeArguments.get(1);
      } else {
        userType = (UserType) typeArguments.get(0);
        // A set element is its own row identity, so only for sets do the value columns become
        // virtual primary keys.
        if (DataType.Name.SET == collectionTypeName) {
          isVirtualKey = true;
        }  
      }
      columnList = addUDTColumns(schemaName, m_tableName, metadata, userType, valueTypeArgumentIndex,
          false, false, isVirtualKey);
      m_columns.addAll(columnList);
    } else {
      String valueColumnName = metadata.getName() + VALUE_COL_SUFFIX;
      int sqlType = CDBJDBCDataTypeUtilities.toSQLType(keyTypeName);
      CDBJDBCColumnMetadata valueColumn = new CDBJDBCColumnMetadata(schemaName, m_tableName, 
          sqlType, metadata, valueColumnName, null, false, false, valueTypeArgumentIndex,
          null, m_settings);
      m_columns.add(valueColumn);
      // Same rule as the UDT branch: a set's value column is a virtual primary key, while list and
      // map values are not.
      if (DataType.Name.SET == collectionTypeName) {
        valueColumn.setIsVirtualPrimaryKey(true);
        m_virtualPrimaryKeys.add(valueColumn);
      }
    }
  }
  
  /**
   * Builds one column per UDT field, named collection_field and numbered from 0.
   * typeArgumentIndex chooses the collection type argument. When isVirtualPrimaryKey is set,
   * every column is also added to the virtual primary keys.
   */
  public List<IColumn> addUDTColumns(String schemaName, String tableName, ColumnMetadata metadata,
      UserType userType, Integer typeArgumentIndex, boolean isPartitionKey, 
      boolean isClusteringKey, boolean isVirtualPrimaryKey) throws ErrorException {
    List<IColumn> columns = new ArrayList<IColumn>();
    CDBJDBCColumnMetadata columnMetadata;
    
    int sqlType;
    String udtColName;
    String udtFieldName;
    DataType udtFieldType;
    int udtFieldIndex = 0;
    for (UserType.Field udtField : userType) {
      udtFieldName = udtField.getName();
      udtFieldType = udtField.getType();
      sqlType = CDBJDBCDataTypeUtilities.toSQLType(udtFieldType.getName());
      udtColName =  metadata.getName() + "_"
          + udtFieldName;
      // A non-null type argument index with a field index takes the constructor's
      // collection-with-UDT path, which casts the type argument at that index to UserType.
      columnMetadata = new CDBJDBCColumnMetadata(schemaName, tableName, sqlType, metadata,
          udtColName, udtFieldType, isPartitionKey, isClusteringKey , typeArgumentIndex,
          udtFieldIndex, m_settings);
      udtFieldIndex++;
      if (isVirtualPrimaryKey) {
        columnMetadata.setIsVirtualPrimaryKey(true);
        m_virtualPrimaryKeys.add(columnMetadata);
      }
      columns.add(columnMetadata);
    }
    return columns;
  }
  
  /**
   * The pattern is ignored; the internal list itself is returned.
   */
  @Override
  public List<IColumn> getColumns(String columnNamePattern) {
    return m_columns;
  }

  @Override
  public String getComment() {
    return null;
  }

  @Override
  public List<IColumn> getClusteringKeys() throws ErrorException {
    // Delegates to the parent, so these columns carry the parent table name.
    return m_parentTable.getClusteringKeys();
  }

  @Override
  public List<Pair<String, IColumn>> getImportedKeys() throws ErrorException {  
    return m_importedKeys;
  }

  @Override
  public String getName() {
    return m_tableName;
  }
  
  public String getCollectionName() {
    return m_collectionName;
  }
  
  public TableMetadata getParentTable() {
    return m_parentTable.unwrap();
  }

  @Override
  public List<IColumn> getPartitionKeys() throws ErrorException {
    return m_parentTable.getPartitionKeys();
  }

  @Override
  public List<IColumn> getPrimaryKeys() throws ErrorException {
    // Parent keys first, then this table's virtual keys, e.g. the parent id followed by
    // tags_index.
    List<IColumn> list = new ArrayList<IColumn>();
    list.addAll(m_parentTable.getPrimaryKeys());
    list.addAll(m_virtualPrimaryKeys);
    return list;
  }

  @Override
  public Map<String, List<IColumn>> getExportedKeys() throws ErrorException {  
    // A new empty map on each call, since nothing references a virtual table's columns.
    return new HashMap<String, List<IColumn>>();
  }

  @Override
  public boolean isVirtualTable() {
    return true;
  }
}
