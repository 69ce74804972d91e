// Stand-in for the absent host SDK: whether a column takes NULL; the ordinal is the JDBC code.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum Nullable
{
    NO_NULLS, NULLABLE, UNKNOWN
}
