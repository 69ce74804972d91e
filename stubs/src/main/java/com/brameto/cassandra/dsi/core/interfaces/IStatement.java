// Stand-in for the absent host SDK: a statement that runs queries through its data engine.
package com.brameto.cassandra.dsi.core.interfaces;

import com.brameto.cassandra.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.cassandra.support.exceptions.ErrorException;

public interface IStatement
{
    IDataEngine createDataEngine() throws ErrorException;

    void close();
}
