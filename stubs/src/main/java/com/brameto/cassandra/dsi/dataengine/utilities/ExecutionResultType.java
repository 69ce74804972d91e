// Stand-in for the absent host SDK: the kinds of result a statement gives.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum ExecutionResultType
{
    RESULT_SET, ROW_COUNT
}
