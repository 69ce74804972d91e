/*
 * Runs CQL against a live node, both through the commands of HostTest and directly through the
 * data engine's IQueryExecutor. Before each test a fresh cqltest.types table is created with one
 * column of each common Cassandra type. The tests then check the tab-separated output of direct
 * and prepared statements, the CONSISTENCY command, DELETE FROM and TRUNCATE under different query
 * modes, error messages, cancellation, and which results repeated prepared executions keep.
 */
package com.brameto.cassandra.cassandra;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.brameto.cassandra.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.cassandra.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterInputValue;
import java.util.Iterator;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** CQL run through the data engine, directly and prepared, CONSISTENCY and truncate. */
public class CqlTest extends HostTest
{
    /**
     * Shared by the INSERT and the SELECT of the direct test; the order of these names fixes the
     * column order of the expected output.
     */
    private static final String COLUMNS = "id, t, a, bi, b, d, f, dec, vi, ts, dt, tm, u, tu, bl, ip, si, ti, l, s, m";

    @Before
    public void createTable()
    {
        connect("");
        createKeyspace("cqltest");
        // Dropping the table first gives every test an empty one.
        run("cql DROP TABLE IF EXISTS cqltest.types");
        // Statements that return no rows report a row count of -1.
        assertEquals("row count: -1", run("cql CREATE TABLE cqltest.types (id int PRIMARY KEY, t text, a ascii,"
            + " bi bigint, b boolean, d double, f float, dec decimal, vi varint, ts timestamp, dt date, tm time,"
            + " u uuid, tu timeuuid, bl blob, ip inet, si smallint, ti tinyint, l list<int>, s set<text>,"
            + " m map<text, int>)"));
    }

    @Test
    public void directCqlReadsEveryTypeBack()
    {
        assertEquals("row count: -1", run("cql INSERT INTO cqltest.types (" + COLUMNS + ") VALUES (1, 'hello',"
            + " 'asc', 9000000000, true, 1.5, 2.25, 12.345, 123456789012345678901234567890,"
            + " '2024-01-02 03:04:05.678+0000', '2024-01-02', '13:45:30', 5b6962dd-3f90-4c93-8f61-eabfa4a803e2,"
            + " 50554d6e-29bb-11e5-b345-feff819cdc9f, 0xcafe, '10.1.2.3', 7, 3, [1, 2, 3], {'a', 'b'}, {'k': 1})"));
        // Expected text is a tab-separated header, a newline, then the values: the timestamp shows
        // no zone, lists and sets lose their spaces, the map keeps its quotes and the blob prints
        // as 0x hex.
        assertEquals("id\tt\ta\tbi\tb\td\tf\tdec\tvi\tts\tdt\ttm\tu\ttu\tbl\tip\tsi\tti\tl\ts\tm\n"
            + "1\thello\tasc\t9000000000\ttrue\t1.5\t2.25\t12.345\t123456789012345678901234567890\t"
            + "2024-01-02 03:04:05.678\t2024-01-02\t13:45:30\t5b6962dd-3f90-4c93-8f61-eabfa4a803e2\t"
            + "50554d6e-29bb-11e5-b345-feff819cdc9f\t0xcafe\t10.1.2.3\t7\t3\t[1,2,3]\t{a,b}\t{'k':1}",
            run("cql SELECT " + COLUMNS + " FROM cqltest.types"));
    }

    @Test
    public void preparedStatementsBindTheHostValues()
    {
        // The values after each | are bound in order to the ? markers, converted from text to each
        // column's type.
        assertEquals("row count: -1", run("prepare INSERT INTO cqltest.types (id, t, bi, b, d, f, dec, vi, ts, dt,"
            + " tm, u, bl, ip, si, ti) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) | 2 | two | 42 | false"
            + " | 2.5 | 1.5 | 3.14 | 98765432109876543210 | 2024-05-06 07:08:09.5 | 2024-05-06 | 10:11:12"
            + " | 5b6962dd-3f90-4c93-8f61-eabfa4a803e3 | 0xbeef | 10.0.0.1 | 5 | 2"));
        assertEquals("id\tt\tbi\tvi\tts\tdt\ttm\tbl\n2\ttwo\t42\t98765432109876543210\t2024-05-06 07:08:09.5\t"
            + "2024-05-06\t10:11:12\t0xbeef",
            run("prepare SELECT id, t, bi, vi, ts, dt, tm, bl FROM cqltest.types WHERE id = ? | 2"));
        // No row has id 3, so only the header comes back.
        assertEquals("id", run("prepare SELECT id FROM cqltest.types WHERE id = ? | 3"));
    }

    @Test
    public void consistencyIsReadAndSetPerStatement()
    {
        // Without TunableConsistency the level is ONE.
        assertEquals("ConsistencyLevel\nONE", run("cql CONSISTENCY"));
        assertEquals("ConsistencyLevel\nSuccess. Consistency is set to QUORUM", run("cql CONSISTENCY QUORUM"));
        assertEquals("ConsistencyLevel\nQUORUM", run("cql CONSISTENCY"));
        // The bound text "two" is accepted in lower case and reported as TWO.
        assertEquals("ConsistencyLevel\nSuccess. Consistency is set to TWO", run("prepare CONSISTENCY ? | two"));
        // A single node cannot answer at TWO, so the level reached the query.
        assertThat(run("cql SELECT id FROM cqltest.types"),
            containsString("Not enough replicas available for query at consistency TWO"));
        assertThat(run("cql CONSISTENCY NOSUCHLEVEL"),
            containsString("Invalid query: Failure. Invalid Conistency value: NOSUCHLEVEL"));
        // A new connection starts from its own TunableConsistency, here 6, which gives
        // LOCAL_QUORUM.
        connect("TunableConsistency=6");
        assertEquals("ConsistencyLevel\nLOCAL_QUORUM", run("cql CONSISTENCY"));
    }

    @Test
    public void deleteFromAndTruncateTableRunAsNativeTruncate()
    {
        run("cql INSERT INTO cqltest.types (id) VALUES (1)");
        // With no query mode given, DELETE FROM without WHERE empties the table like TRUNCATE, so
        // the SELECT returns only the header.
        assertEquals("row count: -1", run("cql DELETE FROM cqltest.types;"));
        assertEquals("id", run("cql SELECT id FROM cqltest.types"));
        run("cql INSERT INTO cqltest.types (id) VALUES (1)");
        // Under QueryMode=2 the truncate still runs, but the SELECT has no SQL engine to prepare
        // it.
        connect("DefaultKeyspace=cqltest;QueryMode=2");
        assertEquals("row count: -1", run("cql truncate table types"));
        assertEquals("error: No SQL engine is available to prepare: SELECT id FROM types",
            run("cql SELECT id FROM types"));
        // Query mode 1 sends the text to Cassandra as it is, where DELETE needs a WHERE clause.
        connect("QueryMode=1");
        assertThat(run("cql DELETE FROM cqltest.types"), containsString("Invalid query: DELETE FROM cqltest.types."));
        assertEquals("id", run("cql SELECT id FROM cqltest.types"));
    }

    @Test
    public void errorsCarryTheDriverMessages()
    {
        assertThat(run("cql SELEC id FROM cqltest.types"),
            containsString("Invalid query: SELEC id FROM cqltest.types. Reason: "));
        // Extra parameter markers after CONSISTENCY make the command fail.
        assertThat(run("cql CONSISTENCY ? ?"), containsString("error: "));
        // Non-numeric text for the bigint column fails at binding, before the query reaches
        // Cassandra.
        assertThat(run("prepare INSERT INTO cqltest.types (id, bi) VALUES (?, ?) | 1 | notanumber"),
            containsString("Failed to bind the parameter at index 1"));
    }

    @Test
    public void cancelSkipsResultsWithNothingToCancel() throws Exception
    {
        IDataEngine engine = engine("");
        engine.setDirectExecute();
        // One query of each kind: CONSISTENCY, a SELECT and a TRUNCATE; cancelling after each
        // finished execution must not throw.
        for (String query : List.of("CONSISTENCY", "SELECT id FROM cqltest.types", "TRUNCATE cqltest.types")) {
            IQueryExecutor executor = engine.prepare(query);
            // A single execution context with no parameters.
            executor.execute(new ExecutionContexts(List.of(new ExecutionContext(List.of()))), null);
            executor.cancelExecute();
        }
    }

    @Test
    public void aPreparedConsistencyBindsEachExecutionsLevel() throws Exception
    {
        // The same prepared executor runs twice with different bound levels; only the second
        // execution's result is read, and it reports QUORUM.
        IQueryExecutor executor = engine("").prepare("CONSISTENCY ?");
        executor.execute(new ExecutionContexts(List.of(context(executor, "two"))), null);
        executor.execute(new ExecutionContexts(List.of(context(executor, "quorum"))), null);
        IResultSet result = (IResultSet) executor.getResults().getResultItr().next().getResult();
        // Asking for more rows does not use up the single row.
        assertTrue(result.hasMoreRows());
        assertTrue(result.moveToNextRow());
        DataWrapper data = new DataWrapper();
        result.getData(0, 0, -1, data);
        assertEquals("Success. Consistency is set to QUORUM", data.getObject());
    }

    @Test
    public void eachParameterSetOfAnExecutionKeepsItsResult() throws Exception
    {
        // Results of an execution replace those of the one before: two parameter sets give two
        // results, and a later single set gives one.
        IQueryExecutor executor = engine("").prepare("INSERT INTO cqltest.types (id, t) VALUES (1, ?)");
        executor.execute(new ExecutionContexts(List.of(context(executor, "a"), context(executor, "b"))), null);
        assertEquals(2, results(executor));
        executor.execute(new ExecutionContexts(List.of(context(executor, "c"))), null);
        assertEquals(1, results(executor));
    }

    /**
     * Binds the text to the first parameter in the prepared statement's metadata, so the statement
     * needs at least one ? marker.
     */
    private static ExecutionContext context(IQueryExecutor executor, String text) throws Exception
    {
        DataWrapper data = new DataWrapper();
        data.setVarChar(text);
        return new ExecutionContext(List.of(new ParameterInputValue(executor.getMetadataForParameters().get(0), data)));
    }

    private static int results(IQueryExecutor executor) throws Exception
    {
        int count = 0;
        // The iterator is advanced only to count the results.
        for (Iterator<ExecutionResult> it = executor.getResults().getResultItr(); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }
}
