// Stand-in for the absent host SDK: prepares queries and makes catalog listings for a statement.
package com.brameto.cassandra.dsi.dataengine.interfaces;

import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;

public interface IDataEngine
{
    IQueryExecutor prepare(String query) throws ErrorException;

    void setDirectExecute();

    IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> filters, String tableType,
        String spec, boolean shouldCombineFilters) throws ErrorException;
}
