// Stand-in for the absent host SDK: the kinds of cursor a table can be read with.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum CursorType
{
    FORWARD_ONLY
}
