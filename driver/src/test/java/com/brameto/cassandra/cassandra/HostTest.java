package com.brameto.cassandra.cassandra;

import com.brameto.cassandra.dsi.core.impl.DSIDriverSingleton;
import com.brameto.cassandra.dsi.core.interfaces.IConnection;
import com.brameto.cassandra.host.CassandraHost;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.brameto.cassandra.support.exceptions.ErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    private final List<IConnection> m_connections = new ArrayList<>();

    @Before
    public void startHost() throws Exception
    {
        m_host = new CassandraHost();
    }

    @After
    public void stopHost() throws ErrorException
    {
        m_host.close();
        for (IConnection connection : m_connections) {
            connection.disconnect();
        }
    }

    /**
     * A data engine on a connection of its own, with the login and the extra keys, for what the
     * host's commands do not reach.
     */
    protected SqlDataEngine engine(String keys) throws ErrorException
    {
        Map<String, String> connectionKeys = new HashMap<>();
        for (String pair : (LOGIN + ";" + keys).split(";")) {
            connectionKeys.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        }
        IConnection connection = DSIDriverSingleton.getInstance().createEnvironment().createConnection();
        connection.connect(connectionKeys);
        m_connections.add(connection);
        return (SqlDataEngine) connection.createStatement().createDataEngine();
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
