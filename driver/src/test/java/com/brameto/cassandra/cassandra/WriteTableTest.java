/*
 * Writes rows and collection elements with the host's insert, update and delete commands, or
 * straight through the table object, and reads them back with read or cql. Table w is made once
 * for the class and emptied before each test, so no test sees another's rows. Its list, set and
 * map are changed one element at a time through w_vt_l, w_vt_s and w_vt_m. Tests on the UDT table
 * homes make and empty it through udtTable. Reconnecting with EnableAsynchronousWrites,
 * BatchLimit, EnableNullInsert or FlattenUDTColumn changes how the writes that follow behave.
 */
package com.brameto.cassandra.cassandra;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet.DMLType;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.support.exceptions.ErrorException;
import java.sql.Types;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rows and collection elements written through the write tables. */
public class WriteTableTest extends HostTest
{
    @BeforeClass
    public static void createTable() throws Exception
    {
        WriteTableTest setup = new WriteTableTest();
        setup.startHost();
        setup.connect("");
        setup.createKeyspace("writetest");
        setup.run("cql CREATE TABLE IF NOT EXISTS writetest.w (id int, c int, name text, n bigint, l list<int>,"
            + " s set<text>, m map<text, int>, PRIMARY KEY (id, c))");
        setup.stopHost();
    }

    @Before
    public void emptyTable()
    {
        connect("");
        // Only w is emptied here; homes is emptied in udtTable.
        run("cql TRUNCATE writetest.w");
    }

    @Test
    public void insertsRowsAsynchronouslyAndInBatches()
    {
        // Rows are split by " ; ", each a list of column=value; columns not given read back as
        // NULL.
        assertEquals("row count: 3", run("insert writetest w id=1 c=1 name=a n=10 ; id=2 c=1 name=b ; id=3 c=2"));
        // The read lists id, c, n, name, not the order written, and leaves out the collections.
        assertEquals("id\tc\tn\tname\n1\t1\t10\ta\n2\t1\tNULL\tb\n3\t2\tNULL\tNULL", run("read writetest w"));
        // Synchronous writes with BatchLimit=2, below the five rows sent; all eight rows are there
        // and the last row's name is written.
        connect("EnableAsynchronousWrites=0;BatchLimit=2");
        assertEquals("row count: 5",
            run("insert writetest w id=4 c=1 ; id=5 c=1 ; id=6 c=1 ; id=7 c=1 ; id=8 c=1 name=last"));
        assertEquals("count\n8", run("read writetest w count"));
        assertEquals("name\nlast", run("read writetest w where id = 8 columns name"));
    }

    @Test
    public void updatesAndDeletesRowsByKey()
    {
        run("insert writetest w id=1 c=1 name=a n=1 ; id=1 c=2 name=b n=2 ; id=2 c=1 name=c n=3");
        // The full primary key picks one row; the delete on partition id = 1 below removes both of
        // its rows.
        assertEquals("row count: 1", run("update writetest w name=changed n=5 where id = 1 and c = 2"));
        assertEquals("row count: 1", run("delete writetest w where id = 2 and c = 1"));
        assertEquals("id\tc\tn\tname\n1\t1\t1\ta\n1\t2\t5\tchanged", run("read writetest w"));
        assertEquals("row count: 2", run("delete writetest w where id = 1"));
        assertEquals("id\tc\tn\tname", run("read writetest w"));
        // A range the table takes whole is not checked again by the host.
        run("insert writetest w id=3 c=1 ; id=3 c=2");
        assertEquals("row count: 1", run("delete writetest w where id = 3 and c >= 2"));
        assertEquals("id\tc\tn\tname\n3\t1\tNULL\tNULL", run("read writetest w"));
    }

    @Test
    public void virtualTablesChangeCollectionElements()
    {
        run("cql INSERT INTO writetest.w (id, c, l, s, m) VALUES (1, 1, [1, 2], {'x', 'y'}, {'a': 1, 'b': 2})");
        // Index 2 equals the list length, so 3 is added at the end: [1,2] becomes [1,2,3].
        assertEquals("row count: 1", run("insert writetest w_vt_l id=1 c=1 l_index=2 l_value=3"));
        // Index 0 puts 0 in front without replacing: [0,1,2,3].
        assertEquals("row count: 1", run("insert writetest w_vt_l id=1 c=1 l_index=0 l_value=0"));
        // Map key a changes 1 to 9, and key z is added with 26 below.
        assertEquals("row count: 1", run("update writetest w_vt_m m_value=9 where id = 1 and c = 1 and m_key = a"));
        assertEquals("row count: 1", run("insert writetest w_vt_m id=1 c=1 m_key=z m_value=26"));
        assertEquals("row count: 1", run("delete writetest w_vt_s where id = 1 and c = 1 and s_value = x"));
        // Removing index 1 drops the 1, which leaves the [0,2,3] checked below.
        assertEquals("row count: 1", run("delete writetest w_vt_l where id = 1 and c = 1 and l_index = 1"));
        assertEquals("l\ts\tm\n[0,2,3]\t{y}\t{'a':9,'b':2,'z':26}",
            run("cql SELECT l, s, m FROM writetest.w WHERE id = 1 AND c = 1"));
        // A key with no stored row gets no list of the key before it, so a middle index is out of range.
        assertThat(run("insert writetest w_vt_l id=1 c=1 l_index=1 l_value=7 ; id=2 c=1 l_index=1 l_value=8"),
            containsString("Incorrect list index"));
        // After the failed insert, key id=2 c=1 still has no list: only the header comes back.
        assertEquals("l", run("cql SELECT l FROM writetest.w WHERE id = 2 AND c = 1"));
    }

    @Test
    public void keysAndNullsFollowTheRules()
    {
        // Each missing key column is named in the error.
        assertThat(run("insert writetest w name=nokey"), containsString("Some partition key parts are missing: id"));
        run("insert writetest w id=1 c=1 name=a");
        assertThat(run("update writetest w id=2 where id = 1 and c = 1"),
            containsString("Updating a primary key column is not supported"));
        assertThat(run("insert writetest w id=NULL c=1"), containsString("Null for a primary key is not allowed"));
        // Without EnableNullInsert a NULL is left out of the INSERT, so the stored value stays.
        run("insert writetest w id=1 c=1 name=NULL");
        assertEquals("name\na", run("read writetest w where id = 1 columns name"));
        // With EnableNullInsert=1 the NULL is written and replaces a.
        connect("EnableNullInsert=1");
        run("insert writetest w id=1 c=1 name=NULL");
        assertEquals("name\nNULL", run("read writetest w where id = 1 columns name"));
    }

    @Test
    public void laterBatchesOnOneTableStartAfresh() throws Exception
    {
        // The previous batch's last row is not written again.
        DSIExtJResultSet table = table("w_vt_l", "EnableAsynchronousWrites=0");
        // Values go to the columns in order id, c, l_index, l_value.
        insert(table, 1L, 1L, -1L, 5L);
        insert(table, 2L, 1L, -1L, 6L);
        // Only 5 is in key 1's list, so the second batch, for key 2, did not repeat the row of key
        // 1.
        assertEquals("l\n[5]", run("cql SELECT l FROM writetest.w WHERE id = 1 AND c = 1"));
        // Asynchronous statements already sent are not sent again.
        table = table("w_vt_l", "");
        insert(table, 3L, 1L, -1L, 5L);
        insert(table, 3L, 1L, -1L, 6L);
        // Two batches on the same key give each element once.
        assertEquals("l\n[5,6]", run("cql SELECT l FROM writetest.w WHERE id = 3 AND c = 1"));
        // A failed asynchronous batch leaves the next batch clean.
        udtTable();
        // Asynchronous writes, the default here.
        DSIExtJResultSet homes = table("homes", "");
        assertThat(assertThrows(ErrorException.class, () -> insert(homes, "")).getMessage(),
            containsString("Key may not be empty"));
        // The next row goes in without an exception.
        insert(homes, "a");
    }

    @Test
    public void udtFieldsOfANewKeyStartEmpty()
    {
        udtTable();
        run("cql INSERT INTO writetest.homes (id, home) VALUES ('a', {street: 'Main', num: 5})");
        connect("FlattenUDTColumn=1");
        // The new key b gets home_num only; its home_street stays NULL and is not taken from key
        // a.
        assertEquals("row count: 2", run("insert writetest homes id=a home_num=6 ; id=b home_num=7"));
        assertEquals("home_street\thome_num\nNULL\t7",
            run("read writetest homes where id = b columns home_street,home_num"));
    }

    @Test
    public void udtFieldNamesMayHoldUnderscores()
    {
        udtTable();
        connect("FlattenUDTColumn=1");
        // The field zip_code is found after the prefix home_ although its own name also holds an
        // underscore.
        assertEquals("row count: 1", run("insert writetest homes id=a home_zip_code=9"));
        assertEquals("home_zip_code\n9", run("read writetest homes columns home_zip_code"));
    }

    /**
     * IF NOT EXISTS keeps the type and table across tests, and the truncate empties homes each
     * time.
     */
    private void udtTable()
    {
        run("cql CREATE TYPE IF NOT EXISTS writetest.address (street text, num int, zip_code int)");
        run("cql CREATE TABLE IF NOT EXISTS writetest.homes (id text PRIMARY KEY, home frozen<address>)");
        run("cql TRUNCATE writetest.homes");
    }

    private DSIExtJResultSet table(String name, String keys) throws ErrorException
    {
        // Each call opens a new connection through engine, which HostTest disconnects after the
        // test.
        return engine(keys).openTable(null, "writetest", name, OpenTableType.READ_WRITE);
    }

    /** One INSERT batch of one row on the table object, as the host writes a batch. */
    private static void insert(DSIExtJResultSet table, Object... values) throws ErrorException
    {
        // Starts an INSERT batch for one row.
        table.onStartDMLBatch(DMLType.INSERT, 1);
        table.appendRow();
        for (int column = 0; column < values.length; column++) {
            DataWrapper value = new DataWrapper();
            // Strings go as VARCHAR and every other value, the Longs here, as INTEGER.
            value.setData((values[column] instanceof String) ? Types.VARCHAR : Types.INTEGER, values[column]);
            // Column numbers follow the argument order, from 0.
            table.writeData(column, value, 0, false);
        }
        // The row is closed before the batch is.
        table.onFinishRowUpdate();
        table.onFinishDMLBatch();
    }
}
