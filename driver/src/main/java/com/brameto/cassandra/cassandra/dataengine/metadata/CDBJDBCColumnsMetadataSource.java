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
import com.brameto.cassandra.dsi.dataengine.utilities.Nullable;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeUtilities;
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
 * Metadata source of columns query for SQLColumns. 
 * For each column, the metadata includes: its column name,
 * column index, catalog name, schema name, table name, ...
 *
 */
public class CDBJDBCColumnsMetadataSource implements IMetadataSource{

    /**
     * Indicate if the source has started fetching data.
     */
    private boolean m_hasStartedFetch;
    
    /**
     * The driver's logging interface.
     */
    private ILogger m_logger;
    
    /**
     * The index of the current columns we are looking at
     */
    private int m_currentIndex;
    
    /**
     * The matching columns that we found.
     */
    private List<ColumnInfo> m_columns;
    
    /**
     * The connection settings for the connection.
     */
    private CDBJDBCConnectionSettings m_settings; 
    

    /**
     * Constructor for CDBJDBCColumnsMetadataSource.
     * <p>
     *
     * @param logger
     *        The driver's logging interface.
     * @param meta
     *        The database metadata.
     * @param columnValues
     *        The map of columnTag -> value, which represents the name of table
     *        and the columns in these table 
     *        we want to get metadata about.
     * @param settings
     *        The connection settings.
     *
     * @exception ErrorException
     *            Thrown upon errors encountered retrieving data
     *            from the Cassandra cluster.
     */
    public CDBJDBCColumnsMetadataSource(
            ILogger logger,
            Metadata meta,
            Map<MetadataSourceColumnTag, String> columnValues,
            CDBJDBCConnectionSettings settings) throws ErrorException {
        
        // Logs with the logger argument because m_logger is not assigned yet.
        LogUtilities.logFunctionEntrance(logger, logger);

        m_hasStartedFetch = false;
        m_logger = logger;
        m_currentIndex = 0;
        m_columns = new ArrayList<ColumnInfo>();
        
        m_settings = settings;

        // m_settings must be set before this call, since initializeData passes it to the catalog,
        // schema and table lookups.
        initializeData(meta, columnValues);
    }

    /* (non-Javadoc)
     * @see IMetadataSource#close()
     */
    public void close() {
        
        LogUtilities.logFunctionEntrance(m_logger);
        
        try {
            // Any ErrorException from closeCursor is swallowed, so close never throws.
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
        
        // Every case reads m_columns at m_currentIndex, so moveToNextRow must have returned true
        // first; on an empty list any read throws IndexOutOfBoundsException.
        switch (columnTag) {

            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_tableCatalog, 
                    data,
                    bufferOffset, 
                    bufferLength);
                
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_tableSchema, 
                    data, 
                    bufferOffset,
                    bufferLength);
                
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_tableName, 
                    data,
                    bufferOffset, 
                    bufferLength);
            case COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_columnName,
                    data,
                    bufferOffset, 
                    bufferLength);

            // SQL_DATA_TYPE is reported the same as DATA_TYPE
            case SQL_DATA_TYPE:
            case DATA_TYPE:
                data.setSmallInt(m_columns.get(m_currentIndex).m_dataType);
                break;
            case DATA_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_typeName,
                    data, 
                    bufferOffset,
                    bufferLength);
            case COLUMN_SIZE:
                data.setInteger(m_columns.get(m_currentIndex).m_columnSize);
                break;
            case BUFFER_LENGTH:
                data.setInteger(m_columns.get(m_currentIndex).m_bufferLength);
                break;
            case DECIMAL_DIGITS:
                data.setSmallInt(m_columns.get(m_currentIndex).m_decimalDigits);
                break;
            case NUM_PREC_RADIX:
                {
                    // The radix depends on the column's type code: 2 for approximate numerics, 10
                    // for other numerics, and NULL rather than 0 for non-numbers.
                    short type = m_columns.get(m_currentIndex).m_dataType;
                    if(TypeUtilities.isNumberType(type))
                    {
                        if(TypeUtilities.isApproximateNumericType(type))
                        {
                            // floating point number
                            data.setInteger(2);
                        } else {
                            // exact numbers
                            data.setInteger(10);
                        }
                    } else {
                        // other data types
                        data.setNull(Types.INTEGER);
                    }
                }
                break;
            case NULLABLE:
                // the ordinal of the Nullable value is reported as the nullable code
                data.setSmallInt(m_columns.get(m_currentIndex).m_nullable.ordinal());
                break;
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_remarks,
                    data,
                    bufferOffset, 
                    bufferLength);
            case COLUMN_DEF:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_columnDef,
                    data,
                    bufferOffset, 
                    bufferLength);
            case SQL_DATETIME_SUB:
                {
                    // An interval code of 0 means the type has no datetime subcode, which is
                    // reported as NULL.
                    short intervalCode = TypeUtilities.getIntervalCodeFromConciseType(
                        m_columns.get(m_currentIndex).m_dataType);
                    if (0 == intervalCode) {
                        data.setNull(Types.SMALLINT);
                    } else {
                        data.setSmallInt(intervalCode);
                    }
                }
                break;
            case CHAR_OCTET_LENGTH:
                // Only character and binary types report an octet length; other types give NULL
                // even though m_charOctetLength is always filled.
                if (TypeUtilities.isCharacterOrBinaryType(
                    m_columns.get(m_currentIndex).m_dataType)) {
                    data.setInteger(m_columns.get(m_currentIndex).m_charOctetLength);
                } else {
                    data.setNull(Types.INTEGER);
                }
                break;
            case ORDINAL_POSITION:
                data.setInteger(m_columns.get(m_currentIndex).m_ordinalPosition);
                break;
            case IS_NULLABLE:
                // Derived from the same Nullable value as NULLABLE, so the two columns always
                // agree.
                return DSITypeUtilities.outputVarCharStringData(
                    nullableToIsNullable(m_columns.get(m_currentIndex).m_nullable),
                    data,
                    bufferOffset,
                    bufferLength);
            case USER_DATA_TYPE:
                data.setSmallInt(0); // This column is not used
                break;
            case IS_AUTOINCREMENT:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_isAutoIncrement,
                    data,
                    bufferOffset, 
                    bufferLength);
            case IS_GENERATEDCOLUMN:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).m_isGeneratedColumn,
                    data,
                    bufferOffset, 
                    bufferLength);
            default:
                throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                    new String[]{columnTag.toString()});
        }
        // Cases that write into data directly end here with false; the string cases return the
        // result of outputVarCharStringData instead.
        return false;
    }

    /* (non-Javadoc)
     * @see IMetadataSource#hasMoreRows()
     */
    public boolean hasMoreRows() {
        
        LogUtilities.logFunctionEntrance(m_logger);
        // Compares the index after the current one with the size; with 3 columns, index 1 gives
        // true and index 2 gives false.
        return (m_currentIndex + 1) < m_columns.size();

    }

    /* (non-Javadoc)
     * @see IMetadataSource#moveToNextRow()
     */
    public boolean moveToNextRow() {
        
        LogUtilities.logFunctionEntrance(m_logger);

        if (m_hasStartedFetch) {
            m_currentIndex++;
        } else {
            m_hasStartedFetch = true;
            // Resetting the index here, and not only in the constructor, restarts from the first
            // column after closeCursor clears the flag.
            m_currentIndex = 0;
        }

        // False for an empty list or once past the last column.
        return m_currentIndex < m_columns.size();
    }

    /**
     * Initialize column-based metadata into the m_columns list
     *
     * @param meta - metadata given by the driver.
     * @param columnValues - the hashmap of input filter values (catalog, schema, table and column names)
     * @throws ErrorException 
     */
    private void initializeData(Metadata meta, Map<MetadataSourceColumnTag, String> columnValues) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Do filtering by catalog, schema, table name, column name in order
        String catalogFilter = columnValues.get(MetadataSourceColumnTag.CATALOG_NAME);
        
        // Get catalogs info
        String catalog = CDBJDBCMetadataUtils.getCatalog(catalogFilter, m_settings);
        
        // A null catalog means the filter did not match; m_columns then stays empty and the source
        // yields no rows.
        if (null != catalog) {
            // Catalog matches, check schemas
            String schemaFilter = columnValues.get(MetadataSourceColumnTag.SCHEMA_NAME);
            String tableFilter = columnValues.get(MetadataSourceColumnTag.TABLE_NAME);
            String columnFilter = columnValues.get(MetadataSourceColumnTag.COLUMN_NAME);

            // Check schemas with filter
            List<KeyspaceMetadata> schemas = CDBJDBCMetadataUtils.getSchema(meta, schemaFilter, m_settings);

            // This initial list is replaced for each schema by the result of getTables.
            List<ICDBJDBCTableMetadata> tables = new ArrayList<ICDBJDBCTableMetadata>();

            // Get columns we need info about
            for (KeyspaceMetadata schema : schemas) {

                // Check tables with filter
                tables = CDBJDBCMetadataUtils.getTables(schema, tableFilter, m_settings);
                
                // Rows are appended grouped by schema, then table, then column, in the order the
                // lookups return them.
                for (ICDBJDBCTableMetadata table : tables) {

                    // Ordinal positions restart for each table
                    int ordinal = 1;

                    // Check columns with filter
                    for (IColumn column : table.getColumns(columnFilter)) {
                        
                        TypeMetadata typeMeta = column.getTypeMetadata();

                        ColumnInfo columnIt = new ColumnInfo();

                        columnIt.m_tableCatalog = catalog;
                        columnIt.m_tableSchema = schema.getName();
                        columnIt.m_tableName = table.getName();
                        columnIt.m_columnName = column.getName();
                        // NUM_PREC_RADIX, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH and BUFFER_LENGTH
                        // are all derived from this type code.
                        columnIt.m_dataType = typeMeta.getType();
                        columnIt.m_isAutoIncrement = "NO";        // Autoincrement is not supported
                        columnIt.m_isGeneratedColumn = "NO";    // Generated columns are not supported
                        
                        // Order matters: "SQL_TYPE_TIMESTAMP" becomes "TIMESTAMP" and
                        // "SQL_VARCHAR" becomes "VARCHAR", whereas stripping "SQL_" first would
                        // leave "TYPE_TIMESTAMP". Both replacements apply to every occurrence, not
                        // only to a leading prefix.
                        columnIt.m_typeName =  typeMeta.getTypeName()
                                .replace("SQL_TYPE_", "")
                                .replace("SQL_", "");
                        
                        columnIt.m_columnSize = TypeUtilities.getColumnSize(typeMeta, column.getColumnLength());

                        // Character and binary types use the declared length as the buffer length;
                        // other types use the fixed byte size of their type.
                        if (TypeUtilities.isCharacterOrBinaryType(columnIt.m_dataType)) {
                            columnIt.m_bufferLength = column.getColumnLength();
                        } else {
                            columnIt.m_bufferLength = TypeUtilities.getSizeInBytes(columnIt.m_dataType);
                        }

                        columnIt.m_decimalDigits = typeMeta.getScale();
                        columnIt.m_nullable = column.getNullable();
                        
                        columnIt.m_remarks = ""; // Remarks is not supported
                        columnIt.m_columnDef = ""; // Default column values is not supported
                        // This is a narrowing cast from long, so a length above Integer.MAX_VALUE
                        // does not survive it.
                        columnIt.m_charOctetLength = (int) column.getColumnLength();
                        // Post-increment numbers the columns 1, 2, 3 and so on within the table.
                        columnIt.m_ordinalPosition = ordinal++;
                        m_columns.add(columnIt);
                        
                    }

                }

            }

        }

    }
    
    /**
     * Maps Nullable to the IS_NULLABLE text. Any value other than NULLABLE or NO_NULLS, including
     * null, gives an empty string.
     */
    private String nullableToIsNullable(Nullable nullable) {
        if (nullable == Nullable.NULLABLE) {
            return "YES";
        } else if (nullable == Nullable.NO_NULLS) {
            return "NO";
        } else {
            // In terms of JDBC standards, this is an empty string
            // if the nullable status is unknown
            return "";
        }
    }
    
    /**
     * Facility class to convert from Data engine's internal metadata 
     * into JDBC metadata for DBColumn.
     *
     */
    private static class ColumnInfo {

        /**
         * maps to TABLE_CAT in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_tableCatalog;

        /**
         * maps to TABLE_SCHEM in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_tableSchema;

        /**
         * maps to TABLE_NAME in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_tableName;

        /**
         * maps to COLUMN_NAME in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_columnName;

        /**
         * maps to DATA_TYPE in ResultSet of DatabaseMetaData.getColumns().
         */
        public short m_dataType;

        /**
         * maps to TYPE_NAME in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_typeName;

        /**
         * maps to COLUMN_SIZE in ResultSet of DatabaseMetaData.getColumns().
         */
        public long m_columnSize;

        /**
         * maps to BUFFER_LENGTH in ResultSet of DatabaseMetaData.getColumns().
         */
        public long m_bufferLength;

        /**
         * maps to DECIMAL_DIGITS in ResultSet of DatabaseMetaData.getColumns().
         */
        public int m_decimalDigits;

        /**
         * maps to NULLABLE in ResultSet of DatabaseMetaData.getColumns().
         */
        public Nullable m_nullable;

        /**
         * maps to REMARKS in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_remarks;

        /**
         * maps to COLUMN_DEF in ResultSet of DatabaseMetaData.getColumns().
         */
        public String m_columnDef;

        /**
         * maps to CHAR_OCTET_LENGTH in ResultSet of
         * DatabaseMetaData.getColumns().
         */
        public int m_charOctetLength;

        /**
         * maps to ORDINAL_POSITION in ResultSet of
         * DatabaseMetaData.getColumns().
         */
        public int m_ordinalPosition;

        /**
         * Both fields are always set to "NO" by initializeData and are returned unchanged for
         * IS_AUTOINCREMENT and IS_GENERATEDCOLUMN.
         */
        public String m_isAutoIncrement;
        public String m_isGeneratedColumn;

    }
}
