package com.brameto.cassandra.cassandra.commons;

import java.util.Arrays;
import java.util.List;

/**
 * Contains the keys for available settings.
 */
public class SettingsKeys {

    /**
     * Error Offset for DSI.
     */
    public static final int CDB_ERROR = 102;

    /**
     * Driver name visible to customer when logging.
     */
    public static final String CDB_COMPONENT_NAME = "CassandraJDBCDriver";

    /**
     * Name of the catalog.
     */
    public static final String CDB_CATALOG = "cassandra";

    /**
     * Default value for concurrent requests config key.
     */
    public static int CDB_DEFAULT_CONCURRENT_REQUESTS_LIMIT = 0;

    /**
     * Default value for batch limit config key.
     */
    public static int CDB_DEFAULT_BATCH_LIMIT = 10;

    /**
     * Default value for batch type config key.
     */
    public static int CDB_DEFAULT_BATCH_TYPE = 1;

    /**
     * Default keyspace name.
     */
    public static final String CDB_DEFAULT_KEYSPACE_NAME = "system";

    /**
     * Default value for Port number.
     */
    public static final int CDB_DEFAULT_PORT = 9042;

    /**
     * Name of subprotocol used in the connection URL.
     */
    public static final String CDB_SUBPROTOCAL_NAME = "cassandra";

    /**
     * File name of license file to look for.
     */
    public static final String CDB_LICENSE_FILE_NAME = "SimbaCassandraJDBCDriver.lic";

    /**
     * Product name used for licensing.
     */
    public static final String CDB_LICENSE_PRODUCT_NAME = "Simba Cassandra JDBC Driver";

    /**
     * Maximum allowed column length (64MB).
     */
    public static final int CDB_MAXIMUM_COLUMN_LENGTH = 64 * 1024 * 1024;

    /**
     * Precision of 38 for exact numeric types.
     */
    public static final short CDB_EXACT_NUMERIC_PRECISION = 38;

    /**
     * Default scale for decimal columns.
     */
    public static final short CDB_DECIMAL_SCALE = 10;

    /**
     * The maximum valid port number.
     */
    public static final int CDB_MAXIMUM_PORT_NUMBER = 65535;

    /**
     * The maximum number of allowed concurrent requests per connection when using a local cassandra instance.
     */
    public static final int CDB_MAXIMUM_REQUESTS_FOR_LOCAL_CONNECTION = 32768;

    /**
     * The maximum number of allowed concurrent requests per connection when using a remote cassandra instance.
     */
    public static final int CDB_MAXIMUM_REQUESTS_FOR_REMOTE_CONNECTION = 2000;

    /**
     * Maximum limit for rows per page.
     */
    public static final int CDB_MAXIMUM_ROWS_PER_PAGE = 1000000;

    /**
     * the minimum value allowed for the binary column length, string column length, and string column lengths is 255.
     */
    public static final int CDB_MINIMUM_COLUMN_LENGTH = 255;

    /**
     * Authentication Enums.
     * 0: No Authentication
     * 1: Username/Password
     * 2: SCB Authentication
     * 3: GSSAPI KERBEROS Authentication
     */
    public static final int NO_AUTH = 0;
    public static final int USERNAME_PASSWORD = 1;
    /**
     * Choosing this mechanism changes which keys CDBJDBCPropertyKey asks for. Host, Port and the
     * SSL keys drop out, and UID, PWD and either a bundle path or URL become required.
     */
    public static final int CLOUD_SECURE_CONNECTION_BUNDLE = 2;
    public static final int KERBEROS = 3;
    /**
     * Holds every accepted mechanism, so a new constant must be appended here too. Arrays.asList
     * gives a fixed-size list, so add and remove throw UnsupportedOperationException.
     */
    public static final List<Integer> AUTH_MECHS = Arrays.asList(NO_AUTH, USERNAME_PASSWORD, CLOUD_SECURE_CONNECTION_BUNDLE, KERBEROS);

    /**
     * Valid batch CUD Types.
     */
    public static final int BATCH_TYPE_LOGGED = 0;
    /**
     * Value 1 equals CDB_DEFAULT_BATCH_TYPE, but CDBJDBCConnectionSettings defaults m_batchType to
     * this constant. Changing only one of them does not change the other.
     */
    public static final int BATCH_TYPE_UNLOGGED = 1;
    public static final int BATCH_TYPE_COUNTER = 2;

    public static final List<Integer> BATCH_TYPES = Arrays.asList(BATCH_TYPE_LOGGED, BATCH_TYPE_UNLOGGED,
            BATCH_TYPE_COUNTER);

    /**
     * Load balancing types.
     */
    public static final int POLICY_DCAWARE = 0;
    /**
     * POLICY_DCAWARE (0) is the default used by CDBJDBCConnectionSettings.
     */
    public static final int POLICY_ROUNDROBIN = 1;

    public static final List<Integer> LOAD_BALANCING_POLICY = Arrays.asList(POLICY_DCAWARE, POLICY_ROUNDROBIN);

    /**
     * Query mode types.
     */
    public static final int SQL_WITH_CQL_FALLBACK_QUERY_MODE = 0;
    /**
     * Mode 0 is the default in CDBJDBCConnectionSettings.
     */
    public static final int CQL_QUERY_MODE = 1;
    public static final int SQL_QUERY_MODE = 2;

    public static final List<Integer> QUERY_MODES = Arrays.asList(SQL_WITH_CQL_FALLBACK_QUERY_MODE, CQL_QUERY_MODE,
            SQL_QUERY_MODE);

    /**
     * SSL modes.
     */
    public static final int NO_SSL = 0;
    public static final int SSL_ONE_WAY_VERIFY = 1;
    public static final int SSL_TWO_WAY_VERIFY = 2;
    /**
     * Any non-zero mode, this one included, makes the truststore path a required key unless the
     * auth mechanism is the secure connection bundle.
     */
    public static final int SSL_CLOUD_SECURE_CONNECTION_BUNDLE_DEFAULT = 3;

    public static final List<Integer> SSL_MODES = Arrays.asList(NO_SSL, SSL_ONE_WAY_VERIFY, SSL_TWO_WAY_VERIFY,
            SSL_CLOUD_SECURE_CONNECTION_BUNDLE_DEFAULT);

    /**
     * Tunable consistency levels that are allowed.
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
     * Codes 8 and 9 are skipped, so a plain range check from 0 to 10 would accept values missing
     * from TUNABLE_CONSISTENCY_LEVELS. Test membership in that list instead.
     */
    public static final int TUNABLE_CONSISTENCY_LOCAL_ONE = 10;

    public static final List<Integer> TUNABLE_CONSISTENCY_LEVELS = Arrays.asList(TUNABLE_CONSISTENCY_ANY,
            TUNABLE_CONSISTENCY_ONE,
            TUNABLE_CONSISTENCY_TWO,
            TUNABLE_CONSISTENCY_THREE,
            TUNABLE_CONSISTENCY_QUORUM,
            TUNABLE_CONSISTENCY_ALL,
            TUNABLE_CONSISTENCY_LOCAL_QUORUM,
            TUNABLE_CONSISTENCY_EACH_QUORUM,
            TUNABLE_CONSISTENCY_LOCAL_ONE);
}
