/*
 * Holds one connection's settings as public, mutable fields, with defaults drawn mostly from
 * SettingsKeys. CDBJDBCPropertyKey reads m_authMech, m_sslMode and m_enablePaging to decide which
 * keys are required or optional, and each new CDBJDBCStatement copies m_tunableConsistency.
 */
package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.shaded.datastax.driver.core.ConsistencyLevel;

/**
 * Stores settings of the connection.
 */
public class CDBJDBCConnectionSettings
{
    // Common properties
    public String m_host;
    public String m_pwd;
    public String m_uid;

    public int m_port = SettingsKeys.CDB_DEFAULT_PORT;
    /**
     * Left at NO_AUTH, getRequiredKeys asks only for Host; USERNAME_PASSWORD adds UID and PWD.
     */
    public int m_authMech = SettingsKeys.NO_AUTH;
    public int m_connectionTimeout = 0;

    public boolean m_enableAsynchronousWrites = true;

    // Advanced properties
    public int m_rowsPerPage = 10000;
    /**
     * While true, getOptionalKeys also lists RowsPerPage.
     */
    public boolean m_enablePaging = true;
    public int m_batchLimit = SettingsKeys.CDB_DEFAULT_BATCH_LIMIT;
    /**
     * Same value, 1, as CDB_DEFAULT_BATCH_TYPE.
     */
    public int m_batchType = SettingsKeys.BATCH_TYPE_UNLOGGED;
    public int m_concurrentRequestsLimit = SettingsKeys.CDB_DEFAULT_CONCURRENT_REQUESTS_LIMIT;
    public int m_queryTimeout = 0;
    public int m_binaryColumnLength = 4000;
    public int m_stringColumnLength = 4000;
    public int m_loadBalancingPolicy = SettingsKeys.POLICY_DCAWARE ;
    public boolean m_enableTokenAware = true;
    public boolean m_enableLatencyAware = false;
    public String m_defaultKeyspace;
    public boolean m_enableCaseSensitive = true;
    public int m_queryMode = SettingsKeys.SQL_WITH_CQL_FALLBACK_QUERY_MODE;
    public boolean m_enableNullInsert = false;
    public boolean m_flattenUDTColumn = false;
    /**
     * Each CDBJDBCStatement copies this at construction, so reassigning it later does not reach
     * statements already made.
     */
    public ConsistencyLevel m_tunableConsistency = ConsistencyLevel.ONE;
    public boolean m_sslIdentityCheck = true;
    /**
     * Any mode but NO_SSL makes SSLTruststorePath required; SSL_TWO_WAY_VERIFY also requires
     * SSLKeystorePath and SSLTruststorePwd.
     */
    public int m_sslMode = SettingsKeys.NO_SSL;
    public String m_sslTruststorePath;
    public String m_sslKeystorePath;
    public String m_sslTruststorePwd;
    public String m_sslKeystorePwd;
    /**
     * 38 here and the scale of 10 below match CDB_EXACT_NUMERIC_PRECISION and CDB_DECIMAL_SCALE.
     */
    public short m_varintColumnPrecision = 38;
    public short m_decimalColumnPrecision = 38;
    public short m_decimalColumnScale = 10;
    public String m_vtTableNameSeparator = "_vt_";
}
