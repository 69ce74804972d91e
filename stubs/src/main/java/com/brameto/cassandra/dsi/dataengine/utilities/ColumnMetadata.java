// Stand-in for the absent host SDK: a plain, settable description of a column.
package com.brameto.cassandra.dsi.dataengine.utilities;

import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;

/**
 * Type metadata is fixed at construction and gives the initial length via
 * TypeUtilities.getSizeInBytes; names stay null and nullability UNKNOWN until set, and
 * setColumnLength replaces the length.
 */
public class ColumnMetadata implements IColumn
{
    private final TypeMetadata m_typeMetadata;
    private String m_name;
    private String m_label;
    private String m_catalogName;
    private String m_schemaName;
    private String m_tableName;
    private long m_columnLength;
    private Nullable m_nullable = Nullable.UNKNOWN;

    public ColumnMetadata(TypeMetadata typeMetadata)
    {
        m_typeMetadata = typeMetadata;
        m_columnLength = TypeUtilities.getSizeInBytes(typeMetadata.getType());
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String label)
    {
        m_label = label;
    }

    @Override
    public String getCatalogName()
    {
        return m_catalogName;
    }

    public void setCatalogName(String catalogName)
    {
        m_catalogName = catalogName;
    }

    @Override
    public String getSchemaName()
    {
        return m_schemaName;
    }

    public void setSchemaName(String schemaName)
    {
        m_schemaName = schemaName;
    }

    @Override
    public String getTableName()
    {
        return m_tableName;
    }

    public void setTableName(String tableName)
    {
        m_tableName = tableName;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    @Override
    public long getColumnLength()
    {
        return m_columnLength;
    }

    public void setColumnLength(long columnLength)
    {
        m_columnLength = columnLength;
    }

    @Override
    public Nullable getNullable()
    {
        return m_nullable;
    }

    public void setNullable(Nullable nullable)
    {
        m_nullable = nullable;
    }
}
