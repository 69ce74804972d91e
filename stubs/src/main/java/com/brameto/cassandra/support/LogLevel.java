// Stand-in for the absent host SDK: log levels, from most to least severe.
package com.brameto.cassandra.support;

public enum LogLevel
{
    OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE
}
