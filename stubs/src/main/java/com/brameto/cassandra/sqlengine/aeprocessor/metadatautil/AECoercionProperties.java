// Stand-in for the absent host SDK: the limits the SQL engine uses when it coerces numbers.
package com.brameto.cassandra.sqlengine.aeprocessor.metadatautil;

public class AECoercionProperties
{
    private final short m_maxExactNumPrecision;
    private final short m_defaultExactNumScale;

    private AECoercionProperties(Builder builder)
    {
        m_maxExactNumPrecision = builder.m_maxExactNumPrecision;
        m_defaultExactNumScale = builder.m_defaultExactNumScale;
    }

    public static class Builder
    {
        private short m_maxExactNumPrecision = 38;
        private short m_defaultExactNumScale = 0;

        public Builder maxExactNumPrecision(short precision)
        {
            m_maxExactNumPrecision = precision;
            return this;
        }

        public Builder defaultExactNumScale(short scale)
        {
            m_defaultExactNumScale = scale;
            return this;
        }

        public AECoercionProperties build()
        {
            return new AECoercionProperties(this);
        }
    }
}
