// Stand-in for the absent host SDK: a condition the stand-in host never builds; it only takes
// its visitor.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.cassandra.support.exceptions.ErrorException;

public class AEOr extends AEBooleanExpr
{
    @Override
    public <T> T acceptVisitor(AEDefaultVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public String getLogString()
    {
        return getClass().getSimpleName();
    }
}
