// Stand-in for the absent host SDK: log levels, from most to least severe.
package com.brameto.cassandra.support;

public enum LogLevel
{
    OFF, ERROR, INFO, DEBUG, TRACE
}
