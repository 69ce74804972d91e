package com.brameto.cassandra.cassandra;

import com.brameto.cassandra.host.CassandraHost;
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

    @Before
    public void startHost() throws Exception
    {
        m_host = new CassandraHost();
    }

    @After
    public void stopHost()
    {
        m_host.close();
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
