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
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class handles various data for columns with a PRI key. The information
 * will be returned in the following order: TABLE_CAT, TABLE_SCHEMA, TABLE_NAME,
 * COLUMN_NAME, KEY_SEQ, PK_NAME
 */

public class CDBJDBCPrimaryKeysMetadataSource implements IMetadataSource
{
    // Holds the logger from the connection.
    private ILogger m_logger;

    // Holds the connection settings from the connection.
    private CDBJDBCConnectionSettings m_settings;

    // Which row of metadata we are currently dealing with.
    private int m_currentIndex = 0;

    /**
     * The primary key rows gathered during object construction.
     */
    private List<PrimaryKeyInfo> m_primaryKeys;

    // Make sure the caller calls moveToNextRow before retrieving data
    private boolean m_hasStartedFetch;

    /**
     * Constructor for CDB Primary Keys metadata source class.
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
    public  CDBJDBCPrimaryKeysMetadataSource(
        ILogger logger,
        Metadata metadata,
        Map<MetadataSourceColumnTag, String> sourceNameMap,
        CDBJDBCConnectionSettings settings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger);

        m_hasStartedFetch = false;
        // Created before initializeData, whose early return on an unmatched catalog then leaves an
        // empty list rather than null.
        m_primaryKeys = new ArrayList<PrimaryKeyInfo>();

        m_logger = logger;

        m_settings = settings;

        // Runs after m_settings is assigned because the catalog, schema and table lookups read it.
        initializeData(metadata, sourceNameMap);
    }

    /**
     * {@inheritDoc}
     * Notes : even if an exception is thrown, the resources should still be freed as
     * much as possible.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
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

        // Clearing the flag makes the next moveToNextRow restart at row 0, and the gathered rows
        // are kept.
        m_hasStartedFetch = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag,long offset, long byteBufferLength, DataWrapper data)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, byteBufferLength);

        // Callers must first get true from moveToNextRow. Otherwise m_currentIndex may be past the
        // end and ArrayList.get throws IndexOutOfBoundsException.
        switch (columnTag)
        {
            case PRIMARY_KEY_CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_primaryKeys.get(m_currentIndex).m_tableCatalog, data, offset,
                    byteBufferLength);
            case PRIMARY_KEY_SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_primaryKeys.get(m_currentIndex).m_tableSchema, data, offset,
                    byteBufferLength);
            case PRIMARY_KEY_TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_primaryKeys.get(m_currentIndex).m_tableName, data, offset,
                    byteBufferLength);
            case PRIMARY_KEY_COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_primaryKeys.get(m_currentIndex).m_columnName, data, offset,
                    byteBufferLength);
            // No key name is stored, so PK_NAME is always SQL NULL.
            case PRIMARY_KEY_NAME:
                data.setNull(Types.VARCHAR);
                return false;
            case KEY_SEQ:
                data.setSmallInt(m_primaryKeys.get(m_currentIndex).m_keySequence);
                return false;
            default:
                throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(),new String[] { columnTag.toString() });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // True only if a row follows the current one. With 2 rows, index 0 gives true and index 1
        // gives false.
        return (m_currentIndex + 1 < m_primaryKeys.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // The first call after construction or closeCursor selects index 0 rather than advancing.
        if (m_hasStartedFetch)
        {
            ++m_currentIndex;
        }
        else
        {
            m_hasStartedFetch = true;
            m_currentIndex = 0;
        }

        return (m_currentIndex < m_primaryKeys.size());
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

        String catalogName = sources.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME);
        String catalog = CDBJDBCMetadataUtils.getCatalog(catalogName, m_settings);
        // A catalog filter that matches nothing yields an empty result.
        if(null == catalog)
        {
            return;
        }

        String schemaName = sources.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME);
        String tableName = sources.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME);

        List<KeyspaceMetadata> schemas = CDBJDBCMetadataUtils.getSchema(metadata, schemaName, m_settings);

        for(KeyspaceMetadata schema : schemas) 
        {
            // The same table name filter is applied in every matching keyspace, so one name can
            // give rows from several keyspaces.
            List<ICDBJDBCTableMetadata> tables = CDBJDBCMetadataUtils.getTables(schema, tableName, m_settings);

            for (ICDBJDBCTableMetadata table : tables)
            {
                StringBuilder primaryKeyName = new StringBuilder();
                // KEY_SEQ follows the order of this list.
                List<IColumn> tablePrimaryKeys = table.getPrimaryKeys();

                // key sequence starting with 1.
                int keySequence = 1;

                // generate key name by appending column names. 
                for(IColumn primaryKeyColumn : tablePrimaryKeys) 
                {
                    PrimaryKeyInfo primaryInfo = new PrimaryKeyInfo();

                    primaryInfo.m_tableCatalog = m_settings.m_catalog;
                    primaryInfo.m_tableSchema = schema.getName(); // returns keyspacename in Cassandra
                    primaryInfo.m_tableName = table.getName(); 
                    primaryInfo.m_columnName = primaryKeyColumn.getName();
                    // Post-increment, so the first column gets 1 and the second 2. The counter
                    // restarts at 1 for each table.
                    primaryInfo.m_keySequence = keySequence++;

                    // Rows are appended keyspace by keyspace and table by table, in the order the
                    // lookups return them.
                    m_primaryKeys.add(primaryInfo);

                    if(2 < keySequence) 
                    {
                        primaryKeyName.append("_");
                    }

                    primaryKeyName.append(primaryKeyColumn.getName());
                }

            }
        }
    }


    /**
     * Internal storage for data for the functions in the metadata source.
     */
    private static class PrimaryKeyInfo
    {
        public String m_tableCatalog;
        public String m_tableSchema;
        public String m_tableName;
        public String m_columnName;
        public int m_keySequence;
    }
}
