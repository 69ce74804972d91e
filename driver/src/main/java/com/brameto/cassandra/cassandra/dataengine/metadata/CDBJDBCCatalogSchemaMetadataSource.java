package com.brameto.cassandra.cassandra.dataengine.metadata;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Metadata source of schmea-only query by catalog 
 *
 */
public class CDBJDBCCatalogSchemaMetadataSource implements IMetadataSource {
    
    /**
     * The driver's logging interface.
     */
    private ILogger m_logger;
    
    /**
     * The schemas we found.
     */
    private List<KeyspaceMetadata> m_schemas;
    
    /**
     * Indicate if the source has started fetching data.
     */
    private boolean m_hasStartedFetch = false;
    
    /**
     * The connection settings for the connection.
     */
    private CDBJDBCConnectionSettings m_settings; 
    
    /**
     * The index in m_schemas.
     */
    private int m_currentIndex = -1;
    
    /**
     * Constructor of metadata source for schemas-only query by catalog
     * <p>
     *
     * @param logger
     *        The driver's logging interface.
     * @param meta
     *        The metadata source, the data in it will be converted
     * @param columnValues
     *        The map of columnTag -> filter value.
     * @param settings
     *        The connection settings.
     */
    public CDBJDBCCatalogSchemaMetadataSource(ILogger logger,
            Metadata meta, 
            Map<MetadataSourceColumnTag, String> columnValues,
            CDBJDBCConnectionSettings settings) {

        // Logs with the logger argument because m_logger is assigned just below.
        LogUtilities.logFunctionEntrance(logger, logger);

        m_logger = logger;
        // Starts empty so that a catalog that does not match yields zero rows instead of a null
        // list.
        m_schemas  = new ArrayList<KeyspaceMetadata>();

        m_settings = settings;
        // Schemas are looked up only when getCatalog returns non-null; a missing CATALOG_NAME
        // entry in the map is passed on to getCatalog as null.
        if (null != CDBJDBCMetadataUtils.getCatalog(columnValues.get(MetadataSourceColumnTag.CATALOG_NAME), m_settings)) {
         // Catalog matches, check schemas
            m_schemas = CDBJDBCMetadataUtils.getSchema(meta, columnValues.get(MetadataSourceColumnTag.SCHEMA_NAME), m_settings);
        }
            
    }
    
    /* (non-Javadoc)
     * @see IMetadataSource#close()
     */
    public void close() {
        
        LogUtilities.logFunctionEntrance(m_logger);
        
        try {
            closeCursor();
        } catch (ErrorException error) {
            // Ignored on close
        }
        
    }

    /* (non-Javadoc)
     * @see IMetadataSource#closeCursor()
     */
    public void closeCursor() throws ErrorException {
        
        LogUtilities.logFunctionEntrance(m_logger);
        // Clearing the flag makes the next moveToNextRow restart at index 0.
        m_hasStartedFetch = false;
    }

    /* (non-Javadoc)
     * @see IMetadataSource#getMetadata(MetadataSourceColumnTag, long, long, DataWrapper)
     */
    public boolean getMetadata(
            MetadataSourceColumnTag columnTag,
            long bufferOffset,
            long bufferLength,
            DataWrapper data) throws ErrorException {
        
        LogUtilities.logFunctionEntrance(m_logger, columnTag, bufferOffset, bufferLength);

        
        // Reads the row at m_currentIndex, so this is valid only after moveToNextRow has returned
        // true; before that the index is -1.
        if (columnTag == MetadataSourceColumnTag.SCHEMA_NAME) {
            return DSITypeUtilities.outputVarCharStringData(m_schemas.get(m_currentIndex).getName(), 
                                                            data, 
                                                            bufferOffset, 
                                                            bufferLength);
        }
        else if (columnTag == MetadataSourceColumnTag.CATALOG_NAME) {
            // The catalog is taken from the settings, not from the schema, so every row reports
            // the same catalog.
            return DSITypeUtilities.outputVarCharStringData(m_settings.m_catalog, data, bufferOffset, bufferLength);
        }
                
        else {
            throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                CDBJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                new String[]{columnTag.toString()});
        }

    }

    /* (non-Javadoc)
     * @see IMetadataSource#hasMoreRows()
     */
    public boolean hasMoreRows() {
        
        LogUtilities.logFunctionEntrance(m_logger);
        // True only before the first moveToNextRow; the end of the rows is signalled by
        // moveToNextRow returning false.
        return !m_hasStartedFetch;

    }

    /* (non-Javadoc)
     * @see IMetadataSource#moveToNextRow()
     */
    public boolean moveToNextRow() {
        
        LogUtilities.logFunctionEntrance(m_logger);
        
        // The first call positions at index 0, and each later call advances by one.
        if (m_hasStartedFetch) {
            m_currentIndex++;
        }
        else
        {
          m_hasStartedFetch = true;
          m_currentIndex = 0;
        }

        // False for an empty list or once past the last schema; with 3 schemas the fourth call
        // returns false.
        return m_currentIndex < m_schemas.size();
    }
}
