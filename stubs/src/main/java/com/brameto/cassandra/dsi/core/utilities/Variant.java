// Stand-in for the absent host SDK: a property value tagged with its type.
package com.brameto.cassandra.dsi.core.utilities;

public class Variant
{
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_INT16 = 5;
    public static final int TYPE_INT32 = 6;

    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public int getInt()
    {
        return ((Number) m_value).intValue();
    }
}
