// Stand-in for the absent host SDK: the SQL engine's coercion rules, made from its properties.
package com.brameto.cassandra.sqlengine.aeprocessor.metadatautil;

import com.brameto.cassandra.sqlengine.dsiext.dataengine.ICoercionHandler;

public class AEMetadataCoercionHandler implements ICoercionHandler
{
    private final AECoercionProperties m_properties;

    public AEMetadataCoercionHandler(AECoercionProperties properties)
    {
        m_properties = properties;
    }
}
