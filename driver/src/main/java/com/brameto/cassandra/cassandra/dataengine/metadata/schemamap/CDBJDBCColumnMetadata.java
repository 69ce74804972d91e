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
 * This class represents column metadata mapped from DataStax metadata.
 */
public class CDBJDBCColumnMetadata extends ColumnMetadata {

    /**
     * metadata of this column.
     */
    private com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata m_colMetadata;

    /**
     * specifies whether this column is a partition key.
     */
    private boolean m_isPartitionKey;

    /**
     * specifies whether this column is a clustering key.
     */
    private boolean m_isClusteringKey;

    /**
     * specifies whether this column is a virtual column.
     */
    private boolean m_isVirtual = false;

    /**
     * specifies whether this column is a virtual Primary Key.
     */
    private boolean m_isVirtualPrimaryKey = false;

    /**
     * specifies whether this column is a UDT column.
     */
    private boolean m_isUDT = false;

    /**
     * The JDBC connection settings.
     */
    private CDBJDBCConnectionSettings m_settings;

    //Member variables if the column is a collection or UDT field

    /**
     * for collection, type of this collection column.
     * Possible values: List, Set, Map.
     */
    private DataType m_collectionType;

    /**
     * for UDT, type of the source UDT column.
     */
    private UserType m_udtType;

    /**
     * for collection, type of the argument, e.g. column with type map<int, text>, +
     * for 0^th index, m_typeArgument = int and for 1^st index, m_typeArgument = text.
     */
    private DataType m_typeArgument;

    /**
     * for collection, index on the type argument, e.g. column with type map<int, text>, +
     * for 0^th index, m_typeArgumentIndex = 0 and for 1^st index, m_typeArgumentIndex = 1.
     */
    private Integer m_typeArgumentIndex;

    /**
     * for UDT, type of the field in the UDT.
     */
    private DataType m_udtFieldType;

    /**
     * for UDT, index on the column UDT fields, indicates which field. See DummyColumnMetadata for more detail.
     */
    private Integer m_udtFieldIndex;

    /**
     * Creates a CDBJDBCColumnMetadata object with the parameters. Used to create column for Collection Types and UDTs.
     * @param schemaName name of the schema, +
     *                   e.g. as in select * from schema.table1; schema name is the keyspace, +
     *                   Cassandra keyspace is equivalent to schema name.
     * @param tableName name of the table the column belongs to.
     * @param typeCode resultant type of the data stored in the column, e.g. for set, typeCode = ARRAY.
     * @param colMetadata DataStax metadata of this column, e.g. colMetadata for column with type set<int>, +
     *                      has m_colMetadata.getType().isCollection() = true and
     *                      m_colMetadata.getType().getTypeArguments().get(0) = int.
     * @param columnName name of this column.
     * @param udtFieldType for UDT, type of the field in the UDT.
     * @param isPartitionKey specifies whether this column is a partition key.
     * @param isClusteringKey specifies whether this column is a clustering key.
     * @param typeArgumentIndex for collection, index on the type argument, e.g. column with type map<int, text>, +
     *                          for 0^th index, typeArgumentIndex = 0 and for 1^st index, typeArgumentIndex = 1.
     * @param udtFieldIndex for UDT, index on the column UDT fields, indicates which field. See +
     *                      DummyColumnMetadata for more detail.
     * @param settings JDBC connection settings.
     * @throws ErrorException throws exception.
     */
    public CDBJDBCColumnMetadata(
            String schemaName,
            String tableName,
            int typeCode,
            com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata,
            String columnName,
            DataType udtFieldType,
            boolean isPartitionKey,
            boolean isClusteringKey,
            Integer typeArgumentIndex,
            Integer udtFieldIndex,
            CDBJDBCConnectionSettings settings) throws ErrorException {
        // The type code is fixed here by the caller. For a set, for example, it is ARRAY rather
        // than a type derived from the DataStax column.
        super(TypeMetadata.createTypeMetadata(typeCode));
        m_settings = settings;
        // A partition or clustering key counts as required. The flag goes to updateMetadata even
        // though this constructor stores the key flags only on the UDT branch. Collection and
        // plain columns built here therefore report isPrimaryKey() as false.
        boolean isRequired = isPartitionKey || isClusteringKey;
        CDBJDBCDataTypeUtilities.updateMetadata(this, m_settings, isRequired);
        setName(columnName);
        setLabel(columnName);
        setCatalogName(m_settings.m_catalog);
        setSchemaName(schemaName);
        setTableName(tableName);
        m_colMetadata = colMetadata;
        // Collection columns take precedence. The UDT branch is reached only for non-collection
        // columns, and a column that is neither keeps no collection or UDT info.
        if (m_colMetadata.getType().isCollection()) {
            // A null udtFieldIndex means a plain collection element. A non-null one means a UDT
            // field nested inside a collection.
            if (null == udtFieldIndex) {
                setCollectionInfo(colMetadata, typeArgumentIndex);
            } else {
                // The type argument at typeArgumentIndex must be a UserType, otherwise the cast in
                // setCollectionInfo throws ClassCastException.
                setCollectionInfo(colMetadata, typeArgumentIndex, udtFieldType, udtFieldIndex);
            }
        } else if (null != udtFieldIndex) {
            m_isPartitionKey = isPartitionKey;
            m_isClusteringKey = isClusteringKey;
            // The column type must be a UserType, otherwise setUDTInfo throws ClassCastException.
            setUDTInfo(colMetadata, udtFieldType, udtFieldIndex);
        }
    }

    /**
     * Creates a CDBJDBCColumnMetadata object with the parameters.
     * @param tableMetadata metadata of the table this column belongs to.
     * @param colMetadata DataStax metadata of this column, e.g. colMetadata for column with type set<int>, +
     *                      has m_colMetadata.getType().isCollection() = true and
     *                      m_colMetadata.getType().getTypeArguments().get(0) = int.
     * @param isPartitionKey specifies whether this column is a partition key.
     * @param isClusteringKey specifies whether this column is a clustering key.
     * @param settings JDBC connection settings.
     * @throws ErrorException throws exception.
     */
    public CDBJDBCColumnMetadata(
            TableMetadata tableMetadata,
            com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata,
            boolean isPartitionKey,
            boolean isClusteringKey,
            CDBJDBCConnectionSettings settings) throws ErrorException {
        // The SQL type comes from the DataStax type name. No collection or UDT info is set, so
        // isCollection() and isUDT() stay false for columns built here.
        super(TypeMetadata.createTypeMetadata(
                CDBJDBCDataTypeUtilities.toSQLType(colMetadata.getType().getName())));
        m_settings = settings;
        m_isPartitionKey = isPartitionKey;
        m_isClusteringKey = isClusteringKey;
        // Key columns are passed to updateMetadata as required.
        boolean isRequired = isClusteringKey || isPartitionKey;
        CDBJDBCDataTypeUtilities.updateMetadata(this, m_settings, isRequired);
        setName(colMetadata.getName());
        setLabel(colMetadata.getName());
        setCatalogName(m_settings.m_catalog);
        setSchemaName(tableMetadata.getKeyspace().getName());
        setTableName(tableMetadata.getName());
        m_colMetadata = colMetadata;
    }

    /**
     * Get the 'nth' (StartIndex) position where the collection information is present in a multi-nested collection.
     * @return 'nth' (StartIndex) position where the collection information is present in a multi-nested collection.
     */
    public Integer getCollectionIndex() {
        // This is null for non-collection columns and for the virtual column of a collection.
        return m_typeArgumentIndex;
    }

    /**
     * Get the type of the collection of which this column is a member, e.g. column with type set<int>, +
     * will return SET from DataType.getName().
     * @return the DataType of the collection of which this column is a member.
     */
    public DataType getCollectionType() {
        return m_collectionType;
    }

    /**
     * Get type of the argument, e.g. column with type map<int, text>, +
     * for 0^th index, m_typeArgument = int and for 1^st index, m_typeArgument = text.
     * @return DataType of the argument for specified index.
     */
    public DataType getCollectionElementType() {
        return m_typeArgument;
    }

    /**
     * for UDT, type of the field in the UDT.
     * @return DataType of the UDT field.
     */
    public DataType getUDTFieldType() {
        return m_udtFieldType;
    }

    /**
     * for UDT, index on the column UDT fields, indicates which field. See DummyColumnMetadata for more detail.
     * @return Integer indicating the UDT field index.
     */
    public Integer getUDTFieldIndex() {
        return m_udtFieldIndex;
    }

    /**
     * for UDT, type of the source UDT column.
     * @return UserType of the UDT column.
     */
    public UserType getUDTType() {
        return m_udtType;
    }

    /**
     * Get whether the column is a clustering key.
     * @return whether the column is a clustering key.
     */
    public boolean isClusteringKey() {
        return m_isClusteringKey;
    }

    /**
     * Get whether the column is a collection.
     * @return whether the column is a collection.
     */
    public boolean isCollection() {
        // This is true only for columns built by the first constructor on a collection-typed
        // column, including the virtual one with a null index.
        return null != m_collectionType;
    }

    /**
     * Get whether the column is an index column.
     * @return whether the column is an index column.
     */
    public boolean isIndex() {
        // The parent is cast to TableMetadata, and an index is looked up under this column's name.
        TableMetadata tableMetadata = (TableMetadata) m_colMetadata.getParent();
        return null != tableMetadata.getIndex(m_colMetadata.getName());
    }

    /**
     * Get whether the column is a primary key.
     * @return whether the column is a primary key.
     */
    public boolean isPrimaryKey() {
        // The virtual primary key flag is not included here.
        return m_isPartitionKey || m_isClusteringKey;
    }

    /**
     * Get whether the column is a static column.
     * @return whether the column is a static column.
     */
    public boolean isStatic() {
        return m_colMetadata.isStatic();
    }

    /**
     * Get whether the column is a virtual column.
     * @return whether the column is a virtual column.
     */
    public boolean isVirtual() {
        return m_isVirtual;
    }

    /**
     * Get whether the column is a virtual Primary Key.
     * @return whether the column is a virtual Primary Key.
     */
    public boolean isVirtualPrimaryKey() {
        return m_isVirtualPrimaryKey;
    }

    /**
     * Get whether the column is a partition key.
     * @return whether the column is a partition key.
     */
    public boolean isPartitionKey() {
        return m_isPartitionKey;
    }

    /**
     * Set whether the column is a virtual Primary Key.
     * @param isVirtualPrimaryKey whether the column is a virtual Primary Key
     */
    public void setIsVirtualPrimaryKey(boolean isVirtualPrimaryKey) {
        m_isVirtualPrimaryKey = isVirtualPrimaryKey;
    }

    /**
     * Get whether the column is a UDT.
     * @return whether the column is a UDT.
     */
    public boolean isUDT() {
        return m_isUDT;
    }

    /**
     * Get DataStax metadata of this column, e.g. for column with type set<int>,
     * m_colMetadata.getType().isCollection() = true &&
     * m_colMetadata.getType().getTypeArguments().get(0) = int.
     * @return DataStax metadata of this column.
     */
    public com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata unwrap() {
        return m_colMetadata;
    }

    /**
     * Helper method, sets the member variables related to Collection.
     * @param colMetadata metadata of this column.
     * @param typeArgumentIndex index of the argument in Complex Type, where the column belongs to.
     */
    private void setCollectionInfo(
            com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata,
            Integer typeArgumentIndex) {
        // This stores the whole column type, e.g. map<int, text>, not just the element type.
        m_collectionType = colMetadata.getType();
        m_typeArgumentIndex = typeArgumentIndex;
        if (null != typeArgumentIndex) {
            // The index must be within the type's arguments: 0 for list or set, and 0 or 1 for
            // map. Any other index throws IndexOutOfBoundsException.
            m_typeArgument = m_collectionType.getTypeArguments().get(typeArgumentIndex);
        } else {
            // If the index is null, then it is a virtual column
            m_isVirtual = true;
        }
    }

    /**
     * Helper method, sets the member variables related to Collection.
     * @param colMetadata metadata of this column.
     * @param typeArgumentIndex index of the argument in Complex Type, where the column belongs to.
     * @param udtFieldType the type of udt field in the collection.
     * @param udtFieldIndex index of the argument in UDT, where the field of the column belongs to.
     */
    private void setCollectionInfo(
            com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata,
            Integer typeArgumentIndex,
            DataType udtFieldType,
            Integer udtFieldIndex) {
        m_collectionType = colMetadata.getType();
        m_typeArgumentIndex = typeArgumentIndex;
        // With a null index, the UDT field arguments are dropped. The column is then marked
        // virtual, not UDT.
        if (null != typeArgumentIndex) {
            m_typeArgument = m_collectionType.getTypeArguments().get(typeArgumentIndex);
            m_udtFieldIndex = udtFieldIndex;
            // This requires the collection argument to be a UserType, e.g. list<address>,
            // otherwise it throws ClassCastException.
            m_udtType = (UserType)m_typeArgument;
            m_udtFieldType = udtFieldType;
            m_isUDT = true;
        } else {
            // If the index is null, then it is a virtual column
            m_isVirtual = true;
        }
    }

    /**
     * Helper method, sets the member variables related to UDT.
     * @param colMetadata metadata of this column.
     * @param udtFieldType the type of this field in the UDT.
     * @param udtFieldIndex index of the field in UDT.
     */
    private void setUDTInfo(
            com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata colMetadata,
            DataType udtFieldType,
            Integer udtFieldIndex) {
        // This throws ClassCastException when the column's type is not a UDT.
        m_udtType = (UserType)colMetadata.getType();
        m_udtFieldIndex = udtFieldIndex;
        m_udtFieldType = udtFieldType;
        m_isUDT = true;
    }
}
