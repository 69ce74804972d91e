// Stand-in for the absent host SDK: a parameter marker with the value bound to it.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;

public class AEParameter extends AEValueExpr
{
    private final DataWrapper m_inputData;

    public AEParameter(DataWrapper inputData)
    {
        m_inputData = inputData;
    }

    public DataWrapper getInputData()
    {
        return m_inputData;
    }

    @Override
    public String getLogString()
    {
        return "?";
    }
}
