package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.jdbc.common.CommonJDBCPropertyKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection property names, plus the rules that split them into required and optional keys for a
 * given set of settings.
 */
public class CDBJDBCPropertyKey extends CommonJDBCPropertyKey {

    /**
     * AuthMech Config Parameter.
     */
    public static final String AUTH_MECH_KEY = "AuthMech";

    /**
     * Batch Limit Parameter.
     */
    public static final String BATCH_LIMIT_KEY = "BatchLimit";

    /**
     * Binary Column Length Parameter.
     */
    public static final String BINARY_COLUMN_LENGTH_KEY = "BinaryColumnLength";

    /**
     * Concurrent requests Parameter.
     */
    public static final String CONCURRENT_REQUESTS_LIMIT_KEY = "ConcurrentRequestsLimit";

    /**
     * Connection timeout key.
     */
    public static final String CONNECT_TIMEOUT_MS_KEY = "ConnectTimeoutMillis";

    /**
     * Column precision key.
     */
    public static final String DECIMAL_COLUMN_PRECISION_KEY = "DecimalColumnPrecision";

    /**
     * Scale precision key.
     */
    public static final String DECIMAL_COLUMN_SCALE_KEY = "DecimalColumnScale";

    /**
     * Default Keyspace Key.
     */
    public static final String DEFAULT_KEYSPACE_KEY = "DefaultKeyspace";

    /**
     * Enable Asynchronous Writes key.
     */
    public static final String ENABLE_ASYNCHRONOUS_WRITES_KEY = "EnableAsynchronousWrites";

    /**
     * Enable case sensitive key.
     */
    public static final String ENABLE_CASE_SENSITIVE_KEY = "EnableCaseSensitive";

    /**
     * Enable latency aware key.
     */
    public static final String ENABLE_LATENCY_AWARE_KEY = "EnableLatencyAware";

    /**
     * enable null insert key.
     */
    public static final String ENABLE_NULL_INSERT_KEY = "EnableNullInsert";

    /**
     * Enable paging key.
     */
    public static final String ENABLE_PAGING_KEY = "EnablePaging";

    /**
     * Enable token aware key.
     */
    public static final String ENABLE_TOKEN_AWARE_KEY = "EnableTokenAware";

    /**
     * Flatten UDT column key.
     */
    public static final String FLATTEN_UDT_COLUMN_KEY = "FlattenUDTColumn";

    /**
     * Host Config key for the connection stirng.
     */
    public static final String HOST_KEY = "Host";

    /**
     * Load balancing policy Config key for the connection stirng.
     */
    public static final String LOAD_BALANCING_POLICY_KEY = "LoadBalancingPolicy";

    /**
     * Password Key.
     */
    public static final String PWD_KEY = "PWD";

    /**
     * Query Mode key.
     */
    public static final String QUERY_MODE_KEY = "QueryMode";

    /**
     * Read timeout key.
     */
    public static final String READ_TIMEOUT_MS_KEY = "ReadTimeoutMillis";

    /**
     * Determines the number of rows fetched per page.
     */
    public static final String ROWS_PER_PAGE_KEY = "RowsPerPage";

    /**
     * SCB path key.
     */
    public static final String SECURE_CONNECTION_BUNDLE_PATH = "SecureConnectionBundlePath";

    /**
     * SCB URL key.
     */
    public static final String SECURE_CONNECTION_BUNDLE_URL = "SecureConnectionBundleUrl";

    /**
     * SSL Mode key.
     */
    public static final String SSL_MODE_KEY = "SSLMode";

    /**
     * SSL Truststore Path key.
     */
    public static final String SSL_TRUSTSTORE_PATH_KEY = "SSLTruststorePath";

    /**
     * SSL Keystore Path key.
     */
    public static final String SSL_KEYSTORE_PATH_KEY = "SSLKeystorePath";

    /**
     * SSL Truststore password key.
     */
    public static final String SSL_TRUSTSTORE_PWD_KEY = "SSLTruststorePwd";

    /**
     * SSL Keystore password key.
     */
    public static final String SSL_KEYSTORE_PWD_KEY = "SSLKeystorePwd";

    /**
     * StringColumnLengthKey key.
     */
    public static final String STRING_COLUMN_LENGTH_KEY = "StringColumnLength";

    /**
     * TunableConsistencyKey key.
     */
    public static final String TUNABLE_CONSISTENCY_KEY = "TunableConsistency";

    /**
     * User ID Key.
     */
    public static final String UID_KEY = "UID";

    /**
     * SSL identity check key.
     */
    public static final String USE_SSL_IDENTITY_CHECK_KEY = "UseSslIdentityCheck";

    /**
     * Varint column precision key.
     */
    public static final String VARINT_COLUMN_PRECISION_KEY = "VarintColumnPrecision";

    /**
     * VTTableNameSeparator key.
     */
    public static final String VT_TABLE_NAME_SEPARATOR_KEY = "VTTableNameSeparator";

    /**
     * Offered only as an optional key, and only when AuthMech is KERBEROS.
     */
    public static final String KERBEROS_SASL_PROTOCOL_NAME = "SASLProtocol";

    /*
     * Getting the list of optional keys based on some specific conditions like:
     * 1. Rows per page only when paging is enabled
     * 2. SSL identity check (and keystore password for two-way SSL) when SSL mode is not zero
     * 3. SASL protocol for Kerberos authentication
     * 4. Port in case of no SCB (for SCB port is not considered)
     */
    public static List<String> getOptionalKeys(CDBJDBCConnectionSettings settings) {
        // A new list is built on each call, so callers may modify it without affecting other
        // calls.
        List<String> optionalKeys = new ArrayList<String>();
        optionalKeys.add(CDBJDBCPropertyKey.AUTH_MECH_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.BATCH_LIMIT_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.BINARY_COLUMN_LENGTH_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.CONCURRENT_REQUESTS_LIMIT_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.CONNECT_TIMEOUT_MS_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.DECIMAL_COLUMN_SCALE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.DECIMAL_COLUMN_PRECISION_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.ENABLE_NULL_INSERT_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.DEFAULT_KEYSPACE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.ENABLE_ASYNCHRONOUS_WRITES_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.ENABLE_CASE_SENSITIVE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.ENABLE_LATENCY_AWARE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.ENABLE_PAGING_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.ENABLE_TOKEN_AWARE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.FLATTEN_UDT_COLUMN_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.LOAD_BALANCING_POLICY_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.QUERY_MODE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.READ_TIMEOUT_MS_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.SSL_MODE_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.STRING_COLUMN_LENGTH_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.TUNABLE_CONSISTENCY_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.VARINT_COLUMN_PRECISION_KEY);
        optionalKeys.add(CDBJDBCPropertyKey.VT_TABLE_NAME_SEPARATOR_KEY);

        // The conditional keys follow the settings as passed. If those still hold their defaults,
        // paging is on, SSL is off and no authentication is assumed.
        if (settings.m_enablePaging) {
            optionalKeys.add(CDBJDBCPropertyKey.ROWS_PER_PAGE_KEY);
        }
        if (SettingsKeys.NO_SSL != settings.m_sslMode) {
            optionalKeys.add(CDBJDBCPropertyKey.USE_SSL_IDENTITY_CHECK_KEY);
            // The keystore password is only optional, while two-way mode makes the keystore path
            // and truststore password required.
            if (SettingsKeys.SSL_TWO_WAY_VERIFY == settings.m_sslMode) {
                optionalKeys.add(CDBJDBCPropertyKey.SSL_KEYSTORE_PWD_KEY);
            }
        }

        if (SettingsKeys.KERBEROS == settings.m_authMech) {
            optionalKeys.add(CDBJDBCPropertyKey.KERBEROS_SASL_PROTOCOL_NAME);
        }

        // Port is offered for every mechanism except the secure connection bundle, where it is
        // never listed. The literal matches no constant in this class.
        if (SettingsKeys.CLOUD_SECURE_CONNECTION_BUNDLE != settings.m_authMech) {
            optionalKeys.add("Port");
        }

        return optionalKeys;
    }


    /*
     * Getting the list of requred keys based on some specific conditions like:
     * 1. Host when not using SCB
     * 2. User Id and password for username/password authentication
     * 3. Truststore path when SSL is enabled, plus keystore path and truststore password for two-way SSL
     * 4. For SCB auth mech, user Id, password and either the secure connection bundle path or url
     */
    public static List<String> getRequiredKeys(CDBJDBCConnectionSettings settings) {
        List<String> requiredKeys = new ArrayList<String>();

        // Outside bundle mode Host is always required. In bundle mode Host and every SSL key are
        // left out, whatever SSLMode holds.
        if (SettingsKeys.CLOUD_SECURE_CONNECTION_BUNDLE != settings.m_authMech) {
            requiredKeys.add(CDBJDBCPropertyKey.HOST_KEY);

            // Kerberos and no-auth modes require no user ID or password.
            if (SettingsKeys.USERNAME_PASSWORD == settings.m_authMech) {
                requiredKeys.add(CDBJDBCPropertyKey.UID_KEY);
                requiredKeys.add(CDBJDBCPropertyKey.PWD_KEY);
            }

            // Every non-zero SSL mode, including 3, requires a truststore path.
            if (SettingsKeys.NO_SSL != settings.m_sslMode) {
                requiredKeys.add(CDBJDBCPropertyKey.SSL_TRUSTSTORE_PATH_KEY);
                if (SettingsKeys.SSL_TWO_WAY_VERIFY == settings.m_sslMode) {
                    requiredKeys.add(CDBJDBCPropertyKey.SSL_KEYSTORE_PATH_KEY);
                    requiredKeys.add(CDBJDBCPropertyKey.SSL_TRUSTSTORE_PWD_KEY);
                }
            }
        }

        // This is the exact complement of the block above, so exactly one of the two blocks runs.
        if (SettingsKeys.CLOUD_SECURE_CONNECTION_BUNDLE == settings.m_authMech) {
            requiredKeys.add(CDBJDBCPropertyKey.UID_KEY);
            requiredKeys.add(CDBJDBCPropertyKey.PWD_KEY);
            // The URL is required only when the path is null and the URL is set. If both are null
            // or both are set, the path is required.
            if ((null == settings.m_secureConnectionBundlePath) && (null != settings.m_secureConnectionBundleURL)) {
                requiredKeys.add(CDBJDBCPropertyKey.SECURE_CONNECTION_BUNDLE_URL);
            } else {
                requiredKeys.add(CDBJDBCPropertyKey.SECURE_CONNECTION_BUNDLE_PATH);
            }
        }
        // Never empty, since either Host or UID is always present.
        return requiredKeys;
    }
}
