package com.brameto.cassandra.cassandra;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 11: tables read through the table interface, with pass-down, and virtual tables. */
public class ReadTableTest extends HostTest
{
    private static final String HEADER = "p1\tp2\tc1\tc2\tv\tw";

    @BeforeClass
    public static void createTables() throws Exception
    {
        ReadTableTest setup = new ReadTableTest();
        setup.startHost();
        setup.connect("");
        setup.createKeyspace("readtest");
        setup.run("cql DROP TABLE IF EXISTS readtest.t");
        setup.run("cql CREATE TABLE readtest.t (p1 int, p2 text, c1 int, c2 text, v text, w int, l list<int>,"
            + " s set<text>, m map<text, int>, PRIMARY KEY ((p1, p2), c1, c2))");
        // Indexes named after their columns, as CDBJDBCColumnMetadata.isIndex looks them up.
        setup.run("cql CREATE INDEX v ON readtest.t (v)");
        setup.run("cql CREATE INDEX w ON readtest.t (w)");
        setup.run("cql INSERT INTO readtest.t (p1, p2, c1, c2, v, w, l, s, m) VALUES (1, 'a', 1, 'x', 'v1', 10,"
            + " [10, 20], {'s1', 's2'}, {'k1': 1, 'k2': 2})");
        setup.run("cql INSERT INTO readtest.t (p1, p2, c1, c2, v, w, l) VALUES (1, 'a', 2, 'y', 'v2', 20, [30])");
        setup.run("cql INSERT INTO readtest.t (p1, p2, c1, c2, v, w) VALUES (2, 'b', 1, 'z', 'v1', 20)");
        setup.run("cql CREATE TYPE IF NOT EXISTS readtest.addr (street text, num int)");
        setup.run("cql CREATE TABLE IF NOT EXISTS readtest.u (id int PRIMARY KEY, home frozen<addr>)");
        setup.run("cql INSERT INTO readtest.u (id, home) VALUES (1, {street: 'Main', num: 5})");
        setup.stopHost();
    }

    @Before
    public void login()
    {
        connect("");
    }

    @Test
    public void readsEveryRow()
    {
        assertEquals(HEADER + "\n2\tb\t1\tz\tv1\t20\n1\ta\t1\tx\tv1\t10\n1\ta\t2\ty\tv2\t20",
            run("read readtest t"));
    }

    @Test
    public void whereOnTheWholePartitionKeyIsPassedDown()
    {
        assertEquals(HEADER + "\n1\ta\t1\tx\tv1\t10\n1\ta\t2\ty\tv2\t20", run("read readtest t where p1 = 1 and p2 = a"));
        assertEquals(HEADER + "\n1\ta\t2\ty\tv2\t20", run("read readtest t where p1=1 and p2=a and c1>=2"));
        assertEquals("not passed down: where p1 = 1", run("read readtest t where p1 = 1"));
        assertEquals("not passed down: where p1 = 1 and p2 = a and c2 = y",
            run("read readtest t where p1 = 1 and p2 = a and c2 = y"));
        assertEquals("not passed down: where c1 = 1", run("read readtest t where c1 = 1"));
    }

    @Test
    public void indexedColumnsArePassedDownWithAllowFiltering()
    {
        // Two indexed columns need ALLOW FILTERING; the handler adds it when clustering keys are open.
        assertEquals(HEADER + "\n2\tb\t1\tz\tv1\t20", run("read readtest t where v = v1 and w = 20"));
        assertEquals("count\n2", run("read readtest t where v = v1 count"));
    }

    @Test
    public void columnsCountAndLimitArePassedDown()
    {
        assertEquals("w\tp2\n20\tb\n10\ta\n20\ta", run("read readtest t columns w,p2"));
        assertEquals("count\n3", run("read readtest t count"));
        assertEquals("count\n2", run("read readtest t where p1 = 1 and p2 = a count"));
        assertEquals(HEADER + "\n2\tb\t1\tz\tv1\t20\n1\ta\t1\tx\tv1\t10", run("read readtest t limit 2"));
    }

    @Test
    public void virtualTablesGiveARowForEachElement()
    {
        assertEquals("p1\tp2\tc1\tc2\tl_index\tl_value\n1\ta\t1\tx\t0\t10\n1\ta\t1\tx\t1\t20\n1\ta\t2\ty\t0\t30",
            run("read readtest t_vt_l"));
        assertEquals("p1\tp2\tc1\tc2\ts_value\n1\ta\t1\tx\ts1\n1\ta\t1\tx\ts2", run("read readtest t_vt_s"));
        assertEquals("p1\tp2\tc1\tc2\tm_key\tm_value\n1\ta\t1\tx\tk1\t1\n1\ta\t1\tx\tk2\t2",
            run("read readtest t_vt_m where p1 = 1 and p2 = a"));
        assertEquals("c1\tm_value\n1\t1\n1\t2", run("read readtest t_vt_m columns c1,m_value"));
        assertEquals("not passed down: count", run("read readtest t_vt_l count"));
        assertEquals("not passed down: limit 1", run("read readtest t_vt_l limit 1"));
    }

    @Test
    public void udtColumnsReadAsTheirFieldsWhenFlattened()
    {
        assertEquals("id\thome\n1\t{street:'Main',num:5}", run("read readtest u"));
        connect("FlattenUDTColumn=1");
        assertEquals("id\thome_street\thome_num\n1\tMain\t5", run("read readtest u"));
        assertEquals("home_num\n5", run("read readtest u where id = 1 columns home_num"));
    }
}
