// Stand-in for the absent host SDK: how a table is opened.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

public enum OpenTableType
{
    READ_ONLY, READ_WRITE
}
