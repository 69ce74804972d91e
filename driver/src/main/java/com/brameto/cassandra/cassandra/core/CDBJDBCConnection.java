/*
 * Connects the driver to a Cassandra cluster through the shaded DataStax driver. connect copies
 * the connection-string keys into a case-insensitive map, and readSettings parses and range-checks
 * each one into a fresh CDBJDBCConnectionSettings. The required keys for those settings are then
 * checked, and buildCluster turns the settings into a Cluster, covering the contact point or cloud
 * bundle, authentication, TLS from createSSLContext, load balancing, timeouts, consistency, paging
 * and pool limits, before a Session is opened. The Cluster, Session and settings are stored
 * together only after the Session opens, and statements reach them through getSession and
 * getConnectionSettings. disconnect and close release the Session before its Cluster.
 */
package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.cassandra.core.ssl.CDBJDBCTrustManager;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.core.impl.DSIConnection;
import com.brameto.cassandra.dsi.core.interfaces.IStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.AuthProvider;
import com.brameto.cassandra.shaded.datastax.driver.core.Authenticator;
import com.brameto.cassandra.shaded.datastax.driver.core.Cluster;
import com.brameto.cassandra.shaded.datastax.driver.core.ConsistencyLevel;
import com.brameto.cassandra.shaded.datastax.driver.core.HostDistance;
import com.brameto.cassandra.shaded.datastax.driver.core.PoolingOptions;
import com.brameto.cassandra.shaded.datastax.driver.core.QueryOptions;
import com.brameto.cassandra.shaded.datastax.driver.core.RemoteEndpointAwareJdkSSLOptions;
import com.brameto.cassandra.shaded.datastax.driver.core.Session;
import com.brameto.cassandra.shaded.datastax.driver.core.SocketOptions;
import com.brameto.cassandra.shaded.datastax.driver.core.exceptions.AuthenticationException;
import com.brameto.cassandra.shaded.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.brameto.cassandra.shaded.datastax.driver.core.policies.LatencyAwarePolicy;
import com.brameto.cassandra.shaded.datastax.driver.core.policies.LoadBalancingPolicy;
import com.brameto.cassandra.shaded.datastax.driver.core.policies.RoundRobinPolicy;
import com.brameto.cassandra.shaded.datastax.driver.core.policies.TokenAwarePolicy;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

/**
 * A connection to a Cassandra cluster. Connecting reads the connection keys of
 * CDBJDBCPropertyKey into the settings, checks them, and opens the Cluster and Session that the
 * statements of this connection run on.
 */
public class CDBJDBCConnection extends DSIConnection
{
    /**
     * The key of the port; CDBJDBCPropertyKey names it only as this literal.
     */
    private static final String PORT_KEY = "Port";

    /**
     * Starts with default settings, so getConnectionSettings does not return null before a
     * connect; connect replaces it only when the connection succeeds.
     */
    private CDBJDBCConnectionSettings m_settings = new CDBJDBCConnectionSettings();

    /**
     * Null until a connect succeeds, and null again after disconnect.
     */
    private Cluster m_cluster;

    /**
     * Opened on m_cluster, in the default keyspace if one was given; null while not connected.
     */
    private Session m_session;

    /**
     * Create a connection for the parent environment.
     *
     * @param parent
     *        The parent environment.
     *
     * @throws ErrorException
     *         If an error occurred.
     */
    public CDBJDBCConnection(CDBJDBCEnvironment parent) throws ErrorException
    {
        super(parent);
        LogUtilities.logFunctionEntrance(getLog(), parent);
    }

    /**
     * Connects with the keys of a connection string. Keys are matched without regard to case.
     *
     * @param keys
     *        The keys and values of the connection string.
     *
     * @throws ErrorException
     *         If a required key is missing, a value is invalid, or the cluster cannot be reached.
     */
    @Override
    public void connect(Map<String, String> keys) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        // A TreeMap ordered by String.CASE_INSENSITIVE_ORDER lets every later get and containsKey
        // find, for example, "host" under HOST_KEY; when two given keys differ only in case, the
        // one put last replaces the earlier value.
        Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(keys);

        // Every value is parsed before the required keys are checked, so an invalid value is
        // reported even when a required key is also missing.
        CDBJDBCConnectionSettings settings = readSettings(values);
        // The required keys depend on the parsed settings, such as the authentication mechanism,
        // and a key given with an empty value counts as missing.
        for (String requiredKey : CDBJDBCPropertyKey.getRequiredKeys(settings))
        {
            if (null == values.get(requiredKey) || values.get(requiredKey).isEmpty())
            {
                throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.MISSING_CONNECTION_PROP_ERR.name(), requiredKey);
            }
        }

        // Computed before the try so the failure message can name what was being reached: the
        // bundle path, else its URL, for the cloud mechanism, and otherwise host and port, as in
        // "host:9042".
        String target = (SettingsKeys.CLOUD_SECURE_CONNECTION_BUNDLE == settings.m_authMech)
            ? String.valueOf(null != settings.m_secureConnectionBundlePath
                ? settings.m_secureConnectionBundlePath : settings.m_secureConnectionBundleURL)
            : settings.m_host + ":" + settings.m_port;
        Cluster cluster = null;
        try
        {
            // Building and connecting can fail on network, authentication or TLS errors; every
            // Exception, checked or not, is caught below.
            cluster = buildCluster(settings);
            Session session = (null == settings.m_defaultKeyspace)
                ? cluster.connect() : cluster.connect(settings.m_defaultKeyspace);
            // Without a limit of its own, the write tables take the most requests the pool lets a
            // connection carry.
            if (0 == settings.m_concurrentRequestsLimit)
            {
                // buildCluster leaves the pooling options unset for a limit of 0, so the value
                // read here is the driver's own default for local hosts.
                settings.m_concurrentRequestsLimit = cluster.getConfiguration().getPoolingOptions()
                    .getMaxRequestsPerConnection(HostDistance.LOCAL);
            }
            // The three fields are assigned only after every step above has succeeded, so a failed
            // connect leaves the previous state in place.
            m_cluster = cluster;
            m_session = session;
            m_settings = settings;
        }
        catch (Exception e)
        {
            if (null != cluster)
            {
                // Releases what the Cluster opened before the failure; the fields were never set,
                // so disconnect could not reach it later.
                cluster.close();
            }
            // The message takes the target and the underlying message, as in "Failed to connect to
            // host:9042: Authentication error"; initCause keeps the original exception in the
            // chain.
            ErrorException error = CDBJDBCDriver.s_DriverMessages.createGeneralException(
                CDBJDBCMessageKey.CONNECTION_FAIL_ERR.name(), new String[] {target, e.getMessage()});
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Closes the Session and the Cluster.
     */
    @Override
    public void disconnect()
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Each field is nulled after closing, so a second disconnect, or a close after disconnect,
        // does nothing.
        if (null != m_session)
        {
            // The Session is closed before the Cluster it was opened on.
            m_session.close();
            m_session = null;
        }
        if (null != m_cluster)
        {
            m_cluster.close();
            m_cluster = null;
        }
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Closing is the same as disconnecting; m_settings is kept as it was.
        disconnect();
    }

    @Override
    public IStatement createStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Each statement reaches the Session and settings through this connection, and getSession
        // returns null before a successful connect and after disconnect.
        return new CDBJDBCStatement(this);
    }

    public CDBJDBCConnectionSettings getConnectionSettings()
    {
        return m_settings;
    }

    public Session getSession()
    {
        // Null unless connected.
        return m_session;
    }

    /**
     * Reads every key of CDBJDBCPropertyKey into new settings; keys not given keep their
     * defaults.
     */
    private static CDBJDBCConnectionSettings readSettings(Map<String, String> values) throws ErrorException
    {
        // A new object, so a read that throws never touches the settings in use.
        CDBJDBCConnectionSettings settings = new CDBJDBCConnectionSettings();
        settings.m_catalog = SettingsKeys.CDB_CATALOG;

        settings.m_host = values.get(CDBJDBCPropertyKey.HOST_KEY);
        // Port must parse to a number from 1 through CDB_MAXIMUM_PORT_NUMBER; 70000 is rejected.
        settings.m_port = readInt(values, PORT_KEY, settings.m_port, 1, SettingsKeys.CDB_MAXIMUM_PORT_NUMBER);
        settings.m_defaultKeyspace = values.get(CDBJDBCPropertyKey.DEFAULT_KEYSPACE_KEY);
        settings.m_uid = values.get(CDBJDBCPropertyKey.UID_KEY);
        settings.m_pwd = values.get(CDBJDBCPropertyKey.PWD_KEY);
        settings.m_secureConnectionBundlePath = values.get(CDBJDBCPropertyKey.SECURE_CONNECTION_BUNDLE_PATH);
        settings.m_secureConnectionBundleURL = values.get(CDBJDBCPropertyKey.SECURE_CONNECTION_BUNDLE_URL);
        // readListed checks the parsed number against AUTH_MECHS, so a code such as 5 is rejected
        // even though it parses.
        settings.m_authMech = readListed(values, CDBJDBCPropertyKey.AUTH_MECH_KEY, settings.m_authMech,
            SettingsKeys.AUTH_MECHS);
        // May stay null; buildCluster then uses "cassandra" as the SASL protocol.
        settings.m_saslProtocolName = values.get(CDBJDBCPropertyKey.KERBEROS_SASL_PROTOCOL_NAME);

        settings.m_sslMode = readListed(values, CDBJDBCPropertyKey.SSL_MODE_KEY, settings.m_sslMode,
            SettingsKeys.SSL_MODES);
        settings.m_sslTruststorePath = values.get(CDBJDBCPropertyKey.SSL_TRUSTSTORE_PATH_KEY);
        settings.m_sslTruststorePwd = values.get(CDBJDBCPropertyKey.SSL_TRUSTSTORE_PWD_KEY);
        settings.m_sslKeystorePath = values.get(CDBJDBCPropertyKey.SSL_KEYSTORE_PATH_KEY);
        settings.m_sslKeystorePwd = values.get(CDBJDBCPropertyKey.SSL_KEYSTORE_PWD_KEY);
        // Boolean keys take only 0 or 1; see readBoolean.
        settings.m_sslIdentityCheck = readBoolean(values, CDBJDBCPropertyKey.USE_SSL_IDENTITY_CHECK_KEY,
            settings.m_sslIdentityCheck);

        settings.m_loadBalancingPolicy = readListed(values, CDBJDBCPropertyKey.LOAD_BALANCING_POLICY_KEY,
            settings.m_loadBalancingPolicy, SettingsKeys.LOAD_BALANCING_POLICY);
        settings.m_enableTokenAware = readBoolean(values, CDBJDBCPropertyKey.ENABLE_TOKEN_AWARE_KEY,
            settings.m_enableTokenAware);
        settings.m_enableLatencyAware = readBoolean(values, CDBJDBCPropertyKey.ENABLE_LATENCY_AWARE_KEY,
            settings.m_enableLatencyAware);

        // Records whether the key was given at all, so buildCluster overrides the driver's connect
        // timeout only when the user set one.
        settings.m_isConnectionTimeoutSet = values.containsKey(CDBJDBCPropertyKey.CONNECT_TIMEOUT_MS_KEY);
        settings.m_connectionTimeout = readInt(values, CDBJDBCPropertyKey.CONNECT_TIMEOUT_MS_KEY,
            settings.m_connectionTimeout, 1, Integer.MAX_VALUE);
        settings.m_isReadTimeoutSet = values.containsKey(CDBJDBCPropertyKey.READ_TIMEOUT_MS_KEY);
        settings.m_readTimeout = readInt(values, CDBJDBCPropertyKey.READ_TIMEOUT_MS_KEY,
            settings.m_readTimeout, 1, Integer.MAX_VALUE);

        settings.m_enablePaging = readBoolean(values, CDBJDBCPropertyKey.ENABLE_PAGING_KEY, settings.m_enablePaging);
        // Rows per page must be from 1 through CDB_MAXIMUM_ROWS_PER_PAGE, and buildCluster uses it
        // as the fetch size only when paging is on.
        settings.m_rowsPerPage = readInt(values, CDBJDBCPropertyKey.ROWS_PER_PAGE_KEY, settings.m_rowsPerPage,
            1, SettingsKeys.CDB_MAXIMUM_ROWS_PER_PAGE);

        // The codes of TUNABLE_CONSISTENCY_LEVELS are the positions of the levels in
        // ConsistencyLevel, e.g. 4 is QUORUM and 10 is LOCAL_ONE.
        int consistency = readListed(values, CDBJDBCPropertyKey.TUNABLE_CONSISTENCY_KEY,
            settings.m_tunableConsistency.ordinal(), SettingsKeys.TUNABLE_CONSISTENCY_LEVELS);
        // Indexing values() by the code turns, for example, TunableConsistency=6 into
        // LOCAL_QUORUM; unlisted codes such as 8 were already rejected by readListed.
        settings.m_tunableConsistency = ConsistencyLevel.values()[consistency];

        // 0 is allowed and means no limit of its own; connect then fills it in from the pool
        // options.
        settings.m_concurrentRequestsLimit = readInt(values, CDBJDBCPropertyKey.CONCURRENT_REQUESTS_LIMIT_KEY,
            settings.m_concurrentRequestsLimit, 0, SettingsKeys.CDB_MAXIMUM_REQUESTS_FOR_LOCAL_CONNECTION);
        settings.m_queryMode = readListed(values, CDBJDBCPropertyKey.QUERY_MODE_KEY, settings.m_queryMode,
            SettingsKeys.QUERY_MODES);
        settings.m_batchLimit = readInt(values, CDBJDBCPropertyKey.BATCH_LIMIT_KEY, settings.m_batchLimit,
            1, Integer.MAX_VALUE);
        settings.m_enableAsynchronousWrites = readBoolean(values, CDBJDBCPropertyKey.ENABLE_ASYNCHRONOUS_WRITES_KEY,
            settings.m_enableAsynchronousWrites);
        settings.m_enableNullInsert = readBoolean(values, CDBJDBCPropertyKey.ENABLE_NULL_INSERT_KEY,
            settings.m_enableNullInsert);
        settings.m_enableCaseSensitive = readBoolean(values, CDBJDBCPropertyKey.ENABLE_CASE_SENSITIVE_KEY,
            settings.m_enableCaseSensitive);
        settings.m_flattenUDTColumn = readBoolean(values, CDBJDBCPropertyKey.FLATTEN_UDT_COLUMN_KEY,
            settings.m_flattenUDTColumn);
        settings.m_stringColumnLength = readInt(values, CDBJDBCPropertyKey.STRING_COLUMN_LENGTH_KEY,
            settings.m_stringColumnLength, SettingsKeys.CDB_MINIMUM_COLUMN_LENGTH,
            SettingsKeys.CDB_MAXIMUM_COLUMN_LENGTH);
        settings.m_binaryColumnLength = readInt(values, CDBJDBCPropertyKey.BINARY_COLUMN_LENGTH_KEY,
            settings.m_binaryColumnLength, SettingsKeys.CDB_MINIMUM_COLUMN_LENGTH,
            SettingsKeys.CDB_MAXIMUM_COLUMN_LENGTH);
        // The cast to short cannot overflow, because readInt capped the value at Short.MAX_VALUE.
        settings.m_decimalColumnPrecision = (short) readInt(values,
            CDBJDBCPropertyKey.DECIMAL_COLUMN_PRECISION_KEY, settings.m_decimalColumnPrecision, 1, Short.MAX_VALUE);
        // The scale is bounded by the precision read just above, so precision must be read first;
        // with precision 10, a scale of 11 is rejected.
        settings.m_decimalColumnScale = (short) readInt(values, CDBJDBCPropertyKey.DECIMAL_COLUMN_SCALE_KEY,
            settings.m_decimalColumnScale, 0, settings.m_decimalColumnPrecision);
        settings.m_varintColumnPrecision = (short) readInt(values,
            CDBJDBCPropertyKey.VARINT_COLUMN_PRECISION_KEY, settings.m_varintColumnPrecision, 1, Short.MAX_VALUE);
        // Unlike the other string keys, the separator keeps its default when the key is absent,
        // while an explicitly given empty value replaces it.
        if (values.containsKey(CDBJDBCPropertyKey.VT_TABLE_NAME_SEPARATOR_KEY))
        {
            settings.m_vtTableNameSeparator = values.get(CDBJDBCPropertyKey.VT_TABLE_NAME_SEPARATOR_KEY);
        }
        return settings;
    }

    private static int readInt(Map<String, String> values, String key, int defaultValue, int min, int max)
        throws ErrorException
    {
        // A missing key yields the default with no range check.
        String value = values.get(key);
        if (null == value)
        {
            return defaultValue;
        }
        try
        {
            // Surrounding whitespace is ignored, so " 42 " reads as 42; an empty string throws
            // NumberFormatException.
            int number = Integer.parseInt(value.trim());
            // Both bounds are inclusive.
            if (min <= number && number <= max)
            {
                return number;
            }
        }
        catch (NumberFormatException e)
        {
            // Reported below, as for a number out of range.
        }
        // Reached for unparsable and out-of-range values alike, such as EnablePaging=yes or
        // Port=70000, with the raw text in the message.
        throw invalidValue(key, value);
    }

    private static int readListed(Map<String, String> values, String key, int defaultValue, List<Integer> allowed)
        throws ErrorException
    {
        // The whole int range passes here, so only membership in allowed decides, and a default
        // used for a missing key is checked against the list too.
        int number = readInt(values, key, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (!allowed.contains(number))
        {
            throw invalidValue(key, values.get(key));
        }
        return number;
    }

    private static boolean readBoolean(Map<String, String> values, String key, boolean defaultValue)
        throws ErrorException
    {
        // Only 0 and 1 are accepted, so "true" or "yes" is rejected; the boolean default is mapped
        // to 1 or 0 for a missing key.
        return 1 == readInt(values, key, defaultValue ? 1 : 0, 0, 1);
    }

    private static ErrorException invalidValue(String key, String value)
    {
        // The message names the key and its raw value.
        return CDBJDBCDriver.s_DriverMessages.createGeneralException(
            CDBJDBCMessageKey.INVALID_CONNECTION_PROP_ERR.name(), new String[] {key, value});
    }

    /**
     * Builds the Cluster the settings describe.
     */
    private static Cluster buildCluster(CDBJDBCConnectionSettings settings) throws Exception
    {
        Cluster.Builder builder = Cluster.builder();
        if (SettingsKeys.CLOUD_SECURE_CONNECTION_BUNDLE == settings.m_authMech)
        {
            // The bundle holds the addresses and the TLS keys, so Host, Port and SSL are not read.
            if (null != settings.m_secureConnectionBundlePath)
            {
                // A local path wins when both the path and the URL are given.
                builder.withCloudSecureConnectBundle(new File(settings.m_secureConnectionBundlePath));
            }
            else
            {
                // new URL throws MalformedURLException on bad text, which connect reports as a
                // connection failure.
                builder.withCloudSecureConnectBundle(new URL(settings.m_secureConnectionBundleURL));
            }
            builder.withCredentials(settings.m_uid, settings.m_pwd);
        }
        else
        {
            // A single contact point is given; the driver learns the other nodes of the cluster
            // from it.
            builder.addContactPoint(settings.m_host).withPort(settings.m_port);
            if (SettingsKeys.USERNAME_PASSWORD == settings.m_authMech)
            {
                builder.withCredentials(settings.m_uid, settings.m_pwd);
            }
            else if (SettingsKeys.KERBEROS == settings.m_authMech)
            {
                // Without KerberosSaslProtocolName the service name defaults to "cassandra"; other
                // mechanisms add no authentication here.
                builder.withAuthProvider(new GSSAPIAuthProvider(
                    (null == settings.m_saslProtocolName) ? "cassandra" : settings.m_saslProtocolName));
            }
            // Any mode other than NO_SSL gets a JDK TLS context built from the truststore and, in
            // two-way mode, the keystore.
            if (SettingsKeys.NO_SSL != settings.m_sslMode)
            {
                builder.withSSL(RemoteEndpointAwareJdkSSLOptions.builder()
                    .withSSLContext(createSSLContext(settings)).build());
            }
        }

        // Any policy code other than POLICY_ROUNDROBIN gets a data-center-aware round robin.
        LoadBalancingPolicy policy = (SettingsKeys.POLICY_ROUNDROBIN == settings.m_loadBalancingPolicy)
            ? new RoundRobinPolicy() : DCAwareRoundRobinPolicy.builder().build();
        // The order of wrapping matters: latency awareness wraps the base policy and token
        // awareness wraps the result, so token awareness is outermost and prefers the partition's
        // replicas before the inner policies order the hosts.
        if (settings.m_enableLatencyAware)
        {
            policy = LatencyAwarePolicy.builder(policy).build();
        }
        if (settings.m_enableTokenAware)
        {
            policy = new TokenAwarePolicy(policy);
        }
        builder.withLoadBalancingPolicy(policy);

        // A fresh SocketOptions keeps the driver's defaults for any timeout the user did not give.
        SocketOptions socketOptions = new SocketOptions();
        if (settings.m_isConnectionTimeoutSet)
        {
            socketOptions.setConnectTimeoutMillis(settings.m_connectionTimeout);
        }
        if (settings.m_isReadTimeoutSet)
        {
            socketOptions.setReadTimeoutMillis(settings.m_readTimeout);
        }
        builder.withSocketOptions(socketOptions);

        // Without paging the fetch size is Integer.MAX_VALUE, so a result comes back in one page;
        // with paging each page holds m_rowsPerPage rows.
        builder.withQueryOptions(new QueryOptions()
            .setConsistencyLevel(settings.m_tunableConsistency)
            .setFetchSize(settings.m_enablePaging ? settings.m_rowsPerPage : Integer.MAX_VALUE));

        // A limit of 0 leaves the pooling options at the driver defaults.
        if (0 < settings.m_concurrentRequestsLimit)
        {
            // Remote hosts get the same limit capped at
            // CDB_MAXIMUM_REQUESTS_FOR_REMOTE_CONNECTION; a limit above that cap is cut down to
            // the cap for remote connections only.
            builder.withPoolingOptions(new PoolingOptions()
                .setMaxRequestsPerConnection(HostDistance.LOCAL, settings.m_concurrentRequestsLimit)
                .setMaxRequestsPerConnection(HostDistance.REMOTE, Math.min(settings.m_concurrentRequestsLimit,
                    SettingsKeys.CDB_MAXIMUM_REQUESTS_FOR_REMOTE_CONNECTION)));
        }
        return builder.build();
    }

    /**
     * The TLS context of SSLMode 1 (the server is checked against the truststore) and 2 (the
     * client also shows the certificate of its keystore). With UseSslIdentityCheck the name in
     * the server's certificate must also match the host.
     */
    private static SSLContext createSSLContext(CDBJDBCConnectionSettings settings) throws Exception
    {
        // The truststore is loaded in both TLS modes, and the first trust manager of the default
        // factory is used as its X509 trust manager.
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(loadKeyStore(settings.m_sslTruststorePath, settings.m_sslTruststorePwd));
        X509TrustManager storeTrust = (X509TrustManager) trustFactory.getTrustManagers()[0];
        X509TrustManager trust = storeTrust;
        // With the identity check, the store check runs first and the host-name check second, so a
        // server certificate must pass both; client checks and accepted issuers stay those of the
        // store.
        if (settings.m_sslIdentityCheck)
        {
            // Checks against m_host, the value of the Host key.
            CDBJDBCTrustManager identityCheck = new CDBJDBCTrustManager(settings.m_host);
            trust = new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    storeTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    storeTrust.checkServerTrusted(chain, authType);
                    identityCheck.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return storeTrust.getAcceptedIssuers();
                }
            };
        }

        KeyManager[] keyManagers = null;
        // Only two-way mode loads key managers; with null key managers the context presents no
        // client certificate.
        if (SettingsKeys.SSL_TWO_WAY_VERIFY == settings.m_sslMode)
        {
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A missing keystore password becomes an empty char array for the key factory, while
            // loadKeyStore receives null.
            char[] password = (null == settings.m_sslKeystorePwd) ? new char[0] : settings.m_sslKeystorePwd.toCharArray();
            keyFactory.init(loadKeyStore(settings.m_sslKeystorePath, settings.m_sslKeystorePwd), password);
            keyManagers = keyFactory.getKeyManagers();
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // The null third argument lets the JDK choose its default SecureRandom.
        context.init(keyManagers, new TrustManager[] {trust}, null);
        return context;
    }

    private static KeyStore loadKeyStore(String path, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // try-with-resources closes the file even when load throws.
        try (InputStream in = new FileInputStream(path))
        {
            // A null password loads the store without checking its integrity, as KeyStore.load
            // allows.
            store.load(in, (null == password) ? null : password.toCharArray());
        }
        return store;
    }

    /**
     * Kerberos authentication: a SASL GSSAPI exchange under the credentials of the JAAS login
     * (the ticket cache of the user), for the service named by SASLProtocol on the host.
     */
    private static class GSSAPIAuthProvider implements AuthProvider
    {
        private final String m_saslProtocol;

        GSSAPIAuthProvider(String saslProtocol)
        {
            m_saslProtocol = saslProtocol;
        }

        /**
         * The driver calls this for each connection that needs authentication, so each call logs
         * in afresh and builds its own SASL client.
         */
        @Override
        public Authenticator newAuthenticator(InetSocketAddress host, String authenticator)
            throws AuthenticationException
        {
            try
            {
                // The inline Configuration ignores the name it is asked for and returns one
                // required Krb5LoginModule entry that reads the user's ticket cache, renews the
                // ticket-granting ticket and never prompts, so login fails when no usable ticket
                // is cached.
                LoginContext login = new LoginContext("CassandraJDBC", null, null, new Configuration()
                {
                    @Override
                    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                    {
                        Map<String, String> options = new HashMap<String, String>();
                        options.put("useTicketCache", "true");
                        options.put("renewTGT", "true");
                        options.put("doNotPrompt", "true");
                        return new AppConfigurationEntry[] {new AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
                    }
                });
                login.login();
                Subject subject = login.getSubject();
                // The client is created inside doAs of the logged-in Subject so GSSAPI finds its
                // Kerberos credentials; the server is named by m_saslProtocol and the host name,
                // and QOP "auth" asks for authentication only, with no integrity or
                // confidentiality layer.
                SaslClient client = Subject.doAs(subject, (PrivilegedExceptionAction<SaslClient>) () ->
                    Sasl.createSaslClient(new String[] {"GSSAPI"}, null, m_saslProtocol, host.getHostName(),
                        Collections.singletonMap(Sasl.QOP, "auth"), null));
                return new Authenticator()
                {
                    @Override
                    public byte[] initialResponse()
                    {
                        // When the mechanism starts with a token, it is produced by evaluating an
                        // empty challenge; otherwise an empty array is sent.
                        return client.hasInitialResponse() ? evaluateChallenge(new byte[0]) : new byte[0];
                    }

                    @Override
                    public byte[] evaluateChallenge(byte[] challenge)
                    {
                        try
                        {
                            // Each step runs under the same Subject that created the client.
                            return Subject.doAs(subject,
                                (PrivilegedExceptionAction<byte[]>) () -> client.evaluateChallenge(challenge));
                        }
                        catch (PrivilegedActionException e)
                        {
                            // PrivilegedActionException wraps the failure of evaluateChallenge, so
                            // its cause's message is the one reported.
                            throw new AuthenticationException(host, e.getCause().getMessage());
                        }
                    }

                    // The final token from the server is ignored.
                    @Override
                    public void onAuthenticationSuccess(byte[] token)
                    {
                    }
                };
            }
            catch (Exception e)
            {
                // Failures of login, doAs or client creation all become an AuthenticationException
                // for this host.
                throw new AuthenticationException(host, e.getMessage());
            }
        }
    }
}
