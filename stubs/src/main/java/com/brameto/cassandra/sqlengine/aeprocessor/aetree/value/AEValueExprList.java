// Stand-in for the absent host SDK: the list of values on one side of a comparison.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.IAENode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AEValueExprList implements IAENode
{
    private final List<AEValueExpr> m_children;

    public AEValueExprList(AEValueExpr... children)
    {
        m_children = Arrays.asList(children);
    }

    public int getNumChildren()
    {
        return m_children.size();
    }

    public AEValueExpr getChild(int index)
    {
        return m_children.get(index);
    }

    @Override
    public String getLogString()
    {
        return m_children.stream().map(IAENode::getLogString).collect(Collectors.joining(", "));
    }
}
