/*
 * Holds one connection's settings as public mutable fields, each starting at a default, mostly
 * from SettingsKeys. CDBJDBCPropertyKey reads the auth mechanism, SSL mode, paging flag and bundle
 * path and URL to build its required and optional key lists, so those fields must be set before
 * the lists are built.
 */
package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.shaded.datastax.driver.core.ConsistencyLevel;

/**
 * Contains the driver settings.
 */
public class CDBJDBCConnectionSettings {
    public String m_host;
    public int m_port = SettingsKeys.CDB_DEFAULT_PORT;
    public String m_defaultKeyspace;
    public String m_uid;
    public String m_pwd;
    /**
     * When this is null and the URL is not, the bundle URL key becomes required; otherwise the
     * path key is required.
     */
    public String m_secureConnectionBundlePath;
    public String m_secureConnectionBundleURL;
    /**
     * With the default NO_AUTH, Host is required and Port is optional.
     */
    public int m_authMech = SettingsKeys.NO_AUTH;
    public String m_saslProtocolName = null;
    public int m_batchLimit = SettingsKeys.CDB_DEFAULT_BATCH_LIMIT;
    public int m_batchType = SettingsKeys.BATCH_TYPE_UNLOGGED;
    public short m_decimalColumnPrecision = SettingsKeys.CDB_EXACT_NUMERIC_PRECISION;
    public short m_decimalColumnScale = SettingsKeys.CDB_DECIMAL_SCALE;
    public int m_binaryColumnLength = 4000;
    public short m_varintColumnPrecision = SettingsKeys.CDB_EXACT_NUMERIC_PRECISION;
    public boolean m_isConnectionTimeoutSet = false;
    public boolean m_isReadTimeoutSet = false;
    public int m_connectionTimeout = 5 * 1000;
    public int m_readTimeout = 12 * 1000;
    public int m_concurrentRequestsLimit = SettingsKeys.CDB_DEFAULT_CONCURRENT_REQUESTS_LIMIT;
    public boolean m_enableNullInsert = false;
    public int m_loadBalancingPolicy = SettingsKeys.POLICY_DCAWARE;
    public boolean m_enablePaging = true;
    /**
     * Offered as an optional key only while paging is enabled.
     */
    public int m_rowsPerPage = 10000;
    public boolean m_enableAsynchronousWrites = true;
    public boolean m_enableCaseSensitive = true;
    public int m_queryMode = SettingsKeys.SQL_WITH_CQL_FALLBACK_QUERY_MODE;
    public boolean m_flattenUDTColumn = false;
    public boolean m_enableLatencyAware = false;
    public boolean m_enableTokenAware = true;
    /**
     * Any mode other than NO_SSL adds the truststore path to the required keys; two-way
     * verification also requires the keystore path and truststore password.
     */
    public int m_sslMode = SettingsKeys.NO_SSL;
    public String m_sslTruststorePath;
    public String m_sslKeystorePath;
    public String m_sslTruststorePwd;
    public String m_sslKeystorePwd;
    public boolean m_sslIdentityCheck = true;
    public int m_stringColumnLength = 4000;
    public ConsistencyLevel m_tunableConsistency = ConsistencyLevel.ONE;
    public String m_vtTableNameSeparator = "_vt_";

    /* Catalog settings. */
    public String m_catalog;
    public boolean m_catalogCaseSensitive;
}
