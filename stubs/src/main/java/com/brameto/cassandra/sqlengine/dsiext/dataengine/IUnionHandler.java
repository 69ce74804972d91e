// Stand-in for the absent host SDK: takes UNION into a table; the driver offers none.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

public interface IUnionHandler
{
}
