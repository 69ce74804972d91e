// Stand-in for the absent host SDK: the order a catalog listing is sorted in.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum OrderType
{
    NONE
}
