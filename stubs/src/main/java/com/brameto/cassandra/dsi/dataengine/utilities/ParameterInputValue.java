// Stand-in for the absent host SDK: the value bound to one query parameter.
package com.brameto.cassandra.dsi.dataengine.utilities;

import com.brameto.cassandra.dsi.exceptions.DefaultParamException;
import com.brameto.cassandra.dsi.exceptions.ParamAlreadyPushedException;

public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;
    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data)
    {
        m_metadata = metadata;
        m_data = data;
    }

    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    public DataWrapper getData() throws ParamAlreadyPushedException, DefaultParamException
    {
        return m_data;
    }
}
