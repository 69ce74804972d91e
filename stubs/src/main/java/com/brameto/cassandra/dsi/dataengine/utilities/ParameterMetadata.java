// Stand-in for the absent host SDK: the description of one query parameter.
package com.brameto.cassandra.dsi.dataengine.utilities;

public class ParameterMetadata
{
    private final int m_parameterNumber;
    private final ParameterType m_parameterType;
    private final TypeMetadata m_typeMetadata;
    private long m_columnLength;
    private String m_name;
    private boolean m_isUnicode;
    private Nullable m_nullable = Nullable.NULLABLE;

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, int sqlType)
    {
        this(parameterNumber, parameterType, sqlType, false);
    }

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, int sqlType, boolean isUnicode)
    {
        m_parameterNumber = parameterNumber;
        m_parameterType = parameterType;
        m_typeMetadata = TypeMetadata.createTypeMetadata(sqlType);
        m_columnLength = TypeUtilities.getSizeInBytes(sqlType);
        m_isUnicode = isUnicode;
    }

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, TypeMetadata typeMetadata,
        String name, boolean isUnicode, Nullable nullable)
    {
        this(parameterNumber, parameterType, typeMetadata, TypeUtilities.getSizeInBytes(typeMetadata.getType()),
            name, isUnicode, nullable);
    }

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, TypeMetadata typeMetadata,
        long columnLength, String name, boolean isUnicode, Nullable nullable)
    {
        m_parameterNumber = parameterNumber;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_columnLength = columnLength;
        m_name = name;
        m_isUnicode = isUnicode;
        m_nullable = nullable;
    }

    public int getParameterNumber()
    {
        return m_parameterNumber;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }
}
