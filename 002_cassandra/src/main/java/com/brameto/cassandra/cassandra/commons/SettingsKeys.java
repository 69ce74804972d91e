package com.brameto.cassandra.cassandra.commons;

import java.util.Arrays;
import java.util.List;

/**
 * Constants and enum values used by the driver settings.
 */
public class SettingsKeys
{
    /**
     * The ID used to access a subset of messages.
     */
    public static final int CDB_ERROR = 101;

    /**
     * The component name used to find resource file of messages.
     */
    public static final String CDB_COMPONENT_NAME = "CassandraJDBCDriver";

    /**
     * The name of the default catalog for Cassandra.
     */
    public static final String CDB_CATALOG = "cassandra";

    /**
     * The default value of Max. Concurrent Requests setting.
     */
    public static int CDB_DEFAULT_CONCURRENT_REQUESTS_LIMIT = 0;

    /**
     * The default batch limit.
     */
    public static int CDB_DEFAULT_BATCH_LIMIT = 10;

    /**
     * The default batch type.
     * 1 unlogged
     */
    public static int CDB_DEFAULT_BATCH_TYPE = 1;

    /**
     * The default name for the default keyspace.
     */
    public static final String CDB_DEFAULT_KEYSPACE_NAME = "system";

    /**
     * The default port number.
     */
    public static final int CDB_DEFAULT_PORT = 9042;

    /**
     * The subprotocol name used in URL.
     * Example: jdbc:cassandra://[host[:port]]
     */
    public static final String CDB_SUBPROTOCAL_NAME = "cassandra";

    /**
     * The name of the license file.
     */
    public static final String CDB_LICENSE_FILE_NAME = "SimbaApacheCassandraJDBCDriver.lic";

    /**
     * The product name of the license file.
     */
    public static final String CDB_LICENSE_PRODUCT_NAME = "Simba Apache Cassandra JDBC Driver";

    /**
     * The maximum length of a string value or a binary value in query result.
     */
    public static final int CDB_MAXIMUM_COLUMN_LENGTH = 0x04000000;

    /**
     * The precision used for exact numeric data types in result.
     */
    public static final short CDB_EXACT_NUMERIC_PRECISION = 38;

    /**
     * The scale used for decimal data types in result.
     */
    public static final short CDB_DECIMAL_SCALE = 10;

    /**
     * The maximum port number.
     */
    public static final int CDB_MAXIMUM_PORT_NUMBER = 65535;

    /**
     * The maximum number of concurrent requests for a local connection.
     */
    public static final int CDB_MAXIMUM_REQUESTS_FOR_LOCAL_CONNECTION = 32768;

    /**
     * The maximum number of concurrent requests for a remote connection.
     */
    public static final int CDB_MAXIMUM_REQUESTS_FOR_REMOTE_CONNECTION = 2000;

    /**
     * The maximum number of rows per page.
     */
    public static final int CDB_MAXIMUM_ROWS_PER_PAGE = 1000000;

    /**
     * The minimum maximum length of a string value or binary value in query result.
     */
    public static final int CDB_MINIMUM_COLUMN_LENGTH = 255;

    /* -------------- Keys for enums ------------------------ */

    /**
     * No Authentication.
     */
    public static final int NO_AUTH = 0;

    /**
     * Use username and password for authentication.
     */
    public static final int USERNAME_PASSWORD = 1;

    /**
     * The authentication mechanism keys for enum.
     */
    public static final List<Integer> AUTH_MECHS = Arrays.asList(NO_AUTH, USERNAME_PASSWORD);

    /**
     * Batch type keys for enum.
     */
    public static final int BATCH_TYPE_LOGGED = 0;
    /**
     * Must stay equal to CDB_DEFAULT_BATCH_TYPE (1), which is documented as unlogged, and to the
     * m_batchType default in the connection settings.
     */
    public static final int BATCH_TYPE_UNLOGGED = 1;
    public static final int BATCH_TYPE_COUNTER = 2;

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. Check a batch type by membership in this list.
     */
    public static final List<Integer> BATCH_TYPES = Arrays.asList(
        BATCH_TYPE_LOGGED,
        BATCH_TYPE_UNLOGGED,
        BATCH_TYPE_COUNTER
    );

    /**
     * Policy keys for enum.
     */
    public static final int POLICY_DCAWARE = 0;
    /**
     * The values run 0 and 1 with no gap, so each key's position in LOAD_BALANCING_POLICY equals
     * its value.
     */
    public static final int POLICY_ROUNDROBIN = 1;

    public static final List<Integer> LOAD_BALANCING_POLICY = Arrays.asList(
        POLICY_DCAWARE,
        POLICY_ROUNDROBIN
    );

    /**
     * SQL query mode: SQL_CQL.
     * The mode that a mixed query can be translated in either SQL or CQL.
     */
    public static final int SQL_WITH_CQL_FALLBACK_QUERY_MODE = 0;

    /**
     * Direct CQL query mode.
     * The mode that a query can be sent directly without any modification.
     */
    public static final int CQL_QUERY_MODE = 1;

    /**
     * SQL only query mode.
     * The mode that mixed queries will be translated into SQL queries.
     */
    public static final int SQL_QUERY_MODE = 2;

    /**
     * Accepted query mode keys. List order matches values 0 to 2, so indexOf(mode) equals the
     * mode.
     */
    public static final List<Integer> QUERY_MODES = Arrays.asList(
        SQL_WITH_CQL_FALLBACK_QUERY_MODE,
        CQL_QUERY_MODE,
        SQL_QUERY_MODE
    );

    /**
     * SSL Modes.
     */
    public static final int NO_SSL = 0;
    /**
     * Any mode other than NO_SSL makes SSLTruststorePath required and UseSslIdentityCheck
     * optional.
     */
    public static final int SSL_ONE_WAY_VERIFY = 1;
    /**
     * Two-way mode also requires SSLKeystorePath and SSLTruststorePwd, and makes SSLKeystorePwd
     * optional.
     */
    public static final int SSL_TWO_WAY_VERIFY = 2;

    /**
     * Only NO_SSL and SSL_TWO_WAY_VERIFY are compared against directly when building property key
     * lists; one-way is simply "not NO_SSL".
     */
    public static final List<Integer> SSL_MODES = Arrays.asList(
        NO_SSL,
        SSL_ONE_WAY_VERIFY,
        SSL_TWO_WAY_VERIFY
    );

    /**
     * Tunable consistency levels.
     */
    public static final int TUNABLE_CONSISTENCY_ANY = 0;
    public static final int TUNABLE_CONSISTENCY_ONE = 1;
    public static final int TUNABLE_CONSISTENCY_TWO = 2;
    public static final int TUNABLE_CONSISTENCY_THREE = 3;
    public static final int TUNABLE_CONSISTENCY_QUORUM = 4;
    public static final int TUNABLE_CONSISTENCY_ALL = 5;
    public static final int TUNABLE_CONSISTENCY_LOCAL_QUORUM = 6;
    public static final int TUNABLE_CONSISTENCY_EACH_QUORUM = 7;
    /**
     * The sequence jumps from 7 to 10, so a range check of 0 to 7 would reject LOCAL_ONE.
     */
    public static final int TUNABLE_CONSISTENCY_LOCAL_ONE = 10;

    /**
     * Validate by membership, not by range. indexOf equals the value only up to EACH_QUORUM:
     * LOCAL_ONE is value 10 but sits at index 8.
     */
    public static final List<Integer> TUNABLE_CONSISTENCY_LEVELS = Arrays.asList(
        TUNABLE_CONSISTENCY_ANY,
        TUNABLE_CONSISTENCY_ONE,
        TUNABLE_CONSISTENCY_TWO,
        TUNABLE_CONSISTENCY_THREE,
        TUNABLE_CONSISTENCY_QUORUM,
        TUNABLE_CONSISTENCY_ALL,
        TUNABLE_CONSISTENCY_LOCAL_QUORUM,
        TUNABLE_CONSISTENCY_EACH_QUORUM,
        TUNABLE_CONSISTENCY_LOCAL_ONE
    );
}
