package com.brameto.cassandra.cassandra.dataengine.metadata;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.dsi.dataengine.utilities.Nullable;
import com.brameto.cassandra.dsi.dataengine.utilities.Searchable;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles getting and returning data type information that Cassandra
 * supports
 * 
 */
public class CDBJDBCTypeInfoMetadataSource implements IMetadataSource
{
    /**
     * Initialize the member variables logger and settings and add to the list
     * of data types that Cassandra supports.
     * 
     * @param logger
     *            Instance of ILogger for logging
     * @param settings The settings to gather data types from
     */
    public CDBJDBCTypeInfoMetadataSource(
            ILogger logger, CDBJDBCConnectionSettings settings)
    {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;
        m_settings = settings;
        // This reads m_settings for column lengths and decimal scale, so it must run after the
        // settings field is assigned.
        initializeDataTypes();
    }

    /**
     * Close and release all resources associated with this fetcher. There are
     * no statements and therefore no resources to release in this class, so
     * this method will do nothing.
     */
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            // Errors are swallowed because close has no checked exception to report them with.
            closeCursor();
        }
        catch (ErrorException e)
        {
            // Ignore errors here since there is nothing we can do about them
        }
    }

    /**
     * Close the cursor. However, the cursor will allow reuse to occur.
     */
    public void closeCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the flag is reset, and m_dataTypes is left as it is, so the next moveToNextRow
        // restarts at row 0 over the same list.
        m_isFetching = false;
    }

    /**
     * Gather metadata from the list of data types. Get the data from the
     * appropriate row and set the return DataWrapper output to include it.
     * 
     * @param column
     *            The metadata option to get.
     * @param currentOffset
     *            The index of the data to be fetched, representing the offset
     *            accumulated from all previous fetches.
     * @param maxLength
     *            The maximum number of bytes the driver can return in one
     *            fetch.
     * @param out
     *            The DataWrapper object that will be returned to the client.
     * @return Whether or not there is more data to fetch.
     * @throws ErrorException
     *             If values for columns cannot be set on the DataWrapper, or
     *             if the column is not known.
     */
    public boolean getMetadata(
            MetadataSourceColumnTag column,
            long currentOffset,
            long maxLength,
            DataWrapper out)
                throws ErrorException
    {
        LogUtilities.logFunctionEntrance(
                m_logger, column, currentOffset, maxLength);

        switch (column)
        {
            case DATA_TYPE_NAME:
                // Long names may be returned across several calls. currentOffset and maxLength
                // select the slice, and the return value tells the caller whether more remains.
                return DSITypeUtilities.outputVarCharStringData(
                        m_dataTypes.get(m_currentIndex).m_typeName,
                        out,
                        currentOffset,
                        maxLength);
            case DATA_TYPE:
                out.setSmallInt(m_dataTypes.get(m_currentIndex).m_sqlType);
                return false;
            case COLUMN_SIZE:
                out.setInteger(m_dataTypes.get(m_currentIndex).m_columnSize);
                return false;
            case LITERAL_PREFIX:
                return DSITypeUtilities.outputVarCharStringData(
                        m_dataTypes.get(m_currentIndex).m_literalPrefix,
                        out,
                        currentOffset,
                        maxLength);
            case LITERAL_SUFFIX:
                return DSITypeUtilities.outputVarCharStringData(
                        m_dataTypes.get(m_currentIndex).m_literalSuffix,
                        out,
                        currentOffset,
                        maxLength);
            case CREATE_PARAM:
                return DSITypeUtilities.outputVarCharStringData(
                        m_dataTypes.get(m_currentIndex).m_createParams,
                        out,
                        currentOffset,
                        maxLength);
            case NULLABLE:
                // The enum ordinal is written as the output code, so reordering the Nullable
                // constants changes what clients receive.
                out.setSmallInt(m_dataTypes.get(m_currentIndex).m_nullable.ordinal());
                return false;
            case CASE_SENSITIVE:
                if (m_dataTypes.get(m_currentIndex).m_caseSensitive)
                {
                    out.setSmallInt(1);
                }
                else
                {
                    out.setSmallInt(0);
                }
                return false;
            case SEARCHABLE:
                // As with NULLABLE, the Searchable ordinal is the emitted value and depends on the
                // declaration order of that enum.
                out.setSmallInt(m_dataTypes.get(m_currentIndex)
                        .m_searchable.ordinal());
                return false;
            case UNSIGNED_ATTRIBUTE:
                TypeInfo ti = m_dataTypes.get(m_currentIndex);
                // Only numeric types report signedness. Non-numeric entries keep the constructor
                // default of true, but that value is never emitted because they get null.
                if (TypeUtilities.isApproximateNumericType(ti.m_sqlType)
                        || TypeUtilities.isExactNumericType(ti.m_sqlType)
                        || TypeUtilities.isIntegerType(ti.m_sqlType))
                {
                    if (m_dataTypes.get(m_currentIndex).m_unsignedAttr)
                    {
                        out.setSmallInt(1);
                    }
                    else
                    {
                        out.setSmallInt(0);
                    }
                }
                else
                {
                    // Set to NULL if not exact or approximate numericType.
                    out.setNull(Types.SMALLINT);
                }
                return false;
            case FIXED_PREC_SCALE:
                // No entry overrides the constructor value, so this is 0 for every row.
                out.setSmallInt(m_dataTypes.get(m_currentIndex)
                        .m_fixedPrecScale);
                return false;
            case AUTO_UNIQUE:
                // ti was declared in the UNSIGNED_ATTRIBUTE case and stays in scope for the later
                // cases, but each case must assign it before use.
                ti = m_dataTypes.get(m_currentIndex);
                if (TypeUtilities.isApproximateNumericType(ti.m_sqlType)
                        || TypeUtilities.isExactNumericType(ti.m_sqlType)
                        || TypeUtilities.isIntegerType(ti.m_sqlType))
                {
                    // -1 is the sentinel for null. No entry overrides the constructor default of
                    // -1, so every numeric row currently reports null here.
                    if (-1 == m_dataTypes.get(m_currentIndex).m_autoUnique)
                    {
                        out.setNull(Types.SMALLINT);
                    }
                    else
                    {
                        out.setSmallInt(m_dataTypes
                                .get(m_currentIndex).m_autoUnique);
                    }
                }
                else
                {
                    // Set to NULL if not exact or approximate numeric type.
                    out.setNull(Types.SMALLINT);
                } 
                return false;
            // The local name is the same Cassandra type name as DATA_TYPE_NAME.
            case LOCAL_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                        m_dataTypes.get(m_currentIndex).m_typeName,
                        out,
                        currentOffset,
                        maxLength);
            case MINIMUM_SCALE:
                ti = m_dataTypes.get(m_currentIndex);
                // Scale is reported for exact numeric, integer, bit, time and timestamp types
                // only. Every other type gets null whatever m_minScale and m_maxScale hold.
                if (TypeUtilities.isExactNumericType(ti.m_sqlType)
                        || TypeUtilities.isIntegerType(ti.m_sqlType)
                        || Types.BIT == ti.m_sqlType
                        || Types.TIME == ti.m_sqlType
                        || Types.TIMESTAMP == ti.m_sqlType)
                {
                    out.setSmallInt(m_dataTypes.get(m_currentIndex).m_minScale);
                }
                else
                {
                    // Set to NULL if not exact numeric, time, timestamp, or
                    // bit type.
                    out.setNull(Types.SMALLINT);
                } 
                return false;
            case MAXIMUM_SCALE:
                ti = m_dataTypes.get(m_currentIndex);
                if (TypeUtilities.isExactNumericType(ti.m_sqlType)
                        || TypeUtilities.isIntegerType(ti.m_sqlType)
                        || Types.BIT == ti.m_sqlType
                        || Types.TIME == ti.m_sqlType
                        || Types.TIMESTAMP == ti.m_sqlType)
                {
                    out.setSmallInt(m_dataTypes.get(m_currentIndex).m_maxScale);
                }
                else
                {
                    // Set to NULL if not exact numeric, time, timestamp, or
                    // bit type.
                    out.setNull(Types.SMALLINT);
                } 
                return false;
            case SQL_DATA_TYPE:
                // The verbose type is derived from the concise JDBC type, so both columns follow
                // m_sqlType.
                out.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(
                        m_dataTypes.get(m_currentIndex).m_sqlType));
                return false;
            case SQL_DATETIME_SUB:
                // A subcode of 0 means the type has no datetime or interval subcode, and that is
                // reported as null.
                short subcode = TypeUtilities.getIntervalCodeFromConciseType(
                        m_dataTypes.get(m_currentIndex).m_sqlType);
                // Should be null if not a datetime so value is 0.
                if (0 == subcode)
                {
                    out.setNull(Types.SMALLINT);
                }
                else
                {
                    out.setSmallInt(subcode);
                }
                return false;
            case NUM_PREC_RADIX:
                ti = m_dataTypes.get(m_currentIndex);
                // Approximate types report radix 2 because their column sizes are in bits: double
                // is 53 and float (REAL) is 24. Exact and integer types use radix 10 and count
                // decimal digits.
                if (TypeUtilities.isApproximateNumericType(ti.m_sqlType))
                {
                    out.setInteger(2);
                }
                else if (TypeUtilities.isExactNumericType(ti.m_sqlType)
                        || TypeUtilities.isIntegerType(ti.m_sqlType))
                {
                    out.setInteger(10);
                }
                else
                {
                    out.setNull(Types.INTEGER);
                }    
                return false;
            case INTERVAL_PRECISION:
                // All non-interval types get null for this value.
                out.setNull(Types.SMALLINT);
                return false;
            case USER_DATA_TYPE:
                // There is no user-defined type.
                out.setSmallInt(0);
                return false;
            default:
                // Any column tag not handled above fails the fetch, not just this row.
                throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                        CDBJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                        new String[]{column.toString()});
        }
    }

    /**
     * Determine whether or not there is a row after the current one.
     * 
     * @return Whether or not there is more data.
     */
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The index is 0 before the first moveToNextRow call, so this already reports true when
        // the list has more than one entry. With the 23 entries added in initializeDataTypes, it
        // returns false once the index reaches 22.
        return m_currentIndex + 1 < m_dataTypes.size();
    }

    /**
     * Move to the next row in the data vector.
     * 
     * @return Whether or not the fetcher is now on a valid row.
     */
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // If not fetching yet, start at the first row instead of advancing.
        if (m_isFetching)
        {
            // Advancing happens only after the first call has placed the cursor on row 0.
            m_currentIndex++;
        }
        else
        {
            m_isFetching = true;
            m_currentIndex = 0;
        }

        // The index is never clamped, so repeated calls keep moving past the end. getMetadata must
        // only be called after this returned true, because List.get throws
        // IndexOutOfBoundsException for an index equal to or beyond the size.
        return m_currentIndex < m_dataTypes.size();
    }

    /**
     * Add all Cassandra types including mapping each to data type, name, etc.
     * to the list of data types that Cassandra supports.
     */
    private void initializeDataTypes()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        LogUtilities.logFunctionEntrance(m_logger);

        // ascii
        TypeInfo type = new TypeInfo(
                Types.VARCHAR, "ascii", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // bigint
        type = new TypeInfo(Types.BIGINT, "bigint", 19);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // blob
        type = new TypeInfo(
                Types.LONGVARBINARY, "blob", m_settings.m_binaryColumnLength);
        // Binary literals get a "0x" prefix with no suffix. This is the only entry that is not
        // searchable in predicates.
        type.m_literalPrefix = "0x";
        type.m_createParams = "LENGTH";
        type.m_searchable = Searchable.PREDICATE_NONE;
        m_dataTypes.add(type);

        // boolean
        type = new TypeInfo(Types.BIT, "boolean", 1);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(type);

        // counter
        type = new TypeInfo(Types.BIGINT, "counter", 19);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // date
        type = new TypeInfo(Types.DATE, "date", 10);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(type);

        // decimal
        type = new TypeInfo(
                Types.DECIMAL, "decimal", m_settings.m_decimalColumnPrecision);
        type.m_createParams = "precision,scale";
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_minScale = 0;
        // The maximum scale comes from the connection settings. The minimum stays 0, so decimal
        // reports a scale range of 0 to that setting.
        type.m_maxScale = m_settings.m_decimalColumnScale;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // double
        type = new TypeInfo(Types.DOUBLE, "double", 53);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // float
        type = new TypeInfo(Types.REAL, "float", 24);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // inet
        type = new TypeInfo(
                Types.VARCHAR, "inet", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // int
        type = new TypeInfo(Types.INTEGER, "int", 10);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // list
        type = new TypeInfo(
                Types.VARCHAR, "list", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // set
        type = new TypeInfo(
                Types.VARCHAR, "set", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // smallint
        type = new TypeInfo(Types.SMALLINT, "smallint", 5);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // map
        type = new TypeInfo(
                Types.VARCHAR, "map", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // text
        type = new TypeInfo(
                Types.VARCHAR, "text", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // time
        type = new TypeInfo(Types.TIME, "time", 8);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(type);

        // timestamp
        type = new TypeInfo(Types.TIMESTAMP, "timestamp", 29);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(type);

        // timeuuid
        type = new TypeInfo(Types.VARCHAR, "timeuuid", 36);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);
        
        // tinyint
        type = new TypeInfo(
                Types.TINYINT, "tinyint", 3);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        // tuple
        type = new TypeInfo(
                Types.VARCHAR, "tuple", m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // uuid
        type = new TypeInfo(Types.VARCHAR, "uuid", 36);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // varchar:
        type = new TypeInfo(
                Types.VARCHAR,
                "varchar",
                m_settings.m_stringColumnLength);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "LENGTH";
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        // varint
        type = new TypeInfo(
                Types.NUMERIC,
                "varint",
                m_settings.m_varintColumnPrecision);
        // A maximum scale of 0 means varint reports no fractional digits even though it maps to
        // NUMERIC.
        type.m_createParams = "precision,scale";
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_minScale = 0;
        type.m_maxScale = 0;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);
    }

    /**
     * Store type information to be output during fetches.
     *
     */
    private static class TypeInfo
    {
        /**
         * Constructor.
         * 
         * @param sqlType
         *            The SQL type.
         * @param name
         *            The name of the type.
         * @param maxVal
         *            The maximum length or precision of the type.
         */
        public TypeInfo(int sqlType, String name, int maxVal)
        {
            m_sqlType = sqlType;
            m_typeName = name;
            m_columnSize = maxVal;
            // Every entry starts from these defaults: nullable, searchable, unsigned, not case
            // sensitive, and without prefix, suffix or create params. The code in
            // initializeDataTypes only overrides what differs.
            m_literalPrefix = null;
            m_literalSuffix = null;
            m_createParams = null;
            m_nullable = Nullable.NULLABLE;
            m_caseSensitive = false;
            // The string-like entries never override this, so they keep SEARCHABLE, while the
            // numeric and date types switch to PREDICATE_BASIC.
            m_searchable = Searchable.SEARCHABLE;
            m_unsignedAttr = true;
            m_fixedPrecScale = 0;
            // Kept as a short so it can go straight to setSmallInt when not -1.
            m_autoUnique = -1;  // -1 = Null
            m_minScale = 0;
            m_maxScale = 0;
        }

        /**
         * SQL Type which is used for both DATA TYPE and VERBOSE TYPE
         */
        public int m_sqlType;

        /**
         * The name of the data type to output
         */
        public String m_typeName;

        /**
         * The max length or precision of the type
         */
        public int m_columnSize;

        /**
         * The beginning prefix that is added to values of that data type.
         */
        public String m_literalPrefix;
        
        /**
         * The ending suffix that is added to values of that data type.
         */
        public String m_literalSuffix;
        
        /**
         * Additional parameters to the type
         */
        public String m_createParams;
        
        /**
         * Whether or not the type is nullable
         */
        public Nullable m_nullable;
        
        /**
         * Whether or not the type is case sensitive
         */
        public boolean m_caseSensitive;
        
        /**
         * Whether or not the type is searchable
         */
        public Searchable m_searchable;
        
        /**
         * Whether or not the type is unsigned
         */
        public boolean m_unsignedAttr;
        
        /**
         * Whether or not the type is of fixed precision and scale
         */
        public short m_fixedPrecScale;
        
        /**
         * Whether or not the type has auto-increment functionality
         */
        public short m_autoUnique;
        
        /**
         * The minimum scale of the type
         */
        public short m_minScale;
        
        /**
         * The maximum scale of the type
         */
        public short m_maxScale;
    }

    /**
     * Full list of data types the database supports
     */
    List<TypeInfo> m_dataTypes = new ArrayList<TypeInfo>();

    /**
     * Driver-wide logger
     */
    private ILogger m_logger;
    
    /**
     * Connection settings for this connection
     */
    private CDBJDBCConnectionSettings m_settings;
    
    /**
     * Whether or not the driver is set to be fetching metadata. If not
     * fetching, the fetcher's moveToNextRow method will not consider the 
     * current row index.
     */
    private boolean m_isFetching = false;
    
    /**
     * The current position in the type list
     */
    private int m_currentIndex = 0; 
}
