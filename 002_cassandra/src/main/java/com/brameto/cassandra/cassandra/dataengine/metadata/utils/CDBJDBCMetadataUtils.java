package com.brameto.cassandra.cassandra.dataengine.metadata.utils;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCVirtualTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.KeyspaceMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.Metadata;
import com.brameto.cassandra.shaded.datastax.driver.core.TableMetadata;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility functions for metadata lookups.
 */
public class CDBJDBCMetadataUtils
{
    /**
     * Gets the catalog. Validates a user specified catalog name. The name of
     * the single catalog in Cassandra is set to "cassandra".
     *
     * @param catalogName catalog name to validate
     * @param settings connection settings.
     * @return "cassandra" if catalogName is null or matches. null otherwise.
     */
    public static String getCatalog(String catalogName,
                                    CDBJDBCConnectionSettings settings) {
        // Stays null unless the name passes the check below, so a non-matching catalog gives null
        // instead of an exception.
        String catalog = null;

        // Catalog name must match "cassandra" if specified.
        if (catalogName == null
                || (settings.m_enableCaseSensitive
                        && catalogName.equals("cassandra"))
                || (!settings.m_enableCaseSensitive
                        && catalogName.equalsIgnoreCase("cassandra"))) {

            // Catalog name in Cassandra Driver is only displayed as "cassandra"
            catalog = "cassandra";
        }

        return catalog;
    }

    /**
     * Gets the schema. Validates a user specified schema name or retrieves all of
     * the schema names if schema name is not specified.
     *
     * @param cassMetadata Cassandra Metadata containing all the metadata related to keyspaces.
     * @param schemaName User specified schema name.
     * @param settings connection settings.
     * @return List of keyspaces.
     */
    public static List<KeyspaceMetadata> getSchema(Metadata
                                                       cassMetadata, String schemaName,
                                                   CDBJDBCConnectionSettings settings) {
        KeyspaceMetadata resultKeyspace = null;
        // Stays null only if schemaName is non-null and the code below fails to assign it;
        // otherwise a list is always returned.
        List<KeyspaceMetadata> resultKeyspaces = null;

        if (null != schemaName) {
            resultKeyspaces = new ArrayList<>();

            // An empty schema name gives an empty list. Only null means "all schemas".
            if(0 < schemaName.length()) {
                // If schema is not empty string, search by schema name.
                // Generate Cassandra name using case sensitivity connection flag
                resultKeyspace = cassMetadata.getKeyspace(CDBJDBCUtils.cassNameGenerator(schemaName,
                                                                    settings.m_enableCaseSensitive));

                // An unknown keyspace gives an empty list, not null.
                if(null != resultKeyspace)
                {
                    resultKeyspaces.add(resultKeyspace);
                }
            }
        } else {
            // Get all the schemas
            resultKeyspaces = cassMetadata.getKeyspaces();
        }

        return resultKeyspaces;
    }

    /**
     * Gets a list of tables in a keyspace.
     *
     * @param keySpace keyspace to get the tables from.
     * @param tableName Table name filter. Can be null.
     * @param settings connection settings.
     * @return List of tables in keyspace matching the tableName.
     * @throws ErrorException
     */
    public static List<ICDBJDBCTableMetadata>
        getTables(KeyspaceMetadata keySpace, String tableName,
                  CDBJDBCConnectionSettings settings) throws
        ErrorException {
        List<ICDBJDBCTableMetadata> tables = new ArrayList<ICDBJDBCTableMetadata>();

        // Kept for the virtual table lookup below, which needs the full requested name including
        // the separator.
        String tableNameOriginal = tableName;

        // Only derive virtual tables in query modes 2 and 0.
        boolean enableVirtualTables = (2 == settings.m_queryMode ||
                                           0 == settings.m_queryMode);

        if (null == tableName || 0 >= tableName.length()) {
            // If tableName is null or empty string, get all of the tables.
            for (TableMetadata table : keySpace.getTables()) {
                CDBJDBCTableMetadata newCDBJDBCTableMetadata =
                        new CDBJDBCTableMetadata(table, settings);

                // deriveVirtualTables hides the collection columns on this same object. The base
                // table added next is therefore already stripped of them.
                if (enableVirtualTables && 0 < newCDBJDBCTableMetadata.getCollectionColumns().size()) {
                    tables.addAll(deriveVirtualTables(newCDBJDBCTableMetadata, settings));
                }

                // Always return the base table metadata.
                tables.add(newCDBJDBCTableMetadata);
            }
        }
        // Named table
        else if (0 < tableName.length()) {
            TableMetadata table = keySpace.getTable(
                CDBJDBCUtils.cassNameGenerator(tableName, settings.m_enableCaseSensitive));

            // Found a base table?
            if (null != table) {
                CDBJDBCTableMetadata newCDBJDBCTableMetadata = new CDBJDBCTableMetadata(table, settings);

                // Hides the same collection columns that a full listing would hide, so a named
                // lookup matches the unfiltered result.
                if (enableVirtualTables) {
                    // Hide all collection columns.
                    newCDBJDBCTableMetadata.hideComplexTypesColumn();
                }

                tables.add(newCDBJDBCTableMetadata);
            }

            // If no base table matched, the name may refer to a virtual table:
            // look up its parent table by the part before the separator.
            if (null == table && tableNameOriginal.contains(settings.m_vtTableNameSeparator)) {
                // Splits at the first separator only. If the parent name itself contains the
                // separator, the prefix will not match it.
                table = keySpace.getTable(
                        CDBJDBCUtils.cassNameGenerator(
                                tableNameOriginal.substring(0, tableNameOriginal.indexOf(
                                        settings.m_vtTableNameSeparator)),
                                        settings.m_enableCaseSensitive));

                // Found the base table, return virtual sub-tables?
                if (null != table) {
                    CDBJDBCTableMetadata newCDBJDBCTableMetadata
                            = new CDBJDBCTableMetadata(table, settings);

                    // With virtual tables disabled, a name that only matches as a virtual table
                    // returns an empty list.
                    if (enableVirtualTables) {
                        // User asked for virtual tables. Return only the matched virtual table.
                        List<ICDBJDBCTableMetadata> virtualTables =
                                deriveVirtualTables(newCDBJDBCTableMetadata, settings);

                        // Only the first matching virtual table is returned.
                        for (ICDBJDBCTableMetadata tableMetadata : virtualTables) {
                            String targetTableName = tableMetadata.getName();

                            if (settings.m_enableCaseSensitive &&
                                    targetTableName.equals(tableNameOriginal)) {
                                tables.add(tableMetadata);
                                break;
                            } else if (!settings.m_enableCaseSensitive
                                    && tableMetadata.getName().equalsIgnoreCase(tableNameOriginal)) {
                                tables.add(tableMetadata);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return tables;
    }

    /**
     * Derives virtual tables from Cassandra collection columns.
     * @param baseCDBJDBCTableMetadata CDBJDBCTableMetadata base table column metadata
     * objects.
     * @param settings connection settings.
     * @return List of ICDBJDBCTableMetadata virtual tables.
     */
    private static List<ICDBJDBCTableMetadata>
    deriveVirtualTables(final CDBJDBCTableMetadata baseCDBJDBCTableMetadata,
                        CDBJDBCConnectionSettings settings)
            throws ErrorException {
        List<ICDBJDBCTableMetadata> virtualTables = new ArrayList<ICDBJDBCTableMetadata>();

        // hide columns that will have their own table
        baseCDBJDBCTableMetadata.hideComplexTypesColumn();

        // create a virtual table for each collection column in the base table
        for (ColumnMetadata collectionColumn : baseCDBJDBCTableMetadata.getCollectionColumns()) {
            virtualTables.add(new CDBJDBCVirtualTableMetadata(baseCDBJDBCTableMetadata,
                                                              collectionColumn,
                                                              settings));
        }

        return virtualTables;
    }
}
