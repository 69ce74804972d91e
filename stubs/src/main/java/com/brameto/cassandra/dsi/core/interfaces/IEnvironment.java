// Stand-in for the absent host SDK: an environment that holds a driver's connections.
package com.brameto.cassandra.dsi.core.interfaces;

import com.brameto.cassandra.support.exceptions.ErrorException;

public interface IEnvironment
{
    IConnection createConnection() throws ErrorException;

    void close();
}
