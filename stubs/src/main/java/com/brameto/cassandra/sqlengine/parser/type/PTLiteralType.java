// Stand-in for the absent host SDK: the kinds of literal in a SQL statement.
package com.brameto.cassandra.sqlengine.parser.type;

public enum PTLiteralType
{
    CHARSTR, USINT, DECIMAL, APPROXNUM, DATE, TIME, TIMESTAMP, NULL
}
