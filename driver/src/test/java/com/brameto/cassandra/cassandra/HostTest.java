package com.brameto.cassandra.cassandra;

import com.brameto.cassandra.dsi.core.impl.DSIDriverSingleton;
import com.brameto.cassandra.dsi.core.interfaces.IConnection;
import com.brameto.cassandra.host.CassandraHost;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.brameto.cassandra.support.exceptions.ErrorException;
import java.util.Map;
import org.junit.After;
import org.junit.Before;

/**
 * Runs host commands against the Cassandra that cassandra/start.sh starts, through the driver as
 * the host loads it.
 */
public abstract class HostTest
{
    protected static final String HOST = System.getProperty("cassandra.host", "127.0.0.1");

    protected static final String LOGIN = "Host=" + HOST + ";AuthMech=1;UID=cassandra;PWD=cassandra";

    protected CassandraHost m_host;

    private IConnection m_connection;

    @Before
    public void startHost() throws Exception
    {
        m_host = new CassandraHost();
    }

    @After
    public void stopHost() throws ErrorException
    {
        m_host.close();
        if (null != m_connection) {
            m_connection.disconnect();
        }
    }

    /** A data engine on a connection of its own, for what the host's commands do not reach. */
    protected SqlDataEngine engine() throws ErrorException
    {
        m_connection = DSIDriverSingleton.getInstance().createEnvironment().createConnection();
        m_connection.connect(Map.of("Host", HOST, "AuthMech", "1", "UID", "cassandra", "PWD", "cassandra"));
        return (SqlDataEngine) m_connection.createStatement().createDataEngine();
    }

    /** Connects with the login and the extra keys. */
    protected void connect(String keys)
    {
        org.junit.Assert.assertEquals("connected", run("connect " + LOGIN + ";" + keys));
    }

    protected void createKeyspace(String keyspace)
    {
        run("cql CREATE KEYSPACE IF NOT EXISTS " + keyspace
            + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
    }

    protected String run(String command)
    {
        return m_host.run(command);
    }
}
