// Stand-in for the absent host SDK: the base of a data engine. It holds no SQL engine: prepare
// refuses every statement, and the driver's own data engine decides what runs instead.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.dsi.core.impl.DSIStatement;
import com.brameto.cassandra.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.cassandra.dsi.dataengine.utilities.OrderType;
import com.brameto.cassandra.dsi.exceptions.ParsingException;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public abstract class SqlDataEngine implements IDataEngine
{
    private final DSIStatement m_statement;

    public SqlDataEngine(DSIStatement statement) throws ErrorException
    {
        m_statement = statement;
    }

    public ILogger getLog()
    {
        return m_statement.getLog();
    }

    public DSIStatement getParentStatement()
    {
        return m_statement;
    }

    @Override
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException
    {
        throw new ParsingException("No SQL engine is available to prepare: " + query);
    }

    /**
     * Lists the catalog entries of the kind asked for. The filters are positional (catalog,
     * schema, table, column; for keys the primary then the foreign table's catalog, schema and
     * table); null filters nothing.
     */
    @Override
    public IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> filters, String tableType,
        String spec, boolean shouldCombineFilters) throws ErrorException
    {
        MetadataColumns columns = MetadataColumns.of(id);
        Map<MetadataSourceColumnTag, String> restrictions = new EnumMap<>(MetadataSourceColumnTag.class);
        for (int i = 0; i < filters.size() && i < columns.m_filterTags.length; i++) {
            if (null != filters.get(i)) {
                restrictions.put(columns.m_filterTags[i], filters.get(i));
            }
        }
        if (null != tableType) {
            restrictions.put(MetadataSourceColumnTag.TABLE_TYPE, tableType);
        }
        return new MetadataResultSet(makeNewMetadataSource(id, restrictions, null, null, false), columns);
    }

    public IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> filters, String tableType,
        String spec, boolean shouldCombineFilters, OrderType orderType) throws ErrorException
    {
        return makeNewMetadataResult(id, filters, tableType, spec, shouldCombineFilters);
    }

    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> filter, String orderBy, String order, boolean hasPasswordCol)
        throws ErrorException;

    public abstract ICoercionHandler createCoercionHandler();

    public abstract DSIExtOperationHandlerFactory createOperationHandlerFactory();

    public abstract StoredProcedure openProcedure(String catalog, String schema, String name) throws ErrorException;

    public abstract DSIExtJResultSet openTable(String catalog, String schema, String tableName,
        OpenTableType openType) throws ErrorException;
}
