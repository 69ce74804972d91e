// Stand-in for the absent host program: loads the driver, connects, and does the SQL engine's part
// plainly (no SQL is parsed), reading one command a line from the arguments or standard input and
// printing what comes back. See README.md for the commands.
package com.brameto.cassandra.host;

import com.brameto.cassandra.dsi.core.impl.DSIDriver;
import com.brameto.cassandra.dsi.core.impl.DSIDriverSingleton;
import com.brameto.cassandra.dsi.core.interfaces.IConnection;
import com.brameto.cassandra.dsi.core.interfaces.IEnvironment;
import com.brameto.cassandra.dsi.core.interfaces.IStatement;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.cassandra.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.interfaces.IRowCountResult;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.cassandra.dsi.dataengine.utilities.ExecutionResultType;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation.AETable;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AENegate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet.DMLType;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtOperationHandlerFactory;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IAggregationHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IBooleanExprHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.IProjectionHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.ITopHandler;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.brameto.cassandra.sqlengine.parser.type.PTLiteralType;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CassandraHost
{
    /** The driver this host loads, as a host program names the plug-in it loads. */
    public static final String DRIVER_CLASS = "com.brameto.cassandra.cassandra.core.CDBJDBCDriver";

    private static final Pattern TOKEN = Pattern.compile("'((?:[^']|'')*)'|(\\S+)");

    private static final Pattern CLAUSE = Pattern.compile("(\\w+)(<=|>=|!=|=|<|>)(.+)");

    private static final Map<String, AEComparisonType> OPERATORS = Map.of("=", AEComparisonType.EQUAL,
        "!=", AEComparisonType.NOT_EQUAL, "<", AEComparisonType.LESS_THAN, "<=", AEComparisonType.LESS_THAN_OR_EQUAL,
        ">", AEComparisonType.GREATER_THAN, ">=", AEComparisonType.GREATER_THAN_OR_EQUAL);

    private final IEnvironment m_environment;
    private IConnection m_connection;
    private IStatement m_statement;

    public CassandraHost() throws Exception
    {
        DSIDriver driver = (DSIDriver) Class.forName(DRIVER_CLASS).getDeclaredConstructor().newInstance();
        DSIDriverSingleton.setInstance(driver);
        m_environment = driver.createEnvironment();
    }

    public static void main(String[] args) throws Exception
    {
        CassandraHost host = new CassandraHost();
        try {
            if (0 < args.length) {
                for (String command : args) {
                    System.out.println(host.run(command));
                }
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line = in.readLine(); null != line; line = in.readLine()) {
                    if (!line.isBlank()) {
                        System.out.println(host.run(line));
                    }
                }
            }
        } finally {
            host.close();
        }
        System.exit(0);
    }

    /** Runs one command; the result is what the command prints, or the error's message. */
    public String run(String command)
    {
        String[] parts = command.trim().split("\\s+", 2);
        String rest = (2 == parts.length) ? parts[1] : "";
        try {
            switch (parts[0].toLowerCase()) {
                case "connect":
                    return connect(rest);
                case "disconnect":
                    close();
                    return "disconnected";
                case "cql":
                    return cql(rest);
                case "prepare":
                    return prepare(rest);
                case "metadata":
                    return metadata(tokens(rest));
                case "read":
                    return read(tokens(rest));
                case "insert":
                    return insert(tokens(rest));
                case "update":
                case "delete":
                    return change(parts[0].toLowerCase(), tokens(rest));
                default:
                    return "error: unknown command " + parts[0];
            }
        } catch (ErrorException | RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    public void close()
    {
        if (null != m_statement) {
            m_statement.close();
            m_statement = null;
        }
        if (null != m_connection) {
            m_connection.close();
            m_connection = null;
        }
    }

    private String connect(String connectionString) throws ErrorException
    {
        close();
        Map<String, String> keys = new LinkedHashMap<>();
        for (String pair : connectionString.split(";")) {
            if (!pair.isBlank()) {
                String[] keyValue = pair.split("=", 2);
                keys.put(keyValue[0].trim(), (2 == keyValue.length) ? keyValue[1].trim() : "");
            }
        }
        IConnection connection = m_environment.createConnection();
        connection.connect(keys);
        m_connection = connection;
        m_statement = connection.createStatement();
        return "connected";
    }

    private SqlDataEngine engine() throws ErrorException
    {
        if (null == m_statement) {
            throw new IllegalStateException("not connected");
        }
        return (SqlDataEngine) m_statement.createDataEngine();
    }

    /** Direct execution of CQL text. */
    private String cql(String text) throws ErrorException
    {
        IDataEngine engine = engine();
        engine.setDirectExecute();
        IQueryExecutor executor = engine.prepare(text);
        executor.execute(new ExecutionContexts(List.of(new ExecutionContext(List.of()))), null);
        return results(executor);
    }

    /** Prepared execution: "text with ? | value | value", NULL for a null value. */
    private String prepare(String textAndValues) throws ErrorException
    {
        String[] parts = textAndValues.split("\\s*\\|\\s*");
        IQueryExecutor executor = engine().prepare(parts[0]);
        List<ParameterMetadata> parameters = executor.getMetadataForParameters();
        Map<Integer, TypeMetadata> types = new HashMap<>();
        for (int i = 0; i < parameters.size(); i++) {
            types.put(i, parameters.get(i).getTypeMetadata());
        }
        executor.pushMappedParamTypes(types);
        parameters = executor.getMetadataForParameters();
        List<ParameterInputValue> inputs = new ArrayList<>();
        for (int i = 0; i < parameters.size(); i++) {
            String value = (i + 1 < parts.length) ? parts[i + 1] : "NULL";
            inputs.add(new ParameterInputValue(parameters.get(i), value(types.get(i).getType(), value)));
        }
        executor.execute(new ExecutionContexts(List.of(new ExecutionContext(inputs))), null);
        return results(executor);
    }

    private static String results(IQueryExecutor executor) throws ErrorException
    {
        StringBuilder out = new StringBuilder();
        for (Iterator<ExecutionResult> it = executor.getResults().getResultItr(); it.hasNext(); ) {
            ExecutionResult result = it.next();
            if (ExecutionResultType.RESULT_SET == result.getType()) {
                out.append(rows((IResultSet) result.getResult()));
            } else {
                out.append("row count: ").append(((IRowCountResult) result.getResult()).getRowCount());
            }
        }
        return out.toString();
    }

    /** The column names, then one line a row, values separated by tabs. */
    private static String rows(IResultSet resultSet) throws ErrorException
    {
        List<? extends IColumn> columns = resultSet.getSelectColumns();
        List<String> lines = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (IColumn column : columns) {
            names.add(column.getName());
        }
        lines.add(String.join("\t", names));
        while (resultSet.moveToNextRow()) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                DataWrapper data = new DataWrapper();
                resultSet.getData(i, 0, -1, data);
                values.add(text(data));
            }
            lines.add(String.join("\t", values));
        }
        resultSet.close();
        return String.join("\n", lines);
    }

    private static String text(DataWrapper data)
    {
        if (data.isNull()) {
            return "NULL";
        }
        if (data.getObject() instanceof byte[]) {
            StringBuilder hex = new StringBuilder("0x");
            for (byte b : (byte[]) data.getObject()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        return data.getObject().toString();
    }

    /** A cell of the SQL type holding the value written as text; NULL is null. */
    private static DataWrapper value(int type, String text) throws ErrorException
    {
        DataWrapper data = new DataWrapper();
        if ("NULL".equalsIgnoreCase(text)) {
            data.setNull(type);
            return data;
        }
        Object value;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                value = Boolean.valueOf(text);
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                value = Long.valueOf(text);
                break;
            case Types.REAL:
                value = Float.valueOf(text);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                value = Double.valueOf(text);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                value = new BigDecimal(text);
                break;
            case Types.DATE:
                value = Date.valueOf(text);
                break;
            case Types.TIME:
                value = Time.valueOf(text);
                break;
            case Types.TIMESTAMP:
                value = Timestamp.valueOf(text);
                break;
            default:
                value = TypeUtilities.isBinaryType(type) ? hex(text) : text;
        }
        data.setData(type, value);
        return data;
    }

    private static byte[] hex(String text)
    {
        String digits = text.startsWith("0x") ? text.substring(2) : text;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** "metadata ID [filter ...]": the positional filters of the listing, null for none. */
    private String metadata(List<String> args) throws ErrorException
    {
        ArrayList<String> filters = new ArrayList<>();
        for (String filter : args.subList(1, args.size())) {
            filters.add("null".equals(filter) ? null : filter);
        }
        return rows(engine().makeNewMetadataResult(MetadataSourceID.valueOf(args.get(0).toUpperCase()), filters,
            null, null, false));
    }

    /** "read ks table [where col op value [and ...]] [columns a,b] [count] [limit n]". */
    private String read(List<String> args) throws ErrorException
    {
        SqlDataEngine engine = engine();
        DSIExtJResultSet table = open(engine, args, OpenTableType.READ_ONLY);
        AETable aeTable = new AETable(table);
        DSIExtOperationHandlerFactory factory = engine.createOperationHandlerFactory();
        factory.setParameterSetCount(1);

        List<String> where = section(args, "where");
        if (!where.isEmpty()) {
            IBooleanExprHandler handler = factory.createFilterHandler(table);
            // Where the handler does not take an operation whole, the host reports it and gives no
            // rows. An SQL engine would instead do the remaining filtering, counting, projection
            // or limit on the rows itself.
            table = (null != handler && handler.passdown(and(comparisons(aeTable, where)))) ? handler.takeResult() : null;
            if (null == table) {
                return "not passed down: where " + String.join(" ", where);
            }
        }
        if (args.contains("count")) {
            IAggregationHandler handler = factory.createAggregationHandler(table);
            // COUNT(*) is passed down with an empty group list, so the host asks only for one
            // count over the whole table and has no GROUP BY.
            table = (null == handler) ? null
                : handler.passdown(List.of(), List.of(new AEAggrFn(AEAggrFn.AggrFnId.COUNT_STAR, false)));
            if (null == table) {
                return "not passed down: count";
            }
        }
        List<String> columns = section(args, "columns");
        if (!columns.isEmpty()) {
            List<AEColumnReference> references = new ArrayList<>();
            for (String name : columns.get(0).split(",")) {
                references.add(column(aeTable, name));
            }
            IProjectionHandler handler = factory.createProjectionHandler(table);
            table = (null == handler) ? null : handler.passdown(references, null);
            if (null == table) {
                return "not passed down: columns " + columns.get(0);
            }
        }
        List<String> limit = section(args, "limit");
        if (!limit.isEmpty()) {
            ITopHandler handler = factory.createTopHandler(table);
            table = (null != handler && handler.passdown(Long.parseLong(limit.get(0)))) ? handler.takeResult() : null;
            if (null == table) {
                return "not passed down: limit " + limit.get(0);
            }
        }
        needAllColumns(table);
        return rows(table);
    }

    /** "insert ks table col=value ... [; col=value ...]": one row for each group. */
    private String insert(List<String> args) throws ErrorException
    {
        DSIExtJResultSet table = open(engine(), args, OpenTableType.READ_WRITE);
        AETable aeTable = new AETable(table);
        List<List<String>> rows = new ArrayList<>();
        rows.add(new ArrayList<>());
        for (String arg : args.subList(2, args.size())) {
            if (";".equals(arg)) {
                rows.add(new ArrayList<>());
            } else {
                rows.get(rows.size() - 1).add(arg);
            }
        }
        table.onStartDMLBatch(DMLType.INSERT, rows.size());
        for (List<String> row : rows) {
            table.appendRow();
            write(table, aeTable, row);
            table.onFinishRowUpdate();
        }
        table.onFinishDMLBatch();
        table.close();
        return "row count: " + rows.size();
    }

    /** "update ks table col=value ... where ..." and "delete ks table where ...". */
    private String change(String command, List<String> args) throws ErrorException
    {
        SqlDataEngine engine = engine();
        DSIExtJResultSet table = open(engine, args, OpenTableType.READ_WRITE);
        AETable aeTable = new AETable(table);
        DSIExtOperationHandlerFactory factory = engine.createOperationHandlerFactory();
        factory.setParameterSetCount(1);
        // The comparisons the table does not take are checked on each row it gives, as the SQL
        // engine would; the host checks equality only.
        List<AEComparison> residual = comparisons(aeTable, section(args, "where"));
        IBooleanExprHandler handler = factory.createFilterHandler(table);
        if (null != handler) {
            boolean isTakenWhole = handler.passdown(and(residual));
            DSIExtJResultSet filtered = handler.takeResult();
            if (null != filtered) {
                table = filtered;
                residual.removeIf(comparison -> isTakenWhole || handler.passdown(comparison));
            }
        }
        needAllColumns(table);
        List<String> assignments = args.subList(2, args.indexOf("where"));
        boolean isUpdate = "update".equals(command);
        table.onStartDMLBatch(isUpdate ? DMLType.UPDATE : DMLType.DELETE, -1);
        long count = 0;
        while (table.moveToNextRow()) {
            if (!matches(table, residual)) {
                continue;
            }
            if (isUpdate) {
                table.onStartRowUpdate();
                write(table, aeTable, assignments);
                table.onFinishRowUpdate();
            } else {
                table.deleteRow();
            }
            count++;
        }
        table.onFinishDMLBatch();
        table.close();
        return "row count: " + count;
    }

    private static DSIExtJResultSet open(SqlDataEngine engine, List<String> args, OpenTableType type)
        throws ErrorException
    {
        DSIExtJResultSet table = engine.openTable(null, args.get(0), args.get(1), type);
        if (null == table) {
            throw new IllegalArgumentException("no table " + args.get(0) + "." + args.get(1));
        }
        return table;
    }

    /** The SQL engine asks the table for every column it shows or writes. */
    private static void needAllColumns(DSIExtJResultSet table) throws ErrorException
    {
        for (int i = 0; i < table.getSelectColumns().size(); i++) {
            table.setDataNeeded(i, true);
        }
    }

    private static void write(DSIExtJResultSet table, AETable aeTable, List<String> assignments) throws ErrorException
    {
        for (String assignment : assignments) {
            String[] nameValue = assignment.split("=", 2);
            AEColumnReference column = column(aeTable, nameValue[0]);
            table.writeData(column.getColumnNum(),
                value(column.getColumn().getTypeMetadata().getType(), nameValue[1]), 0, false);
        }
    }

    /** The comparisons of a WHERE clause: col op value, joined by "and". */
    private static List<AEComparison> comparisons(AETable aeTable, List<String> where)
    {
        // Unlike an SQL WHERE clause, the tokens are split only at "and", so there is no or, not
        // or parentheses. The tokens of one clause are joined with no space between them, so name
        // = 'a b' becomes name=a b and CLAUSE takes "a b" as the value.
        List<String> clauses = new ArrayList<>(List.of(""));
        for (String token : where) {
            if ("and".equalsIgnoreCase(token)) {
                clauses.add("");
            } else {
                clauses.set(clauses.size() - 1, clauses.get(clauses.size() - 1) + token);
            }
        }
        List<AEComparison> comparisons = new ArrayList<>();
        for (String text : clauses) {
            Matcher matcher = CLAUSE.matcher(text);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("not a comparison: " + text);
            }
            AEColumnReference column = column(aeTable, matcher.group(1));
            comparisons.add(new AEComparison(OPERATORS.get(matcher.group(2)), new AEValueExprList(column),
                new AEValueExprList(literal(column.getColumn().getTypeMetadata().getType(), matcher.group(3)))));
        }
        return comparisons;
    }

    private static AEBooleanExpr and(List<AEComparison> comparisons)
    {
        AEBooleanExpr condition = comparisons.get(0);
        for (AEComparison comparison : comparisons.subList(1, comparisons.size())) {
            condition = new AEAnd(condition, comparison);
        }
        return condition;
    }

    /** Whether the current row has the value of each comparison (col = value). */
    private static boolean matches(DSIExtJResultSet table, List<AEComparison> comparisons) throws ErrorException
    {
        for (AEComparison comparison : comparisons) {
            if (AEComparisonType.EQUAL != comparison.getComparisonOp()) {
                throw new IllegalArgumentException("the host filters rows by = only: " + comparison.getLogString());
            }
            AEColumnReference column = (AEColumnReference) comparison.getLeftOperand().getChild(0);
            AEValueExpr value = comparison.getRightOperand().getChild(0);
            String text = (value instanceof AENegate)
                ? "-" + ((AELiteral) ((AENegate) value).getOperand()).getStringValue()
                : ((AELiteral) value).getStringValue();
            DataWrapper data = new DataWrapper();
            table.getData(column.getColumnNum(), 0, -1, data);
            if (!text.equals(text(data))) {
                return false;
            }
        }
        return true;
    }

    /** The literal as the SQL parser gives it: a negative number is the negation of a positive one. */
    private static AEValueExpr literal(int type, String text)
    {
        if (TypeUtilities.isNumberType(type) && text.startsWith("-")) {
            return new AENegate(literal(type, text.substring(1)));
        }
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                return new AELiteral(PTLiteralType.USINT, Boolean.parseBoolean(text) ? "1" : "0");
            case Types.DATE:
                return new AELiteral(PTLiteralType.DATE, text);
            case Types.TIMESTAMP:
                return new AELiteral(PTLiteralType.TIMESTAMP, text);
            case Types.TIME:
                return new AELiteral(PTLiteralType.TIME, text);
            default:
                if (TypeUtilities.isIntegerType(type)) {
                    return new AELiteral(PTLiteralType.USINT, text);
                }
                if (TypeUtilities.isNumberType(type)) {
                    return new AELiteral(TypeUtilities.isApproximateNumericType(type)
                        ? PTLiteralType.APPROXNUM : PTLiteralType.DECIMAL, text);
                }
                return new AELiteral(PTLiteralType.CHARSTR, text);
        }
    }

    private static AEColumnReference column(AETable aeTable, String name)
    {
        for (int i = 0; i < aeTable.getColumns().size(); i++) {
            if (aeTable.getColumns().get(i).getName().equals(name)) {
                return new AEColumnReference(aeTable, i);
            }
        }
        throw new IllegalArgumentException("no column " + name);
    }

    /** The tokens after the keyword up to the next keyword of the command. */
    private static List<String> section(List<String> args, String keyword)
    {
        int start = args.indexOf(keyword);
        if (start < 0) {
            return Collections.emptyList();
        }
        List<String> keywords = Arrays.asList("where", "columns", "count", "limit");
        int end = start + 1;
        while (end < args.size() && !keywords.contains(args.get(end))) {
            end++;
        }
        return args.subList(start + 1, end);
    }

    /** Words, or text in single quotes ('' for a quote) as one word. */
    private static List<String> tokens(String text)
    {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            tokens.add(null != matcher.group(1) ? matcher.group(1).replace("''", "'") : matcher.group(2));
        }
        return tokens;
    }
}
