// Stand-in for the absent host SDK: a stored procedure; the driver opens none.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

public abstract class StoredProcedure
{
}
