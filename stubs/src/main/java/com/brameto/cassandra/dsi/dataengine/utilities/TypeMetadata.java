// Stand-in for the absent host SDK: the SQL type of a column or parameter, with its precision
// and scale.
package com.brameto.cassandra.dsi.dataengine.utilities;

import java.lang.reflect.Field;
import java.sql.Types;

public class TypeMetadata
{
    private final short m_type;
    private short m_precision;
    private short m_scale;
    private int m_intervalPrecision;
    private boolean m_isSigned;

    private TypeMetadata(int type)
    {
        m_type = (short) type;
        m_isSigned = TypeUtilities.isNumberType(type);
    }

    public static TypeMetadata createTypeMetadata(int type)
    {
        return new TypeMetadata(type);
    }

    public short getType()
    {
        return m_type;
    }

    /** The ODBC name of the type, such as SQL_VARCHAR or SQL_TYPE_TIMESTAMP. */
    public String getTypeName()
    {
        switch (m_type) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "SQL_TYPE_" + jdbcName(m_type);
            default:
                return "SQL_" + jdbcName(m_type);
        }
    }

    private static String jdbcName(int type)
    {
        for (Field field : Types.class.getFields()) {
            try {
                if (field.getInt(null) == type) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.valueOf(type);
    }

    public short getPrecision()
    {
        return m_precision;
    }

    public void setPrecision(short precision)
    {
        m_precision = precision;
    }

    public short getScale()
    {
        return m_scale;
    }

    public void setScale(short scale)
    {
        m_scale = scale;
    }

    public void setIntervalPrecision(int intervalPrecision)
    {
        m_intervalPrecision = intervalPrecision;
    }

    public void setSigned(boolean isSigned)
    {
        m_isSigned = isSigned;
    }

    public boolean isExactNumericType()
    {
        return TypeUtilities.isExactNumericType(m_type) || TypeUtilities.isIntegerType(m_type);
    }

    public boolean isApproximateNumericType()
    {
        return TypeUtilities.isApproximateNumericType(m_type);
    }
}
