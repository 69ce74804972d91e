package com.brameto.cassandra.cassandra.dataengine.metadata;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

/**
 * Metadata source for catalog-only query
 *
 */
public class CDBJDBCCatalogOnlyMetadataSource implements IMetadataSource{

    /**
     * The driver's logging interface.
     */
    private ILogger m_logger;
    
    /**
     * Indicate if the source has started fetching data.
     * We only support one row in the result set
     */
    private boolean m_hasStartedFetch = false;
    
    /**
     * The connection settings for the connection.
     */
    private CDBJDBCConnectionSettings m_settings; 
    
    /**
     * Constructor of metadata source for catalog-only query
     * <p>
     *
     * @param logger
     *        The driver's logging interface.
     * @param settings
     *        The connection settings.
     */
    public CDBJDBCCatalogOnlyMetadataSource(ILogger logger, CDBJDBCConnectionSettings settings)
    {
        // Logs with the logger argument because m_logger is not assigned until the next line.
        LogUtilities.logFunctionEntrance(logger, logger);

        m_logger = logger;
        m_settings = settings;
    }
    
    /* (non-Javadoc)
     * @see IMetadataSource#close()
     */
    public void close() {
        
        LogUtilities.logFunctionEntrance(m_logger);
        
        // closeCursor only resets the fetch flag, and any ErrorException is swallowed, so close
        // never throws.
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
        // Clearing the flag lets the single row be fetched again on the next moveToNextRow.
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

        
        // Only CATALOG_NAME is served; any other tag raises METADATA_COLUMN_NOT_FOUND with the
        // tag's name in the message.
        switch (columnTag) {
            case CATALOG_NAME:
                // The value comes from the connection settings, not from a filter, so the one row
                // always carries the configured catalog.
                return DSITypeUtilities.outputVarCharStringData(m_settings.m_catalog, 
                                                                data, 
                                                                bufferOffset, 
                                                                bufferLength);
                
            default:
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
        // True only until the first moveToNextRow, so the result set has exactly one row.
        return !m_hasStartedFetch;
    }

    /* (non-Javadoc)
     * @see IMetadataSource#moveToNextRow()
     */
    public boolean moveToNextRow() {
        
        LogUtilities.logFunctionEntrance(m_logger);

        
        // The first call yields the row; every later call returns false until closeCursor clears
        // the flag.
        if (m_hasStartedFetch) {
            return false;
        } else {
            m_hasStartedFetch = true;
            return true;
        }
    }
}
