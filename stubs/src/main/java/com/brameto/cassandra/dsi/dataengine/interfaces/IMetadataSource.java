// Stand-in for the absent host SDK: the rows of a catalog listing, read one row at a time.
package com.brameto.cassandra.dsi.dataengine.interfaces;

import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.support.exceptions.ErrorException;

public interface IMetadataSource
{
    void close();

    void closeCursor() throws ErrorException;

    boolean getMetadata(MetadataSourceColumnTag column, long offset, long maxSize, DataWrapper data)
        throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    boolean moveToNextRow() throws ErrorException;
}
