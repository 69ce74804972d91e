package com.brameto.cassandra.cassandra.dataengine.table;

import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;

/**
 * Base for driver result sets. It records whether the rows came from an aggregation passdown,
 * fixed once at construction.
 */
public abstract class CDBJDBCResultsBase extends DSIExtJResultSet
{

    /**
     * Indicate whether result set from aggregation passdown or not.
     */
    private boolean m_isAggregationPassdown;

    /**
     * The statement the rows are read or written for; null when not handed in.
     */
    protected CDBJDBCStatement m_parentStatement;

    /**
     * Class constructor to CDBJDBCResultsBase.
     * @param isAggregationPassdown
     *             Boolean, indicate whether result set is from aggregation.
     */
    public CDBJDBCResultsBase(boolean isAggregationPassdown)
    {
        m_isAggregationPassdown = isAggregationPassdown;
    }

    public CDBJDBCResultsBase(boolean isAggregationPassdown, CDBJDBCStatement parentStatement)
    {
        m_isAggregationPassdown = isAggregationPassdown;
        m_parentStatement = parentStatement;
    }

    public CDBJDBCStatement getParentStatement()
    {
        return m_parentStatement;
    }

    /**
     * Get whether the result set is from aggregation or not.
     * @return boolean, indicate whether result set is from aggregation or not.
     */
    public boolean isAggregationPassdown()
    {
        return m_isAggregationPassdown;
    }
}
