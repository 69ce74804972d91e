// Stand-in for the absent host SDK: the base of a driver's connection key names.
package com.brameto.cassandra.jdbc.common;

public class CommonJDBCPropertyKey
{
}
