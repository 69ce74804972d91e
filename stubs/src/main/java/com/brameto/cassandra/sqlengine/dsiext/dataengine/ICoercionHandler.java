// Stand-in for the absent host SDK: the rules the SQL engine coerces types by.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

public interface ICoercionHandler
{
}
