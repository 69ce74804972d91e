// Stand-in for the absent host SDK: keys of the JDBC layer's messages.
package com.brameto.cassandra.exceptions;

public enum JDBCMessageKey
{
    INVALID_COLUMN_INDEX
}
