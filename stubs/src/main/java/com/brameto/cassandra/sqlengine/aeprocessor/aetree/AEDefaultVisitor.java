// Stand-in for the absent host SDK: a visitor of boolean expressions; every node it does not
// override goes to defaultVisit.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AENot;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEQuantifiedComparison;
import com.brameto.cassandra.support.exceptions.ErrorException;

public abstract class AEDefaultVisitor<T>
{
    protected abstract T defaultVisit(IAENode node) throws ErrorException;

    public T visit(AEAnd node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AEOr node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AENot node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AEComparison node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AEExistsPredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AEInPredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AELikePredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AENullPredicate node) throws ErrorException
    {
        return defaultVisit(node);
    }

    public T visit(AEQuantifiedComparison node) throws ErrorException
    {
        return defaultVisit(node);
    }
}
