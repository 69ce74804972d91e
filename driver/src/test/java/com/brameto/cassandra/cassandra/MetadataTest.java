/*
 * Checks the data engine's catalog listings through the host's "metadata" command, whose answer is
 * a tab-separated header line followed by one line per row. Before each test the host from
 * HostTest is logged in, and keyspace metatest and table t are made if absent. Table t has a
 * two-part partition key, one clustering column, a list and a map, so the listings also show its
 * virtual tables t_vt_l and t_vt_m. Some tests reconnect with extra keys part way through, and the
 * listings after that follow those keys.
 */
package com.brameto.cassandra.cassandra;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.Before;
import org.junit.Test;

/** The catalog listings of the data engine. */
public class MetadataTest extends HostTest
{
    @Before
    public void createTable()
    {
        connect("");
        createKeyspace("metatest");
        run("cql CREATE TABLE IF NOT EXISTS metatest.t (p1 int, p2 text, c1 bigint, v decimal, l list<int>,"
            + " m map<text, double>, PRIMARY KEY ((p1, p2), c1))");
    }

    @Test
    public void catalogSchemasAndTableTypes()
    {
        assertEquals("TABLE_CAT\ncassandra", run("metadata CATALOG_ONLY"));
        // Other keyspaces are listed too, so only this row is matched; the newlines on both sides
        // make it match a whole line.
        assertThat(run("metadata SCHEMA_ONLY"), containsString("\nmetatest\tcassandra\n"));
        assertEquals("TABLE_SCHEM\tTABLE_CATALOG\nmetatest\tcassandra", run("metadata SCHEMA_ONLY cassandra metatest"));
        assertEquals("TABLE_SCHEM\tTABLE_CATALOG\nmetatest\tcassandra",
            run("metadata CATALOG_SCHEMA_ONLY cassandra metatest"));
        assertEquals("TABLE_TYPE\nTABLE", run("metadata TABLETYPE_ONLY"));
    }

    @Test
    public void tablesListTheVirtualTablesOfCollections()
    {
        // Columns after TABLE_NAME: type TABLE, empty REMARKS, then NULL for the five remaining
        // columns.
        String rest = "\tTABLE\t\tNULL\tNULL\tNULL\tNULL\tNULL";
        // The virtual tables of the list and the map come before their base table t.
        assertEquals("TABLE_CAT\tTABLE_SCHEM\tTABLE_NAME\tTABLE_TYPE\tREMARKS\tTYPE_CAT\tTYPE_SCHEM\tTYPE_NAME\t"
            + "SELF_REFERENCING_COL_NAME\tREF_GENERATION\n"
            + "cassandra\tmetatest\tt_vt_l" + rest + "\ncassandra\tmetatest\tt_vt_m" + rest
            + "\ncassandra\tmetatest\tt" + rest, run("metadata TABLES cassandra metatest"));
        // The separator key replaces the "_vt_" between base table and collection name, so t_vt_l
        // is listed as t__l.
        connect("VTTableNameSeparator=__");
        assertThat(run("metadata TABLES cassandra metatest"), containsString("\tt__l\t"));
    }

    @Test
    public void columnsAndPrimaryKeys()
    {
        String columns = run("metadata COLUMNS cassandra metatest t");
        // DATA_TYPE values are the java.sql.Types codes (4 INTEGER, 12 VARCHAR, -5 BIGINT, 3
        // DECIMAL); partition columns are not nullable, while plain column v is.
        assertThat(columns, containsString("\ncassandra\tmetatest\tt\tp1\t4\tINTEGER\t10\t4\t0\t10\t0\t\t\t4\tNULL\tNULL\t1\tNO\t"));
        assertThat(columns, containsString("\ncassandra\tmetatest\tt\tp2\t12\tVARCHAR\t4000\t4000\t0\tNULL\t0\t\t\t12\tNULL\t4000\t2\tNO\t"));
        assertThat(columns, containsString("\ncassandra\tmetatest\tt\tc1\t-5\tBIGINT\t19\t8\t0\t10\t0\t"));
        assertThat(columns, containsString("\ncassandra\tmetatest\tt\tv\t3\tDECIMAL\t38\t0\t10\t10\t1\t\t\t3\tNULL\tNULL\t4\tYES\t"));
        // Header plus p1, p2, c1 and v: the collection columns l and m are not columns of t.
        assertEquals(5, columns.split("\n").length);
        // The map's values become column m_value of its virtual table, typed DOUBLE like the map's
        // value type.
        assertThat(run("metadata COLUMNS cassandra metatest t_vt_m"),
            containsString("\ncassandra\tmetatest\tt_vt_m\tm_value\t8\tDOUBLE\t15\t8\t0\t2\t1\t"));
        // Key columns are numbered partition first, then clustering: p1 1, p2 2, c1 3.
        assertEquals("TABLE_CAT\tTABLE_SCHEM\tTABLE_NAME\tCOLUMN_NAME\tKEY_SEQ\tPK_NAME\n"
            + "cassandra\tmetatest\tt\tp1\t1\tNULL\ncassandra\tmetatest\tt\tp2\t2\tNULL\n"
            + "cassandra\tmetatest\tt\tc1\t3\tNULL", run("metadata PRIMARY_KEYS cassandra metatest t"));
    }

    @Test
    public void foreignKeysLinkAVirtualTableToItsBaseTable()
    {
        String header = "PKTABLE_CAT\tPKTABLE_SCHEM\tPKTABLE_NAME\tPKCOLUMN_NAME\tFKTABLE_CAT\tFKTABLE_SCHEM\tFKTABLE_NAME\t"
            + "FKCOLUMN_NAME\tKEY_SEQ\tUPDATE_RULE\tDELETE_RULE\tFK_NAME\tPK_NAME\tDEFERRABILITY";
        // Each key column of the virtual table t_vt_l points back to the same column of base table
        // t, in key order.
        assertEquals(header
            + "\ncassandra\tmetatest\tt\tp1\tcassandra\tmetatest\tt_vt_l\tp1\t1\t1\t1\tNULL\tNULL\t256"
            + "\ncassandra\tmetatest\tt\tp2\tcassandra\tmetatest\tt_vt_l\tp2\t2\t1\t1\tNULL\tNULL\t256"
            + "\ncassandra\tmetatest\tt\tc1\tcassandra\tmetatest\tt_vt_l\tc1\t3\t1\t1\tNULL\tNULL\t256",
            run("metadata FOREIGN_KEYS null null null cassandra metatest t_vt_l"));
        // With QueryMode=1 the same request lists no foreign keys, only the header.
        connect("QueryMode=1");
        assertEquals(header, run("metadata FOREIGN_KEYS null null null cassandra metatest t_vt_l"));
    }

    @Test
    public void typeInfoListsTheCassandraTypes()
    {
        String types = run("metadata TYPE_INFO");
        assertThat(types, containsString("\nint\t4\t10\tNULL\tNULL\tNULL\t1\t0\t2\t0\t0\tNULL\tint\t0\t0\t4\tNULL\t10\tNULL\n"));
        assertThat(types, containsString("\ntimestamp\t93\t29\t'\t'\tNULL\t1\t0\t2\tNULL\t0\tNULL\ttimestamp\t0\t0\t9\t3\t"));
        // Header line plus 24 type rows.
        assertEquals(25, types.split("\n").length);
    }

    @Test
    public void filtersFollowCaseSensitivity()
    {
        // Filters are case-sensitive by default, so the upper-case names match nothing and only
        // the header comes back.
        assertEquals("TABLE_SCHEM\tTABLE_CATALOG", run("metadata SCHEMA_ONLY CASSANDRA METATEST"));
        // An unknown keyspace gives an empty listing, not an error.
        assertEquals("TABLE_CAT\tTABLE_SCHEM\tTABLE_NAME\tCOLUMN_NAME\tKEY_SEQ\tPK_NAME",
            run("metadata PRIMARY_KEYS cassandra nosuchkeyspace t"));
        // With EnableCaseSensitive=0 upper-case schema, table and column filters match the
        // lower-case names, and "null" leaves the catalog open.
        connect("EnableCaseSensitive=0");
        assertEquals("TABLE_SCHEM\tTABLE_CATALOG\nmetatest\tcassandra", run("metadata SCHEMA_ONLY CASSANDRA METATEST"));
        assertThat(run("metadata COLUMNS null METATEST T C1"), containsString("\ncassandra\tmetatest\tt\tc1\t-5\t"));
    }
}
