// Stand-in for the absent host SDK: the description of one result or table column.
package com.brameto.cassandra.dsi.dataengine.interfaces;

import com.brameto.cassandra.dsi.dataengine.utilities.Nullable;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;

public interface IColumn
{
    String getName();

    String getLabel();

    String getCatalogName();

    String getSchemaName();

    String getTableName();

    TypeMetadata getTypeMetadata();

    long getColumnLength();

    Nullable getNullable();
}
