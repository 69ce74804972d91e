// Stand-in for the absent host SDK: the row count a statement reports.
package com.brameto.cassandra.dsi.dataengine.interfaces;

import com.brameto.cassandra.support.exceptions.ErrorException;

public interface IRowCountResult
{
    void close();

    long getRowCount() throws ErrorException;

    boolean hasRowCount();
}
