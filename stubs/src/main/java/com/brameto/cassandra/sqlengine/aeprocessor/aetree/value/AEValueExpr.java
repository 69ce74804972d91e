// Stand-in for the absent host SDK: a value in an expression.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.IAENode;

public abstract class AEValueExpr implements IAENode
{
}
