/*
 * Reads tables with the host's "read" command, which goes through the data engine's table
 * interface; where the handlers refuse a clause the answer is "not passed down:" and that clause.
 * The tables and rows are made once for the class, and each test logs in again on the fresh host
 * that HostTest starts. Table t feeds the filter, count, limit and virtual table tests, u the UDT
 * flattening test and k the test of values in their CQL form. The last test goes beneath the host
 * and drives the filter handler itself, to bind a date as a parameter.
 */
package com.brameto.cassandra.cassandra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation.AETable;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtOperationHandlerFactory;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IBooleanExprHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.SqlDataEngine;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tables read through the table interface, with pass-down, and virtual tables. */
public class ReadTableTest extends HostTest
{
    /**
     * Only t's plain columns; its collections l, s and m are read through the virtual tables.
     */
    private static final String HEADER = "p1\tp2\tc1\tc2\tv\tw";

    @BeforeClass
    public static void createTables() throws Exception
    {
        ReadTableTest setup = new ReadTableTest();
        setup.startHost();
        setup.connect("");
        setup.createKeyspace("readtest");
        // Dropping t first makes its rows exactly the three inserted below, whatever an earlier
        // run left behind.
        setup.run("cql DROP TABLE IF EXISTS readtest.t");
        setup.run("cql CREATE TABLE readtest.t (p1 int, p2 text, c1 int, c2 text, v text, w int, l list<int>,"
            + " s set<text>, m map<text, int>, PRIMARY KEY ((p1, p2), c1, c2))");
        // Indexes named after their columns, as CDBJDBCColumnMetadata.isIndex looks them up.
        setup.run("cql CREATE INDEX v ON readtest.t (v)");
        setup.run("cql CREATE INDEX w ON readtest.t (w)");
        // Only the first row fills every collection and the second fills only l, so the virtual
        // tables get elements from one or two rows and none from the third.
        setup.run("cql INSERT INTO readtest.t (p1, p2, c1, c2, v, w, l, s, m) VALUES (1, 'a', 1, 'x', 'v1', 10,"
            + " [10, 20], {'s1', 's2'}, {'k1': 1, 'k2': 2})");
        setup.run("cql INSERT INTO readtest.t (p1, p2, c1, c2, v, w, l) VALUES (1, 'a', 2, 'y', 'v2', 20, [30])");
        setup.run("cql INSERT INTO readtest.t (p1, p2, c1, c2, v, w) VALUES (2, 'b', 1, 'z', 'v1', 20)");
        setup.run("cql CREATE TYPE IF NOT EXISTS readtest.addr (street text, num int)");
        setup.run("cql CREATE TABLE IF NOT EXISTS readtest.u (id int PRIMARY KEY, home frozen<addr>)");
        setup.run("cql INSERT INTO readtest.u (id, home) VALUES (1, {street: 'Main', num: 5})");
        // Blob key with indexed date and uuid columns, for filters whose values must be turned
        // into their CQL form.
        setup.run("cql CREATE TABLE IF NOT EXISTS readtest.k (k blob PRIMARY KEY, d date, u uuid)");
        setup.run("cql CREATE INDEX IF NOT EXISTS d ON readtest.k (d)");
        setup.run("cql CREATE INDEX IF NOT EXISTS u ON readtest.k (u)");
        setup.run("cql INSERT INTO readtest.k (k, d, u) VALUES (0xcafe, '2024-01-02', 5b6962dd-3f90-4c93-8f61-eabfa4a803e2)");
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
        // Rows come in the server's partition order, so partition (2, b) is first although
        // inserted last; inside partition (1, a) they follow c1.
        assertEquals(HEADER + "\n2\tb\t1\tz\tv1\t20\n1\ta\t1\tx\tv1\t10\n1\ta\t2\ty\tv2\t20",
            run("read readtest t"));
    }

    @Test
    public void whereOnTheWholePartitionKeyIsPassedDown()
    {
        // Equality on the whole partition key goes down, and so does a range on the first
        // clustering column; part of the partition key, skipping c1 to reach c2, or a clustering
        // column alone does not.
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
        // Rows one and three hold v = v1, so the count is 2.
        assertEquals("count\n2", run("read readtest t where v = v1 count"));
    }

    @Test
    public void columnsCountAndLimitArePassedDown()
    {
        // Columns come back in the order asked, w before p2.
        assertEquals("w\tp2\n20\tb\n10\ta\n20\ta", run("read readtest t columns w,p2"));
        assertEquals("count\n3", run("read readtest t count"));
        assertEquals("count\n2", run("read readtest t where p1 = 1 and p2 = a count"));
        // The limit keeps the first two rows of the full read's order.
        assertEquals(HEADER + "\n2\tb\t1\tz\tv1\t20\n1\ta\t1\tx\tv1\t10", run("read readtest t limit 2"));
    }

    @Test
    public void virtualTablesGiveARowForEachElement()
    {
        // l_index counts from 0 inside each row's list, and each element row repeats the key
        // columns of its base row.
        assertEquals("p1\tp2\tc1\tc2\tl_index\tl_value\n1\ta\t1\tx\t0\t10\n1\ta\t1\tx\t1\t20\n1\ta\t2\ty\t0\t30",
            run("read readtest t_vt_l"));
        assertEquals("p1\tp2\tc1\tc2\ts_value\n1\ta\t1\tx\ts1\n1\ta\t1\tx\ts2", run("read readtest t_vt_s"));
        assertEquals("p1\tp2\tc1\tc2\tm_key\tm_value\n1\ta\t1\tx\tk1\t1\n1\ta\t1\tx\tk2\t2",
            run("read readtest t_vt_m where p1 = 1 and p2 = a"));
        // Virtual tables take a column list like base tables do.
        assertEquals("c1\tm_value\n1\t1\n1\t2", run("read readtest t_vt_m columns c1,m_value"));
        // Count and limit are refused on virtual tables.
        assertEquals("not passed down: count", run("read readtest t_vt_l count"));
        assertEquals("not passed down: limit 1", run("read readtest t_vt_l limit 1"));
    }

    @Test
    public void udtColumnsReadAsTheirFieldsWhenFlattened()
    {
        // Unflattened, a UDT is one column in its CQL literal form.
        assertEquals("id\thome\n1\t{street:'Main',num:5}", run("read readtest u"));
        connect("FlattenUDTColumn=1");
        // With FlattenUDTColumn=1 each field becomes a column named column_field, which can also
        // be picked on its own.
        assertEquals("id\thome_street\thome_num\n1\tMain\t5", run("read readtest u"));
        assertEquals("home_num\n5", run("read readtest u where id = 1 columns home_num"));
    }

    @Test
    public void aNullTimeInsideAFlattenedFieldReadsAsNull()
    {
        run("cql CREATE TYPE IF NOT EXISTS readtest.slot (t tuple<int, time>)");
        run("cql CREATE TABLE IF NOT EXISTS readtest.slots (id int PRIMARY KEY, s frozen<slot>)");
        run("cql INSERT INTO readtest.slots (id, s) VALUES (1, {t: (1, null)})");
        connect("FlattenUDTColumn=1");
        // The field is a tuple, so it reads whole and its null time shows as null inside it.
        assertEquals("id\ts_t\n1\t(1, null)", run("read readtest slots"));
    }

    @Test
    public void valuesTakeTheCqlFormOfTheirColumn() throws Exception
    {
        String row = "k\td\tu\n0xcafe\t2024-01-02\t5b6962dd-3f90-4c93-8f61-eabfa4a803e2";
        // The blob key is matched from hex given without 0x; a value that is not a UUID cannot be
        // bound, so that filter is refused.
        assertEquals(row, run("read readtest k where k = cafe"));
        assertEquals(row, run("read readtest k where u = 5b6962dd-3f90-4c93-8f61-eabfa4a803e2"));
        assertEquals("not passed down: where u = nosuch", run("read readtest k where u = nosuch"));
        // A date bound to a parameter, as the SQL engine hands on a prepared statement's value.
        SqlDataEngine engine = engine("");
        // Column positions of k are 0 k, 1 d and 2 u.
        DSIExtJResultSet table = engine.openTable(null, "readtest", "k", OpenTableType.READ_ONLY);
        DSIExtOperationHandlerFactory factory = engine.createOperationHandlerFactory();
        // One set of parameter values, for the one parameter below.
        factory.setParameterSetCount(1);
        DataWrapper date = new DataWrapper();
        // The month here counts from zero, so this is the same day as the stored row.
        date.setDate(2024, 0, 2);
        IBooleanExprHandler handler = factory.createFilterHandler(table);
        // Compares column 1 (d) with the parameter; passdown returns whether the handler took the
        // filter.
        assertTrue(handler.passdown(new AEComparison(AEComparisonType.EQUAL,
            new AEValueExprList(new AEColumnReference(new AETable(table), 1)), new AEValueExprList(new AEParameter(date)))));
        // The filtered table replaces the one opened above.
        table = handler.takeResult();
        // Marks column 0, the key, as needed so that the read row carries it.
        table.setDataNeeded(0, true);
        assertTrue(table.moveToNextRow());
        DataWrapper key = new DataWrapper();
        table.getData(0, 0, -1, key);
        // The blob key reads back as the raw bytes of 0xcafe.
        assertArrayEquals(new byte[] {(byte) 0xca, (byte) 0xfe}, (byte[]) key.getObject());
    }
}
