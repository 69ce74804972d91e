// Stand-in for the absent host SDK: comparison operators, written as in CQL.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree;

public enum AEComparisonType
{
    EQUAL("="), NOT_EQUAL("!="), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">=");

    private final String m_operator;

    AEComparisonType(String operator)
    {
        m_operator = operator;
    }

    /** The operator for the operands swapped: a < b is b > a. */
    public AEComparisonType flip()
    {
        switch (this) {
            case LESS_THAN:
                return GREATER_THAN;
            case LESS_THAN_OR_EQUAL:
                return GREATER_THAN_OR_EQUAL;
            case GREATER_THAN:
                return LESS_THAN;
            case GREATER_THAN_OR_EQUAL:
                return LESS_THAN_OR_EQUAL;
            default:
                return this;
        }
    }

    @Override
    public String toString()
    {
        return m_operator;
    }
}
