package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCReadTable;
import com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCResultsBase;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtOperationHandlerFactory;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IAggregationHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IBooleanExprHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IDistinctHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IProjectionHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ISortHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ITopHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IUnionHandler;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;

/**
 * This class CDBJDBCOperationHandlerFactory is used to create ExtOperationHandlers.
 *
 */
public class CDBJDBCOperationHandlerFactory implements
        DSIExtOperationHandlerFactory 
{
    /**
     * ILogger object
     */
    private ILogger m_logger;

    /**
     * Number of parameter sets
     */
    private int m_parameterSetCount;

    /**
     * Connection settings
     */
    private CDBJDBCConnectionSettings m_settings;

    /**
     * This function creates a handler for the aggregation nodes
     * 
     * @param resultTable
     *            parent result set table
     * @return ExtOperationHandler for the aggregation call
     */
    public IAggregationHandler createAggregationHandler(
        DSIExtJResultSet resultTable) 
    {
    	// The cast assumes the result set is a CDBJDBCReadTable. Any other DSIExtJResultSet throws
    	// ClassCastException.
    	CDBJDBCReadTable selectTable = (CDBJDBCReadTable)resultTable;
    	
    	// Virtual tables do not have any mapped Cassandra table for pass down of Group By operation.
    	
    	if(selectTable.isVirtualTable())
    	{
    		// A null return means no aggregation handler is created for virtual tables.
    		return null;
    	}
    	
    	return new CDBAggregationHandler(selectTable,
				m_logger,
				m_settings);
    }

    /**
     * This function creates a handler for the distinct nodes
     * 
     * @param resultTable
     *            parent result set table
     * @return ExtOperationHandler for the distinct call
     */
    public IDistinctHandler createDistinctHandler(DSIExtJResultSet resultTable) 
    {
        return null;
    }

    /**
     * This function creates a handler for the filter nodes
     * 
     * @param resultTable
     *            parent result set table
     * @return ExtOperationHandler for the filter call
     */
    public IBooleanExprHandler createFilterHandler(DSIExtJResultSet resultTable) 
    {
        LogUtilities.logFunctionEntrance(m_logger, resultTable);
        
        // The table is first read as CDBJDBCResultsBase for the aggregation check. It is cast to
        // CDBJDBCReadTable only when a handler is built.
        CDBJDBCResultsBase selectTable = (CDBJDBCResultsBase)resultTable;
        
        // If Aggregation Passdown is possible , then we do not do anything with the 
        // Filter handler
        if(selectTable.isAggregationPassdown())
        {
        	return null;
        }
        else
        {
        	// m_parameterSetCount is an int passed by value. setParameterSetCount must therefore
        	// run before this call for the handler to get the current count.
        	return new CDBFilterHandler(
				    		(CDBJDBCReadTable) resultTable,
				    		m_parameterSetCount,
				    		m_logger,
				    		m_settings);
        }
    }

    /**
     * This function creates a handler for the join nodes
     * 
     * @param leftResultTable
     *            left result set table
     * @param rightResultTable
     *            right result set table
     * @param joinType
     *            type of the join
     * @return ExtOperationHandler for the join call
     */
    public IBooleanExprHandler createJoinHandler(
            DSIExtJResultSet leftResultTable,
            DSIExtJResultSet rightResultTable, AEJoin.AEJoinType joinType) {
        LogUtilities.logFunctionEntrance(m_logger, leftResultTable,
                rightResultTable);
    	// Joins return null here, as do distinct, sort and union, so no handler is created for any
    	// of them.
    	return null;
    }

    /**
     * This function creates a handler for the project nodes
     * 
     * @param resultTable
     *            parent result set table
     * @return ExtOperationHandler for the project call
     */
    public IProjectionHandler createProjectionHandler(
        DSIExtJResultSet resultTable) 
    {
        CDBJDBCResultsBase readTable = (CDBJDBCResultsBase) resultTable;
        if(readTable.isAggregationPassdown())
        {
            return null;
        }
        else
        {
            return new CDBProjectionHandler((CDBJDBCReadTable) resultTable, m_logger);
        }
    }

    /**
     * This function creates a handler for the sort nodes
     * 
     * @param resultTable
     *            parent result set table
     * @return ExtOperationHandler for the sort call
     */
    public ISortHandler createSortHandler(DSIExtJResultSet resultTable) {
        return null;
    }

    /**
     * This function creates a handler for the top nodes
     * 
     * @param resultTable
     *            parent result set table
     * @return ExtOperationHandler for the top call
     */
    public ITopHandler createTopHandler(DSIExtJResultSet resultTable) 
    {
        CDBJDBCResultsBase readTable = (CDBJDBCResultsBase) resultTable;
        if(readTable.isAggregationPassdown())
        {
            return null;
        }
        else
        {
            return new CDBTopHandler((CDBJDBCReadTable) resultTable, m_logger);
        }
    }

    /**
     * This function creates a handler for the union nodes
     * 
     * @return ExtOperationHandler for the union call
     */
    public IUnionHandler createUnionHandler() 
    {
        return null;
    }

    /**
     * Constructor
     * 
     * @param logger
     *            Logger Object.
     * @param settings
     *            Driver settings object.
     */
    public CDBJDBCOperationHandlerFactory(ILogger logger,
            CDBJDBCConnectionSettings settings) 
    {
        // The parameter set count stays 0, the int default, until setParameterSetCount is called.
        m_logger = logger;
        m_settings = settings;
    }

    /**
     * Sets the number of parameter sets for this query execution
     * 
     * @param parameterSetCount
     *            Number of parameter sets
     */
    public void setParameterSetCount(int parameterSetCount) {
        LogUtilities.logFunctionEntrance(m_logger, parameterSetCount);
        // Only handlers created after this call receive the new count.
        m_parameterSetCount = parameterSetCount;
    }
}
