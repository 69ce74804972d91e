// Stand-in for the absent host SDK: a join of two tables; only its kinds are used.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation;

public class AEJoin
{
    public enum AEJoinType
    {
        INNER_JOIN
    }
}
