// Stand-in for the absent host SDK: a connection to the data store, made from connection keys.
package com.brameto.cassandra.dsi.core.interfaces;

import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.Map;

public interface IConnection
{
    /** Connects with the keys and values of a connection string. */
    void connect(Map<String, String> settings) throws ErrorException;

    void disconnect() throws ErrorException;

    IStatement createStatement() throws ErrorException;

    void close();
}
