// Stand-in for the absent host SDK: takes a row limit (TOP n, LIMIT n) into a table.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

public interface ITopHandler
{
    /** True when the table takes the limit. */
    boolean passdown(long limit);

    /** The table with the limit taken in, or null when it was not. */
    DSIExtJResultSet takeResult();
}
