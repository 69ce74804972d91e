// Stand-in for the absent host SDK: a condition of a WHERE clause.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.cassandra.support.exceptions.ErrorException;

public abstract class AEBooleanExpr implements IAENode
{
    public abstract <T> T acceptVisitor(AEDefaultVisitor<T> visitor) throws ErrorException;
}
