// Stand-in for the absent host SDK: how a type can be used in a WHERE clause; the ordinal is the JDBC code.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum Searchable
{
    PREDICATE_NONE, PREDICATE_CHAR, PREDICATE_BASIC, SEARCHABLE
}
