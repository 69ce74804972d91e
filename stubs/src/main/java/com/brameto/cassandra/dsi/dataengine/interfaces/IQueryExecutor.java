// Stand-in for the absent host SDK: runs one prepared query with its parameter sets.
package com.brameto.cassandra.dsi.dataengine.interfaces;

import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.support.IWarningListener;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Declares cancellation, parameter pushing and metadata, execution with contexts and a warning
 * listener, and fetching results for a prepared query.
 */
public interface IQueryExecutor
{
    void cancelExecute() throws ErrorException;

    void clearCancel();

    void clearPushedParamData() throws ErrorException;

    void close();

    void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException;

    void finalizePushedParamData() throws ErrorException;

    ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    int getNumParams() throws ErrorException;

    ExecutionResults getResults() throws ErrorException;

    void pushParamData(int paramId, ParameterInputValue value) throws ErrorException;

    void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes) throws ErrorException;
}
