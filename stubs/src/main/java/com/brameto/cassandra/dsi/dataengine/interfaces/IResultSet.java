// Stand-in for the absent host SDK: rows a statement returns, read one row at a time.
package com.brameto.cassandra.dsi.dataengine.interfaces;

import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;

public interface IResultSet
{
    void close();

    void closeCursor() throws ErrorException;

    /**
     * Copies the value of a column of the current row into the wrapper, starting at the offset
     * and at most maxSize long (-1: whole value); true when more of the value remains.
     */
    boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException;

    long getRowCount() throws ErrorException;

    boolean hasRowCount();

    ArrayList<? extends IColumn> getSelectColumns() throws ErrorException;

    boolean moveToNextRow() throws ErrorException;

    boolean getDataNeeded(int column);

    void setDataNeeded(int column, boolean isDataNeeded);

    boolean hasMoreRows() throws ErrorException;

    boolean supportsHasMoreRows();
}
