package com.brameto.cassandra.cassandra.dataengine.metadata;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.utils.CDBJDBCMetadataUtils;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.shaded.datastax.driver.core.KeyspaceMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.Metadata;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.Pair;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class handles providing metadata for primary keys and foreign keys on a set of table(s).
 * The information will be returned in the following order: PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME,
 * FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME,
 * DEFERRABILITY
 */

public class CDBJDBCForeignKeysMetadataSource implements IMetadataSource
{
    // Holds the logger from the connection.
    private ILogger m_logger;

    // Holds the connection settings from the connection.
    private CDBJDBCConnectionSettings m_settings;

    // Which row of metadata we are currently dealing with.
    private int m_currentIndex = 0;

    /**
     * The foreign key rows gathered during object construction.
     */
    private List<ForeignKeyInfo> m_foreignKeys;

    // Make sure the caller calls moveToNextRow before retrieving data
    private boolean m_hasStartedFetch;

    /**
     * Constructor for CDB Foreign Keys metadata source class.
     * 
     * @param logger
     *            The logger instance used by the statement creating this
     *            metadata source.
     * @param metadata
     *            Metadata instance for the data being gathered.
     * @param sourceNameMap
     *            The map of source types to available source names.
     * @param settings
     *            The connection settings instance for this connection.
     * @throws ErrorException
     */
    public  CDBJDBCForeignKeysMetadataSource(
        ILogger logger,
        Metadata metadata,
        Map<MetadataSourceColumnTag, String> sourceNameMap,
        CDBJDBCConnectionSettings settings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger);

        // Created before any early return in initializeData, so a filter that matches nothing
        // leaves an empty list and moveToNextRow returns false on its first call.
        m_foreignKeys = new ArrayList<ForeignKeyInfo>();
        m_hasStartedFetch = false;

        m_logger = logger;

        m_settings = settings;

        // Must run after m_settings is assigned, because the catalog, schema and table lookups and
        // every stored row read it.
        initializeData(metadata, sourceNameMap);
    }
    
    /**
     * {@inheritDoc}
     * Notes : even if an exception is thrown, the resources should still be freed as much as possible.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            // Only the fetch flag is reset. The gathered rows stay, so a later moveToNextRow
            // starts again from row 0.
            closeCursor();
        }
        catch (ErrorException e)
        {
            // Ignored; closing continues regardless.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // The next moveToNextRow sees the cleared flag and sets m_currentIndex back to 0 instead
        // of advancing.
        m_hasStartedFetch = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMetadata(
        MetadataSourceColumnTag columnTag, 
        long offset, 
        long byteBufferLength, 
        DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, byteBufferLength);

        // Reads the row at m_currentIndex, so callers must first get true from moveToNextRow. On
        // an empty list or past the end, ArrayList.get throws IndexOutOfBoundsException.
        switch (columnTag)
        {
            case PRIMARY_KEY_CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_pkTableCatalog, data, offset,
                    byteBufferLength);
            case PRIMARY_KEY_SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_pkTableSchema, data, offset,
                    byteBufferLength);
            case PRIMARY_KEY_TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_pkTableName, data, offset,
                    byteBufferLength);
            case PRIMARY_KEY_COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_pkColumnName, data, offset,
                    byteBufferLength);
            // Key names are never gathered, so PK_NAME and FK_NAME always come back as SQL NULL.
            case PRIMARY_KEY_NAME:
                data.setNull(Types.VARCHAR);
                return false;
            case FOREIGN_KEY_CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_fkTableCatalog, data, offset,
                    byteBufferLength);
            case FOREIGN_KEY_SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_fkTableSchema, data, offset,
                    byteBufferLength);
            case FOREIGN_KEY_TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_fkTableName, data, offset,
                    byteBufferLength);
            case FOREIGN_KEY_COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_foreignKeys.get(m_currentIndex).m_fkColumnName, data, offset,
                    byteBufferLength);
            case FOREIGN_KEY_NAME:
                data.setNull(Types.VARCHAR);
                return false;
            // These short values are the fixed ones written by addImportedKeyInfos and
            // addExportedKeyInfos.
            case FOREIGN_KEY_UPDATE_RULE:
                data.setSmallInt(m_foreignKeys.get(m_currentIndex).m_updateRule);
                return false;
            case FOREIGN_KEY_DELETE_RULE:
                data.setSmallInt(m_foreignKeys.get(m_currentIndex).m_deleteRule);
                return false;
            case DEFERRABILITY:
                data.setSmallInt(m_foreignKeys.get(m_currentIndex).m_deferrability);
                return false;
            case KEY_SEQ:
                data.setSmallInt(m_foreignKeys.get(m_currentIndex).m_keySeq);
                return false;
            default:
                throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[] { columnTag.toString() });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // True only when a row exists after the current one. With 3 rows, index 1 gives true and
        // index 2 gives false.
        return (m_currentIndex + 1 < m_foreignKeys.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // The first call after construction or closeCursor lands on index 0, and every later call
        // advances by one.
        if (m_hasStartedFetch)
        {
            ++m_currentIndex;
        }
        else
        {
            m_hasStartedFetch = true;
            m_currentIndex = 0;
        }

        // Once past the end this stays false, and further calls keep increasing the index.
        return (m_currentIndex < m_foreignKeys.size());
    }

    /**
     * Initializes the metadata source by retrieving and storing all metadata to be
     * served.
     * 
     * @param metadata
     *            The driver metadata object used for the metadata retrieval.
     * @param sources
     *            The source names to search for.
     * @throws ErrorException
     */
    private void initializeData(Metadata metadata, Map<MetadataSourceColumnTag, String> sources) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        String pkCatalogName = sources.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME);
        String fkCatalogName = sources.get(MetadataSourceColumnTag.FOREIGN_KEY_CATALOG_NAME);

        // Check if catalog is valid
        // Cannot require both catalog to be null or non null because one can be null and other valid.
        String pkCatalog = CDBJDBCMetadataUtils.getCatalog(pkCatalogName, m_settings);
        String fkCatalog = CDBJDBCMetadataUtils.getCatalog(fkCatalogName, m_settings);
        // Each side's catalog is checked on its own. Rows are gathered when either matches, and
        // none when both fail.
        if (null == pkCatalog && null == fkCatalog)
        {
            return;
        }

        String pkSchemaName = sources.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME);
        String fkSchemaName = sources.get(MetadataSourceColumnTag.FOREIGN_KEY_SCHEMA_NAME);

        // check if schemas are the same
        if(null != pkSchemaName && null != fkSchemaName) 
        {
            // Both key sides are written with the same keyspace name, so schema filters that
            // differ can never match and the result stays empty. The comparison follows the case
            // sensitivity setting.
            if(m_settings.m_enableCaseSensitive && !pkSchemaName.equals(fkSchemaName))
            {
                return;
            }
            else if (!m_settings.m_enableCaseSensitive && !pkSchemaName.equalsIgnoreCase(fkSchemaName)) 
            {
                return;
            }
        }

        // Use whichever schema name was given, preferring the primary key one.
        if(null != pkSchemaName || null != fkSchemaName) 
        {
            pkSchemaName = (null != pkSchemaName) ? pkSchemaName : fkSchemaName;
        }

        // Only one schema name is looked up. The check above ensures the other one, if given,
        // names the same keyspace.
        List<KeyspaceMetadata> schemas = CDBJDBCMetadataUtils.getSchema(metadata, pkSchemaName,m_settings);

        String tablePrimaryKeyName = sources.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME);
        String tableForeignKeyName = sources.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME);

        for (KeyspaceMetadata schema : schemas)
        {
            List<ICDBJDBCTableMetadata> tables = null;
            boolean exportedKeysRequest = false;

            // One Primary and null Foreign should return keys exported by that table
            if(null != tablePrimaryKeyName && null == tableForeignKeyName) 
            {
                // An empty primary key table name leaves tables null, so this keyspace adds no
                // rows.
                if(0 < tablePrimaryKeyName.length()) 
                {
                    tables = CDBJDBCMetadataUtils.getTables(schema, tablePrimaryKeyName,m_settings);
                    exportedKeysRequest = true;
                }
            }

            // Otherwise a Foreign table should return keys imported by that table
            else if(null != tableForeignKeyName)
            {
                // Also reached when both table names are given. The primary key table name is then
                // ignored and the keys imported by the foreign key table are listed.
                if(0 < tableForeignKeyName.length()) 
                {
                    tables = CDBJDBCMetadataUtils.getTables(schema, tableForeignKeyName,m_settings);
                }
            } 

            // tables stays null when neither table name is given, so no rows are added.
            if (null != tables && 0 < tables.size())
            {
                for (ICDBJDBCTableMetadata table : tables)
                {
                    // Restarts for every table and is pre-incremented, as in addExportedKeyInfos,
                    // so a table with two imported keys gives KEY_SEQ 1 and 2.
                    short keySequence = 0;

                    if(exportedKeysRequest) 
                    {
                        // One call per key column of the table, and each call numbers its own rows
                        // from 1.
                        for(Entry<String, List<IColumn>> entry : table.getExportedKeys().entrySet())
                        {
                            addExportedKeyInfos(schema, table, entry);
                        }
                    }
                    else 
                    {
                        for (Pair<String, IColumn> importedKeys : table.getImportedKeys())
                        {
                            addImportedKeyInfos(schema, table, importedKeys, ++keySequence);
                        }
                    }
                }
            }
        }
    }

    /**
     * Populates a table storing the data of table metadata for imported keys.
     * @param keySpaceMetadata The keyspace metadata corresponding to a table metadata.
     * @param tableMetadata The table metadata that this column belongs to.
     * @param importedKeys An pair information related to a imported key from the column.
     * @param keySequence The position of the key.
     */
    private void addImportedKeyInfos(KeyspaceMetadata keySpaceMetadata, ICDBJDBCTableMetadata tableMetadata, Pair<String, IColumn> importedKeys, short keySequence)
    {
        // The pair key is the referencing column of tableMetadata. The pair value is the
        // referenced column, whose table becomes the primary key side. Both sides get the same
        // keyspace name.
        ForeignKeyInfo foreignKeyInfo = new ForeignKeyInfo();

        foreignKeyInfo.m_pkTableCatalog = m_settings.m_catalog;
        foreignKeyInfo.m_pkTableSchema = keySpaceMetadata.getName(); // returns keyspacename in Cassandra
        foreignKeyInfo.m_pkTableName = importedKeys.value().getTableName();
        foreignKeyInfo.m_pkColumnName = importedKeys.value().getName();
        foreignKeyInfo.m_fkTableCatalog = m_settings.m_catalog;
        foreignKeyInfo.m_fkTableSchema = keySpaceMetadata.getName();
        foreignKeyInfo.m_fkTableName = tableMetadata.getName();
        foreignKeyInfo.m_fkColumnName = importedKeys.key();
        foreignKeyInfo.m_keySeq = keySequence;
        // Same rule and deferrability constants as addExportedKeyInfos. Change both together so
        // imported and exported rows agree.
        foreignKeyInfo.m_updateRule = (short) DatabaseMetaData.importedKeyRestrict;
        foreignKeyInfo.m_deleteRule = (short) DatabaseMetaData.importedKeyRestrict;
        foreignKeyInfo.m_deferrability = (short) 256;

        m_foreignKeys.add(foreignKeyInfo);
    }

    /**
     * Populates a table storing the data of table metadata for exported keys.
     * @param keySpaceMetadata The keyspace metadata corresponding to a table metadata.
     * @param tableMetadata The table metadata that this column belongs to.
     * @param exportedKeys An entry map information related to a exported key from the column.
     */
    private void addExportedKeyInfos(KeyspaceMetadata keySpaceMetadata, ICDBJDBCTableMetadata tableMetadata, Entry<String, List<IColumn>> exportedKeys)
    {
        // Restarts for every exported column and is pre-incremented, so three referencing columns
        // get KEY_SEQ 1, 2 and 3.
        short keySequence = 0;

        for (IColumn column : exportedKeys.getValue())
        {
            ForeignKeyInfo foreignKeyInfo = new ForeignKeyInfo();

            foreignKeyInfo.m_pkTableCatalog = m_settings.m_catalog;
            foreignKeyInfo.m_pkTableSchema = keySpaceMetadata.getName(); 
            foreignKeyInfo.m_pkTableName = tableMetadata.getName();
            // The entry key is the exported column of tableMetadata. Each list element is a column
            // in another table that refers to it.
            foreignKeyInfo.m_pkColumnName = exportedKeys.getKey();
            foreignKeyInfo.m_fkTableCatalog = m_settings.m_catalog;
            foreignKeyInfo.m_fkTableSchema = keySpaceMetadata.getName();
            foreignKeyInfo.m_fkTableName = column.getTableName();
            foreignKeyInfo.m_fkColumnName = column.getName();
            foreignKeyInfo.m_keySeq = ++keySequence;
            foreignKeyInfo.m_updateRule = (short) DatabaseMetaData.importedKeyRestrict;
            foreignKeyInfo.m_deleteRule = (short) DatabaseMetaData.importedKeyRestrict;
            foreignKeyInfo.m_deferrability = (short) 256;

            m_foreignKeys.add(foreignKeyInfo); 
        }
    }

    /**
     * Internal storage for data for the functions in the metadata source.
     */
    private static class ForeignKeyInfo
    {
        /**
         * One instance per result row, filled once by the add methods and only read afterwards by
         * getMetadata.
         */
        public String m_pkTableCatalog;
        public String m_pkTableSchema;
        public String m_pkTableName;
        public String m_pkColumnName;
        public String m_fkTableCatalog;
        public String m_fkTableSchema;
        public String m_fkTableName;
        public String m_fkColumnName;
        public short m_keySeq;
        public short m_updateRule;
        public short m_deleteRule;
        public short m_deferrability;
    }
}
