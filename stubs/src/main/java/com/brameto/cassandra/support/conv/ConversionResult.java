// Stand-in for the absent host SDK: the outcome of a value conversion.
package com.brameto.cassandra.support.conv;

public class ConversionResult
{
    public enum TypeConversionState
    {
        SUCCESS, INVALID_CHARACTER, STRING_RIGHT_TRUNCATION
    }

    private TypeConversionState m_state = TypeConversionState.SUCCESS;

    public TypeConversionState getState()
    {
        return m_state;
    }

    public void setState(TypeConversionState state)
    {
        m_state = state;
    }
}
