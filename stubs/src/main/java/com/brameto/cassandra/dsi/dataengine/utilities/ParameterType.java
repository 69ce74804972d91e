// Stand-in for the absent host SDK: the direction of a query parameter.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum ParameterType
{
    INPUT
}
