package com.brameto.cassandra.cassandra.dataengine.metadata;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.utils.CDBJDBCMetadataUtils;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.shaded.datastax.driver.core.KeyspaceMetadata;
import com.brameto.cassandra.shaded.datastax.driver.core.Metadata;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class handles retrieving the metadata about the DB tables. It returns
 * multiple columns of information.
 */

public class CDBJDBCTablesMetadataSource implements IMetadataSource
{
    // Holds the logger from the connection.
    private ILogger m_logger;

    // Holds the connection settings from the connection.
    private CDBJDBCConnectionSettings m_settings;

    /**
     * Store the schemas(keyspaces) and the list of tables it contains. Only schemas
     * with at least one matching table are stored.
     */
    private Map<String, List<ICDBJDBCTableMetadata>> m_tableNamesPerSchemas;

    /**
     * Iterator over the schema names, created on the first row.
     */
    private Iterator<String> m_schemasIterator;

    /**
     * Iterator over the tables of the current schema.
     */
    private Iterator<ICDBJDBCTableMetadata> m_tableIterator;

    /**
     * The table of the current row.
     */
    private ICDBJDBCTableMetadata m_currentTable;

    /**
     * The schema of the current row.
     */
    private String m_currentSchema;

    /**
     * Keep track on the status of the retriever.
     */
    private boolean m_hasStartedFetch;

    public  CDBJDBCTablesMetadataSource(
        ILogger logger,
        Metadata metadata,
        Map<MetadataSourceColumnTag, String> sources, 
        CDBJDBCConnectionSettings settings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger);

        // Created before the catalog check, so an unmatched catalog leaves an empty map and
        // moveToNextRow returns false.
        m_tableNamesPerSchemas = new HashMap<String, List<ICDBJDBCTableMetadata>>();
        m_currentSchema = null;
        m_currentTable = null;
        m_hasStartedFetch = false;

        m_logger = logger;
        m_settings = settings;


        // Check catalog filter
        String catalog = sources.get(MetadataSourceColumnTag.CATALOG_NAME);
        if(null == CDBJDBCMetadataUtils.getCatalog(catalog, m_settings))
        {
            // no catalog matched
            return;
        }

        String schemaName = sources.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableName = sources.get(MetadataSourceColumnTag.TABLE_NAME);

        // get all matching schemas.
        List<KeyspaceMetadata> schemas = CDBJDBCMetadataUtils.getSchema(metadata, schemaName, m_settings);

        for(KeyspaceMetadata schema : schemas) 
        {
            // get all tables matching that schema
            List<ICDBJDBCTableMetadata> tables = CDBJDBCMetadataUtils.getTables(schema, tableName, m_settings);

            // Keeps every stored list non-empty. moveToNextRow depends on this, since after
            // switching schema it takes one table without checking further schemas.
            if(0 < tables.size()) 
            {
                // HashMap iteration order is not defined, so the order of schemas in the result is
                // not defined either.
                m_tableNamesPerSchemas.put(schema.getName(), tables);
            }
        }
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

        // The next moveToNextRow builds a new schema iterator, so fetching restarts from the first
        // schema.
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

        switch (columnTag)
        {
            // Every row reports the connection's catalog, because the constructor only keeps rows
            // when the catalog filter matched.
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_settings.m_catalog, data, offset, byteBufferLength);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_currentSchema, data, offset, byteBufferLength);
            case TABLE_NAME:
                // m_currentTable is null until moveToNextRow first returns true, so this case and
                // REMARKS need a prior successful move.
                return DSITypeUtilities.outputVarCharStringData(m_currentTable.getName(), data, offset, byteBufferLength);
            case TABLE_TYPE:
                return DSITypeUtilities.outputVarCharStringData("TABLE", data, offset, byteBufferLength);
            case REMARKS:
                String remarks = m_currentTable.getComment();
                // A table with no comment reports an empty string, not SQL NULL.
                if (null == remarks)
                {
                    remarks = "";
                }

                return DSITypeUtilities.outputVarCharStringData(remarks, data, offset, byteBufferLength);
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
        // Both iterators are null before the first moveToNextRow on a new source, so this reports
        // false until fetching starts.
        return (null != m_tableIterator && m_tableIterator.hasNext())
            || (null != m_schemasIterator && m_schemasIterator.hasNext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        boolean foundNextTable = false;

        if (m_hasStartedFetch)
        {
            // If we are moving from processing on schema to another, we must re-start
            // on a new table iterator
            if (!m_tableIterator.hasNext() && m_schemasIterator.hasNext())
            {
                m_currentSchema = m_schemasIterator.next();
                m_tableIterator = m_tableNamesPerSchemas.get(m_currentSchema).iterator();
            }
        }
        else
        {
            m_hasStartedFetch = true;
            // With an empty map, m_tableIterator stays null on a new source, and the check below
            // handles that.
            m_schemasIterator = m_tableNamesPerSchemas.keySet().iterator();

            if (m_schemasIterator.hasNext())
            {
                m_currentSchema = m_schemasIterator.next();
                m_tableIterator = m_tableNamesPerSchemas.get(m_currentSchema).iterator();
            }
        }

        if (null != m_tableIterator && m_tableIterator.hasNext())
        {
            foundNextTable = true;
            m_currentTable = m_tableIterator.next();
        }

        // When false is returned, m_currentTable still holds the last table.
        return foundNextTable;
    }
}
