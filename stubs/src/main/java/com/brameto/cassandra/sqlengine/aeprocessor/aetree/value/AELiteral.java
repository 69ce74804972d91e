// Stand-in for the absent host SDK: a literal value as written in the statement.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

import com.brameto.cassandra.sqlengine.parser.type.PTLiteralType;

public class AELiteral extends AEValueExpr
{
    private final PTLiteralType m_type;
    private final String m_value;

    public AELiteral(PTLiteralType type, String value)
    {
        m_type = type;
        m_value = value;
    }

    public PTLiteralType getLiteralType()
    {
        return m_type;
    }

    public String getStringValue()
    {
        return m_value;
    }

    @Override
    public String getLogString()
    {
        return m_type + " " + m_value;
    }
}
