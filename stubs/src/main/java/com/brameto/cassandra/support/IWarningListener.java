// Stand-in for the absent host SDK: receives warnings posted while a statement runs.
package com.brameto.cassandra.support;

public interface IWarningListener
{
    void postWarning(String warning);
}
