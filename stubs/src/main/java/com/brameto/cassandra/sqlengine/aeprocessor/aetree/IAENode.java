// Stand-in for the absent host SDK: a node of the SQL engine's algebraic expression tree.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree;

public interface IAENode
{
    String getLogString();
}
