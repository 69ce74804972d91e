package com.brameto.cassandra.cassandra.dataengine.metadata.schemamap;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.TableMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.support.exceptions.ErrorException;

/**
 * Wraps a driver column for the data engine. One driver column can back several instances: the
 * whole column, one type argument of a collection, or one field of a flattened UDT. Each instance
 * carries the indexes that locate its part.
 */
public class CDBJDBCColumnMetadata extends ColumnMetadata {
  private com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata m_colMetadata;
  private boolean m_isPartitionKey;
  private boolean m_isClusteringKey;
  private boolean m_isVirtual = false;
  private boolean m_isVirtualPrimaryKey = false;
  private boolean m_isUDT = false;
  private CDBJDBCConnectionSettings m_settings;
  private DataType m_collectionType;
  private UserType m_udtType;
  private DataType m_typeArgument;
  private Integer m_typeArgumentIndex;
  private DataType m_udtFieldType;
  private Integer m_udtFieldIndex;

  /**
   * Create a new metadata from the column in the TableMetadata.
   *
   * @param schemaName
   *          Schema's name, same as the keyspace's name
   * @param tableName
   *          Table's name.
   * @param sqlType
   *          The column's SQL type.
   * @param colMetadata
   *          The Cassandra ColumnMetadata
   * @param columnName
   *          The column's name
   * @param originalDataType
   *          The orginal data type for certain complex columns, such as UDT
   * @param isPartitionKey
   *          True if it's partition key, False other wise.
   * @param isClusteringKey
   *          True if it's clustering key, False other wise.
   * @param typeArgumentIndex
   *          The column's type argument index. If the column is collection, it
   *          has a firstIndex. Otherwise, it's null
   * @param udtFieldIndex
   *          The column's UDT field index. If the column is in a UDT, it has a
   *          secondIndex. Otherwise it's null.
   * @param settings
   *          The ConnectionSettings
   * @throws ErrorException
   */
  public CDBJDBCColumnMetadata(String schemaName, String tableName, int sqlType,
      com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata, String columnName, DataType originalDataType,
      boolean isPartitionKey, boolean isClusteringKey, Integer typeArgumentIndex, Integer udtFieldIndex, CDBJDBCConnectionSettings settings)
      throws ErrorException {
    // The SQL type comes from the caller, so a UDT field or a collection element can report its
    // own type rather than the type of the whole column.
    super(TypeMetadata.createTypeMetadata(sqlType));
    m_settings = settings;
    boolean isKey = isPartitionKey || isClusteringKey;
    // Runs on the bare type metadata before any name is set. The only column fact it receives is
    // whether the column is part of the key.
    CDBJDBCDataTypeUtilities.updateMetadata(this, m_settings, isKey);
    setName(columnName);
    setLabel(columnName);
    setCatalogName("cassandra");
    setSchemaName(schemaName);
    setTableName(tableName);
    m_colMetadata = colMetadata;

    // Branches on the driver column's type, not on sqlType. Collection columns get collection
    // info, non-collection columns with a field index become flattened UDT fields, and all others
    // get nothing extra.
    if (colMetadata.getType().isCollection()) {
      if (null == udtFieldIndex) {
        setCollectionInfo(colMetadata, typeArgumentIndex);
      } else {
        setCollectionInfo(colMetadata, typeArgumentIndex, originalDataType, udtFieldIndex);
      }
    } else if (null != udtFieldIndex) {
      m_isPartitionKey = isPartitionKey;
      m_isClusteringKey = isClusteringKey;
      setUDTInfo(colMetadata, originalDataType, udtFieldIndex);
    }
  }

  /**
   * Create a new metadata from the column in the TableMetadata.
   *
   * @param tableMetadata
   *          The table's metadata
   * @param colMetadata
   *          The Cassandra ColumnMetadata
   * @param isPartitionKey
   *          True if it's partition key, False other wise.
   * @param isClusteringKey
   *          True if it's clustering key, False other wise.
   * @param settings
   *          The ConnectionSettings
   * @throws ErrorException
   */
  public CDBJDBCColumnMetadata(TableMetadata tableMetadata,
      com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata, boolean isPartitionKey, boolean isClusteringKey,
      CDBJDBCConnectionSettings settings) throws ErrorException {
    super(TypeMetadata.createTypeMetadata(CDBJDBCDataTypeUtilities.toSQLType(colMetadata.getType().getName())));
    m_settings = settings;
    m_isPartitionKey = isPartitionKey;
    m_isClusteringKey = isClusteringKey;
    boolean isKey = isClusteringKey || isPartitionKey;
    CDBJDBCDataTypeUtilities.updateMetadata(this, m_settings, isKey);
    setName(colMetadata.getName());
    setLabel(colMetadata.getName());
    setCatalogName("cassandra");
    setSchemaName(tableMetadata.getKeyspace().getName());
    setTableName(tableMetadata.getName());
    m_colMetadata = colMetadata;
  }

  public Integer getCollectionIndex() {
    return m_typeArgumentIndex;
  }

  public DataType getCollectionType() {
    return m_collectionType;
  }

  public DataType getCollectionElementType() {
    return m_typeArgument;
  }

  public DataType getUDTFieldType() {
    return m_udtFieldType;
  }

  public Integer getUDTFieldIndex() {
    return m_udtFieldIndex;
  }

  public UserType getUDTType() {
    return m_udtType;
  }

  public boolean isClusteringKey() {
    return m_isClusteringKey;
  }

  /**
   * True only for instances built by the first constructor over a collection column. The table
   * constructor never sets collection info, even for collection-typed columns.
   */
  public boolean isCollection() {
    return (null != m_collectionType);
  }

  /**
   * Requires the driver column's parent to be a TableMetadata. Returns true when the table has an
   * index whose name equals the column name.
   */
  public boolean isIndex() {
    TableMetadata tableMeta = (TableMetadata) m_colMetadata.getParent();
    return null != tableMeta.getIndex(m_colMetadata.getName());
  }

  public boolean isPrimaryKey() {
    return m_isPartitionKey || m_isClusteringKey;
  }

  public boolean isStatic() {
    return m_colMetadata.isStatic();
  }

  public boolean isVirtual() {
    return m_isVirtual;
  }

  public boolean isVirtualPrimaryKey() {
    return m_isVirtualPrimaryKey;
  }

  public boolean isPartitionKey() {
    return m_isPartitionKey;
  }

  public void setIsVirtualPrimaryKey(boolean isVirtualPrimaryKey) {
    m_isVirtualPrimaryKey = isVirtualPrimaryKey;
  }

  public boolean isUDT() {
    return m_isUDT;
  }

  public com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata unwrap() {
    return m_colMetadata;
  }

  /**
   * firstIndex picks the collection type argument: 0 for a list or set element or a map key, 1 for
   * a map value. A null index leaves no element type and marks the column virtual, as for a list's
   * position column.
   */
  private void setCollectionInfo(com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata, Integer firstIndex) {
    m_collectionType = colMetadata.getType();
    m_typeArgumentIndex = firstIndex;

    if (null != firstIndex) {
      m_typeArgument = m_collectionType.getTypeArguments().get(firstIndex);
    } else {
      m_isVirtual = true;
    }
  }

  /**
   * Same as above for a UDT held in a collection. The selected type argument must be a UserType or
   * the cast fails, and udtType is the type of the field itself.
   */
  private void setCollectionInfo(com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata, Integer firstIndex, DataType udtType,
      Integer secondIndex) {
    m_collectionType = colMetadata.getType();
    m_typeArgumentIndex = firstIndex;

    if (null != firstIndex) {
      m_typeArgument = m_collectionType.getTypeArguments().get(firstIndex);
      m_udtFieldIndex = secondIndex;
      m_udtType = (UserType) m_typeArgument;
      m_udtFieldType = udtType;
      m_isUDT = true;
    } else {
      m_isVirtual = true;
    }
  }

  /**
   * The driver column itself must be a UDT. The field's type and position come from the caller.
   */
  private void setUDTInfo(com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetaData, DataType udtType, Integer secondIndex) {
    m_udtType = (UserType) colMetaData.getType();
    m_udtFieldIndex = secondIndex;
    m_udtFieldType = udtType;
    m_isUDT = true;
  }
}
