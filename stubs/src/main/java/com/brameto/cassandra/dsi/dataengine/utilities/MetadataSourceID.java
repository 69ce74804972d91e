// Stand-in for the absent host SDK: the catalog listings a data engine makes.
package com.brameto.cassandra.dsi.dataengine.utilities;

public enum MetadataSourceID
{
    CATALOG_ONLY, CATALOG_SCHEMA_ONLY, SCHEMA_ONLY, COLUMNS, TABLES, TABLETYPE_ONLY, TYPE_INFO, PRIMARY_KEYS, FOREIGN_KEYS
}
