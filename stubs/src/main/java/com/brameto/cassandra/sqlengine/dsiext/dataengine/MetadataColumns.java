// Stand-in for the absent host SDK: the JDBC columns of each catalog listing, each read from a
// column of the driver's metadata source (none: always NULL), and the columns its positional
// filters restrict.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceID;

import static com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

final class MetadataColumns
{
    private static final MetadataSourceColumnTag[] TABLE_FILTERS = {CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, COLUMN_NAME};
    private static final MetadataSourceColumnTag[] KEY_FILTERS = {PRIMARY_KEY_CATALOG_NAME, PRIMARY_KEY_SCHEMA_NAME,
        PRIMARY_KEY_TABLE_NAME, FOREIGN_KEY_CATALOG_NAME, FOREIGN_KEY_SCHEMA_NAME, FOREIGN_KEY_TABLE_NAME};

    final String[] m_names;
    final MetadataSourceColumnTag[] m_tags;
    final MetadataSourceColumnTag[] m_filterTags;

    private MetadataColumns(MetadataSourceColumnTag[] filterTags, Object... namesAndTags)
    {
        m_filterTags = filterTags;
        m_names = new String[namesAndTags.length / 2];
        m_tags = new MetadataSourceColumnTag[namesAndTags.length / 2];
        for (int i = 0; i < m_names.length; i++) {
            m_names[i] = (String) namesAndTags[2 * i];
            m_tags[i] = (MetadataSourceColumnTag) namesAndTags[2 * i + 1];
        }
    }

    static MetadataColumns of(MetadataSourceID id)
    {
        switch (id) {
            case CATALOG_ONLY:
                return new MetadataColumns(TABLE_FILTERS, "TABLE_CAT", CATALOG_NAME);
            case SCHEMA_ONLY:
            case CATALOG_SCHEMA_ONLY:
                return new MetadataColumns(TABLE_FILTERS, "TABLE_SCHEM", SCHEMA_NAME, "TABLE_CATALOG", CATALOG_NAME);
            case TABLES:
                return new MetadataColumns(TABLE_FILTERS, "TABLE_CAT", CATALOG_NAME, "TABLE_SCHEM", SCHEMA_NAME,
                    "TABLE_NAME", TABLE_NAME, "TABLE_TYPE", TABLE_TYPE, "REMARKS", REMARKS, "TYPE_CAT", null,
                    "TYPE_SCHEM", null, "TYPE_NAME", null, "SELF_REFERENCING_COL_NAME", null, "REF_GENERATION", null);
            case TABLETYPE_ONLY:
                return new MetadataColumns(TABLE_FILTERS, "TABLE_TYPE", TABLE_TYPE);
            case COLUMNS:
                return new MetadataColumns(TABLE_FILTERS, "TABLE_CAT", CATALOG_NAME, "TABLE_SCHEM", SCHEMA_NAME,
                    "TABLE_NAME", TABLE_NAME, "COLUMN_NAME", COLUMN_NAME, "DATA_TYPE", DATA_TYPE,
                    "TYPE_NAME", DATA_TYPE_NAME, "COLUMN_SIZE", COLUMN_SIZE, "BUFFER_LENGTH", BUFFER_LENGTH,
                    "DECIMAL_DIGITS", DECIMAL_DIGITS, "NUM_PREC_RADIX", NUM_PREC_RADIX, "NULLABLE", NULLABLE,
                    "REMARKS", REMARKS, "COLUMN_DEF", COLUMN_DEF, "SQL_DATA_TYPE", SQL_DATA_TYPE,
                    "SQL_DATETIME_SUB", SQL_DATETIME_SUB, "CHAR_OCTET_LENGTH", CHAR_OCTET_LENGTH,
                    "ORDINAL_POSITION", ORDINAL_POSITION, "IS_NULLABLE", IS_NULLABLE, "SCOPE_CATALOG", null,
                    "SCOPE_SCHEMA", null, "SCOPE_TABLE", null, "SOURCE_DATA_TYPE", null,
                    "IS_AUTOINCREMENT", IS_AUTOINCREMENT, "IS_GENERATEDCOLUMN", IS_GENERATEDCOLUMN);
            case PRIMARY_KEYS:
                return new MetadataColumns(KEY_FILTERS, "TABLE_CAT", PRIMARY_KEY_CATALOG_NAME,
                    "TABLE_SCHEM", PRIMARY_KEY_SCHEMA_NAME, "TABLE_NAME", PRIMARY_KEY_TABLE_NAME,
                    "COLUMN_NAME", PRIMARY_KEY_COLUMN_NAME, "KEY_SEQ", KEY_SEQ, "PK_NAME", PRIMARY_KEY_NAME);
            case FOREIGN_KEYS:
                return new MetadataColumns(KEY_FILTERS, "PKTABLE_CAT", PRIMARY_KEY_CATALOG_NAME,
                    "PKTABLE_SCHEM", PRIMARY_KEY_SCHEMA_NAME, "PKTABLE_NAME", PRIMARY_KEY_TABLE_NAME,
                    "PKCOLUMN_NAME", PRIMARY_KEY_COLUMN_NAME, "FKTABLE_CAT", FOREIGN_KEY_CATALOG_NAME,
                    "FKTABLE_SCHEM", FOREIGN_KEY_SCHEMA_NAME, "FKTABLE_NAME", FOREIGN_KEY_TABLE_NAME,
                    "FKCOLUMN_NAME", FOREIGN_KEY_COLUMN_NAME, "KEY_SEQ", KEY_SEQ,
                    "UPDATE_RULE", FOREIGN_KEY_UPDATE_RULE, "DELETE_RULE", FOREIGN_KEY_DELETE_RULE,
                    "FK_NAME", FOREIGN_KEY_NAME, "PK_NAME", PRIMARY_KEY_NAME, "DEFERRABILITY", DEFERRABILITY);
            default:
                return new MetadataColumns(TABLE_FILTERS, "TYPE_NAME", DATA_TYPE_NAME, "DATA_TYPE", DATA_TYPE,
                    "PRECISION", COLUMN_SIZE, "LITERAL_PREFIX", LITERAL_PREFIX, "LITERAL_SUFFIX", LITERAL_SUFFIX,
                    "CREATE_PARAMS", CREATE_PARAM, "NULLABLE", NULLABLE, "CASE_SENSITIVE", CASE_SENSITIVE,
                    "SEARCHABLE", SEARCHABLE, "UNSIGNED_ATTRIBUTE", UNSIGNED_ATTRIBUTE,
                    "FIXED_PREC_SCALE", FIXED_PREC_SCALE, "AUTO_INCREMENT", AUTO_UNIQUE,
                    "LOCAL_TYPE_NAME", LOCAL_TYPE_NAME, "MINIMUM_SCALE", MINIMUM_SCALE,
                    "MAXIMUM_SCALE", MAXIMUM_SCALE, "SQL_DATA_TYPE", SQL_DATA_TYPE,
                    "SQL_DATETIME_SUB", SQL_DATETIME_SUB, "NUM_PREC_RADIX", NUM_PREC_RADIX,
                    "INTERVAL_PRECISION", INTERVAL_PRECISION);
        }
    }
}
