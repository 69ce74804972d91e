/*
 * Names the connection properties specific to the Cassandra driver and builds two lists of
 * property keys from a filled CDBJDBCConnectionSettings: those a connection needs and those it may
 * take. Both builders only read the settings. Their results depend on m_authMech, m_sslMode and
 * m_enablePaging, so those fields must be set before either is called. Each call returns a new
 * ArrayList that the caller may change.
 */
package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.jdbc.common.CommonJDBCPropertyKey;

import java.util.ArrayList;
import java.util.List;

/**
 * CDB/JDBC PropertyKey class which extends from CommonJDBCPropertyKey,
 * and store all special properties used by CDB JDBC.
 */
public class CDBJDBCPropertyKey extends CommonJDBCPropertyKey
{
    /**
     * Special property keys.
     */
    public static final String AUTH_MECH_KEY = "AuthMech";
    public static final String BATCH_LIMIT_KEY = "BatchLimit";
    public static final String BINARY_COLUMN_LENGTH_KEY = "BinaryColumnLength";
    public static final String CONCURRENT_REQUESTS_LIMIT_KEY = "ConcurrentRequestsLimit";
    public static final String DECIMAL_COLUMN_PRECISION_KEY = "DecimalColumnPrecision";
    public static final String DECIMAL_COLUMN_SCALE_KEY = "DecimalColumnScale";
    public static final String DEFAULT_KEYSPACE_KEY = "DefaultKeyspace";
    public static final String ENABLE_ASYNCHRONOUS_WRITES_KEY = "EnableAsynchronousWrites";
    public static final String ENABLE_CASE_SENSITIVE_KEY = "EnableCaseSensitive";
    public static final String ENABLE_LATENCY_AWARE_KEY = "EnableLatencyAware";
    public static final String ENABLE_NULL_INSERT_KEY = "EnableNullInsert";
    public static final String ENABLE_PAGING_KEY = "EnablePaging";
    public static final String ENABLE_TOKEN_AWARE_KEY = "EnableTokenAware";
    public static final String FLATTEN_UDT_COLUMN_KEY = "FlattenUDTColumn";
    public static final String HOST_KEY = "Host";
    public static final String LOAD_BALANCING_POLICY_KEY = "LoadBalancingPolicy";
    /**
     * PWD and UID become required only for the USERNAME_PASSWORD mechanism.
     */
    public static final String PWD_KEY = "PWD";
    public static final String QUERY_MODE_KEY = "QueryMode";
    public static final String ROWS_PER_PAGE_KEY = "RowsPerPage";
    public static final String SSL_MODE_KEY = "SSLMode";
    /**
     * Of the four SSL keys, SSLTruststorePath, SSLKeystorePath and SSLTruststorePwd go into the
     * required list, while SSLKeystorePwd is only optional, and then only in two-way mode.
     */
    public static final String SSL_TRUSTSTORE_PATH_KEY = "SSLTruststorePath";
    public static final String SSL_KEYSTORE_PATH_KEY = "SSLKeystorePath";
    public static final String SSL_TRUSTSTORE_PWD_KEY = "SSLTruststorePwd";
    public static final String SSL_KEYSTORE_PWD_KEY = "SSLKeystorePwd";
    public static final String STRING_COLUMN_LENGTH_KEY = "StringColumnLength";
    public static final String TUNABLE_CONSISTENCY_KEY = "TunableConsistency";
    public static final String UID_KEY = "UID";
    public static final String USE_SSL_IDENTITY_CHECK_KEY = "UseSslIdentityCheck";
    public static final String VARINT_COLUMN_PRECISION_KEY = "VarintColumnPrecision";
    public static final String VT_TABLE_NAME_SEPARATOR_KEY = "VTTableNameSeparator";

    /**
     * Generate the optional keys.
     *
     * @param settings
     *        the connection settings which defines which optional properties will be generated.
     *
     * @return
     *         a list contains all optional keys.
     */
    public static List<String> getOptionalKeys(CDBJDBCConnectionSettings settings)
    {
        // Twenty-two keys are added on every call, in this order. Up to three more follow from the
        // settings, for at most 25. With the default settings (paging on, NO_SSL) the list holds
        // 23 keys.
        List<String> optionalKeys = new ArrayList<String>();

        optionalKeys.add(AUTH_MECH_KEY);
        optionalKeys.add(BATCH_LIMIT_KEY);
        optionalKeys.add(BINARY_COLUMN_LENGTH_KEY);
        optionalKeys.add(CONCURRENT_REQUESTS_LIMIT_KEY);
        optionalKeys.add(DECIMAL_COLUMN_SCALE_KEY);
        optionalKeys.add(DECIMAL_COLUMN_PRECISION_KEY);
        optionalKeys.add(ENABLE_NULL_INSERT_KEY);
        optionalKeys.add(DEFAULT_KEYSPACE_KEY);
        optionalKeys.add(ENABLE_ASYNCHRONOUS_WRITES_KEY);
        optionalKeys.add(ENABLE_CASE_SENSITIVE_KEY);
        optionalKeys.add(ENABLE_LATENCY_AWARE_KEY);
        optionalKeys.add(ENABLE_PAGING_KEY);
        optionalKeys.add(ENABLE_TOKEN_AWARE_KEY);
        optionalKeys.add(FLATTEN_UDT_COLUMN_KEY);
        optionalKeys.add(LOAD_BALANCING_POLICY_KEY);
        // Port is added as a literal; this class declares no constant for it.
        optionalKeys.add("Port");
        optionalKeys.add(QUERY_MODE_KEY);
        optionalKeys.add(SSL_MODE_KEY);
        optionalKeys.add(STRING_COLUMN_LENGTH_KEY);
        optionalKeys.add(TUNABLE_CONSISTENCY_KEY);
        optionalKeys.add(VARINT_COLUMN_PRECISION_KEY);

        optionalKeys.add(VT_TABLE_NAME_SEPARATOR_KEY);

        // RowsPerPage is offered only when paging is enabled, as it is by default.
        if (settings.m_enablePaging)
        {
            optionalKeys.add(ROWS_PER_PAGE_KEY);
        }

        // Any SSL mode adds UseSslIdentityCheck, and two-way verify also adds SSLKeystorePwd. With
        // SSL_TWO_WAY_VERIFY and paging on, the list reaches 25 keys.
        if (SettingsKeys.NO_SSL != settings.m_sslMode)
        {
            optionalKeys.add(USE_SSL_IDENTITY_CHECK_KEY);
            if (SettingsKeys.SSL_TWO_WAY_VERIFY == settings.m_sslMode)
            {
                optionalKeys.add(SSL_KEYSTORE_PWD_KEY);
            }
        }

        return optionalKeys;
    }

    /**
     * Generate the required keys.
     *
     * @param settings
     *        the connection settings which defines which required properties will be generated.
     *
     * @return
     *         a list contains all required keys.
     */
    public static List<String> getRequiredKeys(CDBJDBCConnectionSettings settings)
    {
        // Host is required in every case, and the rest depends on the authentication and SSL
        // modes. Example: USERNAME_PASSWORD with SSL_TWO_WAY_VERIFY gives Host, UID, PWD,
        // SSLTruststorePath, SSLKeystorePath and SSLTruststorePwd, six keys.
        List<String> requiredKeys = new ArrayList<String>();

        requiredKeys.add(HOST_KEY);
        // Only USERNAME_PASSWORD is tested; NO_AUTH or any other value adds nothing.
        if (SettingsKeys.USERNAME_PASSWORD == settings.m_authMech)
        {
            requiredKeys.add(UID_KEY);
            requiredKeys.add(PWD_KEY);
        }
        // Because the test is against NO_SSL, any other mode, including SSL_ONE_WAY_VERIFY,
        // requires a truststore path.
        if (SettingsKeys.NO_SSL != settings.m_sslMode)
        {
            requiredKeys.add(SSL_TRUSTSTORE_PATH_KEY);
            if (SettingsKeys.SSL_TWO_WAY_VERIFY == settings.m_sslMode)
            {
                requiredKeys.add(SSL_KEYSTORE_PATH_KEY);
                requiredKeys.add(SSL_TRUSTSTORE_PWD_KEY);
            }
        }

        return requiredKeys;
    }
}
