package com.brameto.cassandra.cassandra.dataengine.metadata.utils;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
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
import java.util.Collection;
import java.util.List;

/**
 * A helper class that can be used to manipulate the derived metadata objects.
 */
public class CDBJDBCMetadataUtils {
    /**
     * Helper method, returns catalog name if it matches the given name.
     * @param schemaName name to compare with the catalog name stored in the connection settings.
     * @param cdbjdbcConnectionSettings connection settings of this CDBJDBCSchemaMetadata.
     * @return catalog name, or null if it does not match.
     */
    public static String getCatalog(String schemaName, CDBJDBCConnectionSettings cdbjdbcConnectionSettings) {
        // A null schemaName always yields the catalog. A non-null name yields it only on a match,
        // compared with or without case according to m_enableCaseSensitive.
        String catalog = cdbjdbcConnectionSettings.m_catalog;
        if (null != schemaName) {
            // Example: with catalog "Cassandra", the name "cassandra" matches when case
            // sensitivity is off and gives null when it is on.
            if ((cdbjdbcConnectionSettings.m_enableCaseSensitive
                    && !schemaName.equals(cdbjdbcConnectionSettings.m_catalog))
                    || (!cdbjdbcConnectionSettings.m_enableCaseSensitive
                    && !schemaName.equalsIgnoreCase(cdbjdbcConnectionSettings.m_catalog))) {
                catalog = null;
            }
        }
        return catalog;
    }

    /**
     * Helper method, returns DataStax Cql keyspace metadata if keyspaceName is provided else, returns the keyspace
     * metadata of all associated keyspaces.
     * @param cdbjdbcMetadata the DataStax Metadata object.
     * @param keyspaceName name of the keyspace to retrieve metadata for or null if retrieve for all keyspaces.
     * @param cdbjdbcConnectionSettings connection settings of the intended object.
     * @return list of KeyspaceMetadata.
     */
    public static List<KeyspaceMetadata> getSchema(
            Metadata cdbjdbcMetadata,
            String keyspaceName,
            CDBJDBCConnectionSettings cdbjdbcConnectionSettings) {
        KeyspaceMetadata schemaMetadata = null;
        List<KeyspaceMetadata> schemas;
        // A null name returns the driver's full keyspace list. An empty or unknown name returns an
        // empty list.
        if (null != keyspaceName) {
            schemas = new ArrayList<KeyspaceMetadata>();
            if (0 < keyspaceName.length()) {
                // The name is normalized with cassNameGenerator using the case setting before the
                // lookup.
                schemaMetadata = cdbjdbcMetadata.getKeyspace(
                        CDBJDBCUtils.cassNameGenerator(
                                keyspaceName, cdbjdbcConnectionSettings.m_enableCaseSensitive));
                if (null != schemaMetadata) {
                    schemas.add(schemaMetadata);
                }
            }
        } else {
            schemas = cdbjdbcMetadata.getKeyspaces();
        }
        return schemas;
    }

    /**
     * Helper method, returns Virtual table metadata of the passedInTableMetadata.
     * @param cdbjdbcTableMetadata CDBJDBC Table object.
     * @param cdbjdbcConnectionSettings connection settings of this CQL DAO object.
     * @return List<ICDBJDBCTableMetadata>.
     * @throws ErrorException on error.
     */
    private static List<ICDBJDBCTableMetadata> deriveVirtualTables(
            CDBJDBCTableMetadata cdbjdbcTableMetadata,
            CDBJDBCConnectionSettings cdbjdbcConnectionSettings) throws ErrorException {
        List<ICDBJDBCTableMetadata> result = new ArrayList<ICDBJDBCTableMetadata>();
        // This hides the complex-type columns on the base table object itself, so the caller's
        // table is changed.
        cdbjdbcTableMetadata.hideComplexTypesColumn();
        for (ColumnMetadata collectionColumn : cdbjdbcTableMetadata.getCollectionColumns()) {
            result.add(new CDBJDBCVirtualTableMetadata(cdbjdbcTableMetadata, collectionColumn,
                    cdbjdbcConnectionSettings));
        }
        return result;
    }

    /**
     * Helper method, returns List<ICDBJDBCTableMetadata> if the given  table have any virtual tables,
     * else return normal table.
     * @param cdbjdbcKeyspaceMetadata DataStax KeyspaceMetadata object.
     * @param tableName name of the Table.
     * @param cdbjdbcConnectionSettings connection settings of the CDBJDBCTableMetadata.
     * @return List of ICDBJDBCTableMetadata.
     * @throws ErrorException on error.
     */
    public static List<ICDBJDBCTableMetadata> getTables(
            KeyspaceMetadata cdbjdbcKeyspaceMetadata,
            String tableName,
            CDBJDBCConnectionSettings cdbjdbcConnectionSettings) throws ErrorException {
        List<ICDBJDBCTableMetadata> tables = new ArrayList<ICDBJDBCTableMetadata>();
        TableMetadata tableMetadata = null;
        CDBJDBCTableMetadata cdbjdbcTableMetadata = null;
        String originalTableName = tableName;
        // virtual tables are derived only for query modes 0 and 2
        boolean isDeriveVT = (SettingsKeys.SQL_WITH_CQL_FALLBACK_QUERY_MODE == cdbjdbcConnectionSettings.m_queryMode
                || SettingsKeys.SQL_QUERY_MODE == cdbjdbcConnectionSettings.m_queryMode) ? true : false;

        // A null or empty tableName lists every table in the keyspace.
        if ((null != tableName) && (0 < tableName.length())) {
            if (0 < tableName.length()) {
                tableMetadata = cdbjdbcKeyspaceMetadata.getTable(
                        CDBJDBCUtils.cassNameGenerator(
                                tableName, cdbjdbcConnectionSettings.m_enableCaseSensitive));
                if (null != tableMetadata) {
                    cdbjdbcTableMetadata = new CDBJDBCTableMetadata(tableMetadata, cdbjdbcConnectionSettings);
                    if (isDeriveVT) {
                        // An exact base-table match returns only that table, never its virtual
                        // tables.
                        cdbjdbcTableMetadata.hideComplexTypesColumn();
                    }
                    tables.add(cdbjdbcTableMetadata);
                }
                // if the tableName is a virtual table, search its base table now.
                // e.g. GET extensions$47644595-949e-47e6-819a-8d75ad86b21b$SET_VT_CNT_OF_[random_name]
                // will try to match the passed in VT name with existed VT
                if (null == tableMetadata && tableName.contains(
                        cdbjdbcConnectionSettings.m_vtTableNameSeparator)) {
                    tableName = tableName.substring(0,
                            tableName.indexOf(cdbjdbcConnectionSettings.m_vtTableNameSeparator));
                    tableMetadata = cdbjdbcKeyspaceMetadata.getTable(
                            CDBJDBCUtils.cassNameGenerator(
                                    tableName, cdbjdbcConnectionSettings.m_enableCaseSensitive));
                    if (null != tableMetadata) {
                        cdbjdbcTableMetadata = new CDBJDBCTableMetadata(tableMetadata, cdbjdbcConnectionSettings);
                        if (isDeriveVT) {
                            List<ICDBJDBCTableMetadata> vtList = deriveVirtualTables(
                                    cdbjdbcTableMetadata, cdbjdbcConnectionSettings);
                            for (ICDBJDBCTableMetadata vt : vtList) {
                                String vtName = vt.getName();
                                // Only the first matching virtual table is added; the base table
                                // itself is not. If none matches, the list is empty.
                                if ((cdbjdbcConnectionSettings.m_enableCaseSensitive
                                        && vtName.equals(originalTableName))) {
                                    tables.add(vt);
                                    return tables;
                                }
                                if (!cdbjdbcConnectionSettings.m_enableCaseSensitive
                                        && vt.getName().equalsIgnoreCase(originalTableName)) {
                                    tables.add(vt);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Collection<TableMetadata> tableCollection = cdbjdbcKeyspaceMetadata.getTables();
            List<ICDBJDBCTableMetadata> vtList;
            for (TableMetadata datastaxCQLTableMetadata : tableCollection) {
                cdbjdbcTableMetadata = new CDBJDBCTableMetadata(datastaxCQLTableMetadata, cdbjdbcConnectionSettings);
                // Tables without collection columns skip derivation, so hideComplexTypesColumn is
                // not called for them.
                if (isDeriveVT && 0 < cdbjdbcTableMetadata.getCollectionColumns().size()) {
                    vtList = deriveVirtualTables(cdbjdbcTableMetadata, cdbjdbcConnectionSettings);
                    tables.addAll(vtList);
                }
                // Each base table is added after its virtual tables.
                tables.add(cdbjdbcTableMetadata);
            }
        }
        return tables;
    }

}
