package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCColumnMetadata;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.dsi.exceptions.IncorrectTypeException;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AENot;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEQuantifiedComparison;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AENegate;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.brameto.cassandra.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.brameto.cassandra.sqlengine.parser.type.PTLiteralType;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This class is used to visit an AEBooleanExpr tree and collects the filters
 * that can be passed down to Cassandra into a CDBJDBCVisitResult.
 */
public class CDBJDBCExtBooleanExprPassdownVisitor extends AEDefaultVisitor<CDBJDBCVisitResult> {
    /**
     * Indexes of columns that already produced a filter. The set lives as long as the visitor and
     * is never cleared, so one instance should visit one expression tree. A partition key or index
     * column found here cannot get a second equality filter.
     */
    private Set<Integer> m_filteredColumnIndexes = new HashSet();

    private boolean m_isCaseSensitive = true;

    /**
     * Compared to 1 in tryToGenerateFilter. Parameters become filter values only when exactly one
     * parameter set is bound.
     */
    private int m_parameterSetCount;

    /**
     * Creates a new visitor with the specified number of parameter sets
     * 
     * @param paramSetCount
     *            Number of parameter sets
     * @param caseSensitive
     *            True if column names are case sensitive.
     */
    public CDBJDBCExtBooleanExprPassdownVisitor(int paramSetCount, boolean caseSensitive) {
        m_parameterSetCount = paramSetCount;
        m_isCaseSensitive = caseSensitive;
    }

    /**
     * This is the default behaviour when a node is visited that we don't have
     * an explicit visit function for. This method always throws an
     * ErrorException.
     */
    protected CDBJDBCVisitResult defaultVisit(IAENode node) throws ErrorException {
        throw SQLEngineExceptionFactory
                .invalidOperationException("Unexpected node visited" + node.getLogString());
    }

    /**
     * Visits an AEBooleanExpr and returns a CDBJDBCVisitResult object.
     * 
     * @param expr
     *            The AEBooleanExpr to be visited.
     * @return a CDBJDBCVisitResult object
     */
    private CDBJDBCVisitResult visit(AEBooleanExpr expr) {
        // defaultVisit throws an ErrorException for any node type without its own visit method.
        // That exception becomes an empty result here, which reports pass down as possible,
        // carries no filters and is not fully processed.
        try {
            return expr.acceptVisitor(this);
        } catch (ErrorException e) {
            // Return an empty result.
            return new CDBJDBCVisitResult();
        }
    }

    /**
     * Visit the children of an AEAnd node, and then defines the pass down units. The pass down unit can pass
     * down some / all of its filters.
     * @param and AEAnd node that will be visited.
     * @return the result of the visit process.
     */
    public CDBJDBCVisitResult visit(AEAnd and) {
        // Example: pk = 1 AND (a OR b) gives a result that is possible and fully processed and
        // carries only the pk filter. The AEOr child is not possible but is fully processed.
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        // Check the children of the AEAnd node.
        CDBJDBCVisitResult leftChildResult = visit(and.getLeftOperand());
        CDBJDBCVisitResult rightChildResult = visit(and.getRightOperand());
        // If there are available filters on left or right child create this AEAnd as a pass down unit.
        if (leftChildResult.isPassDownPossible() || rightChildResult.isPassDownPossible()) {
            // The AND is fully processed only if both children are. An empty child from a
            // swallowed ErrorException therefore makes the whole AND not fully processed.
            result.setFullyProcessed(leftChildResult.isFullyProcessed()
                    && rightChildResult.isFullyProcessed());
            // Add the filters of left and right children.
            result.addFilters(leftChildResult);
            result.addFilters(rightChildResult);
        }

        // If it is impossible to pass down any of the sub tree, make the current visit result
        // PassDownNotPossible. This result will be propagated back to the caller suppressing all the 
        // processes of this sub tree
        if (!leftChildResult.isPassDownPossible() && !rightChildResult.isPassDownPossible()) {
            // When neither child is possible, the result carries no filters and stays not fully
            // processed.
            result.setPassDownNotPossible();
        }
        // Partial eligibility is passed upward whether or not any filter was collected.
        if (!leftChildResult.areAllFilterPartsEligibleForPassdown()
                || !rightChildResult.areAllFilterPartsEligibleForPassdown()) {
            result.setPartPassDownNotPossible();
        }
        return result;
    }

    /**
     * Visits the children of the specified AEComparison node, and returns the visit result
     * of it.
     * 
     * @param comparison
     *            The AEComparison node that will be visited.
     * @return the child visit result according to the cassandra filter element created.
     */
    public CDBJDBCVisitResult visit(AEComparison comparison) {
        // Comparisons are leaves. Every path below ends with the result marked fully processed,
        // even when nothing is passed down.
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        // Only operands holding exactly one value expression are considered. This branch, the
        // two-column branch and the null check below all refuse pass down without marking any part
        // ineligible.
        if (1 != comparison.getLeftOperand().getNumChildren()
                || 1 != comparison.getRightOperand().getNumChildren()) {
            result.setPassDownNotPossible();
        } else {
            AEValueExpr leftChild = comparison.getLeftOperand().getChild(0);
            AEValueExpr rightChild = comparison.getRightOperand().getChild(0);

            if (rightChild instanceof AEColumnReference && leftChild instanceof AEColumnReference) {
                // Filter not created if two column references appear in a filter.
                result.setPassDownNotPossible();
            } else {
                AEColumnReference colref = null;
                AEValueExpr valExpr = null;
                AEComparisonType compType = null;

                if (leftChild instanceof AEColumnReference) {
                    colref = (AEColumnReference) leftChild;
                    valExpr = rightChild;
                    compType = comparison.getComparisonOp();
                } else if (rightChild instanceof AEColumnReference) {
                    colref = (AEColumnReference) rightChild;
                    valExpr = leftChild;
                    // Flipping keeps the column on the left of the generated filter, so 5 < c is
                    // written as c > 5.
                    compType = comparison.getComparisonOp().flip();
                }

                // Make sure something we can handle has been found.
                if (null == colref || null == valExpr || null == compType) {
                    result.setPassDownNotPossible();
                } else {
                    int colIndex = colref.getColumnNum();
                    CDBJDBCColumnMetadata column = (CDBJDBCColumnMetadata) colref
                            .getNamedRelationalExpr().getBaseColumn(colIndex);

                    String rightOp = null;
                    // Check if supported by pass down. Also check if there is any predicate for this column.
                    // To have a valid filter, at least it should be a partition key or index and the only supported operation
                    // is equality.
                    if ((column.isPartitionKey() && !column.isUDT()) || column.isIndex()) {

                        // Only equality is accepted, and only once per column per visitor. In pk =
                        // 1 AND pk = 2 the second comparison is refused.
                        if (compType != AEComparisonType.EQUAL
                                || m_filteredColumnIndexes.contains(colref.getColumnNum())) {
                            result.setPassDownNotPossible();
                        } else {
                            rightOp = tryToGenerateFilter(valExpr, column);
                        }
                    } 
                    // Check if it is a clustering key. Clustering keys support every comparison
                    // except not-equal.
                    else if (column.isClusteringKey() && !column.isUDT()) {
                        // Clustering columns are not checked against m_filteredColumnIndexes. A
                        // range such as c >= 1 AND c < 10 therefore yields two filters.
                        if (compType == AEComparisonType.NOT_EQUAL) {
                            result.setPassDownNotPossible();
                        } else {
                            rightOp = tryToGenerateFilter(valExpr, column);
                        }
                    } 
                    // Other columns are not supported. 
                    else {
                        result.setPassDownNotPossible();
                    }

                    // Part of the filter has been created. Write it to the visit result and add 
                    // to filter list. If the filter value could not be generated, mark that not
                    // all filter parts are eligible for pass down.
                    if (null != rightOp) {
                        StringBuilder completeFilter = new StringBuilder();
                        // The filter text is the generated column name, compType.toString() and
                        // the value, concatenated with nothing added between them.
                        completeFilter.append(CDBJDBCUtils.cassNameGenerator(colref.getName(),
                                m_isCaseSensitive));
                        completeFilter.append(compType.toString());
                        completeFilter.append(rightOp);
                        
                        int filteredColumnIndex = colref.getColumnNum();
                        String columnFullName = colref.getName();
                        
                        // Add the column index to filterColumnIndexes to use later for identifying
                        // non-pass-downable filter elements.
                        if (column.isClusteringKey()) {
                            m_filteredColumnIndexes.add(Integer.valueOf(filteredColumnIndex));
                            result.addClusteringKeysfilter(completeFilter.toString(), columnFullName, comparison);
                        } else if (column.isPartitionKey()) {
                            m_filteredColumnIndexes.add(Integer.valueOf(filteredColumnIndex));
                            result.addPartitionKeysfilter(completeFilter.toString(), columnFullName, comparison);
                        } else {
                            m_filteredColumnIndexes.add(Integer.valueOf(filteredColumnIndex));
                            result.addIndexfilter(completeFilter.toString(), comparison);
                        }
                    } else {
                        result.setPartPassDownNotPossible();
                    }
                }
            }
        }

        // The node is fully processed since comparison is a leaf node.
        result.setFullyProcessed(true);
        return result;
    }

    /**
    * Not supported node
    * 
    * @param predicate
    *            The exists predicate object to be visited.
    * @return the output type of the visit
    */
    public CDBJDBCVisitResult visit(AEExistsPredicate predicate) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);
        return result;
    }

    /**
    * Not supported node
    * 
    * @param predicate
    *            The IN predicate object to be visited.
    * @return the output type of the visit
    */
    public CDBJDBCVisitResult visit(AEInPredicate predicate) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);
        return result;
    }
    

    /**
     * Not supported node
     * 
     * @param predicate
     *            The like object to be visited.
     * @return the output type of the visit
     */
    public CDBJDBCVisitResult visit(AELikePredicate predicate) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);

        return result;
    }

    /**
     * Not supported node
     * 
     * @param not
     *            The not operator object to be visited.
     * @return the output type of the visit
     */
    public CDBJDBCVisitResult visit(AENot not) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);
        return result;
    }

    /**
     * Not supported node
     * 
     * @param predicate
     *            The null predicate object to be visited.
     * @return the output type of the visit
     */
    public CDBJDBCVisitResult visit(AENullPredicate predicate) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);
        return result;
    }

    /**
     * Not supported node
     * 
     * @param or
     *            The or operator object to be visited.
     * @return the output type of the visit
     */
    public CDBJDBCVisitResult visit(AEOr or) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);
        return result;
    }

    /**
     * Not supported node
     * 
     * @param comparison
     *            The AEQuantifiedComparison object to be visited.
     * @return the output type of the visit
     */
    public CDBJDBCVisitResult visit(AEQuantifiedComparison comparison) {
        CDBJDBCVisitResult result = new CDBJDBCVisitResult();
        result.setPassDownNotPossible();
        result.setFullyProcessed(true);
        return result;
    }

    /**
     * Returns the string representation of the given literal object.
     * 
     * @param literal
     *            The literal object to get the string representation for.
     * @param isNegated
     *            True if the literal is negated.
     * @param column
     *            The column the literal is compared to.
     * @return The string representation.
     */
    private String getLiteralValue(AELiteral literal, boolean isNegated,
            CDBJDBCColumnMetadata column) {
        String value = null;
        // NULL and TIME literals produce no value. The comparison then stays out of pass down and
        // is marked ineligible.
        if ((PTLiteralType.NULL == literal.getLiteralType()) || (PTLiteralType.TIME == literal.getLiteralType())) {
            value = null;
        } else {
            // needed to see if it might be a uuid or timeuuid as they are strings
            DataType cType = column.unwrap().getType();
            switch (literal.getLiteralType()) {
                case CHARSTR:
                // Blob literals are hex digits, written with the '0x' prefix and no quotes; text
                // that is not hex is not passed down.
                    if (DataType.blob() == cType) {
                        value = literal.getStringValue().matches("([0-9a-fA-F]{2})*")
                            ? "0x" + literal.getStringValue() : null;
                    } else {
                        // As for a character parameter: uuid and timeuuid text must parse and is
                        // written without quotes, UDT and tuple values are not passed down, and
                        // other text is quoted with embedded single quotes doubled.
                        value = toCqlTextValue(literal.getStringValue(), cType);
                    }
                    break;
                case TIMESTAMP:
                case DATE:
                    // timestamp should be in single quotes
                    value = "'" + literal.getStringValue() + "'";
                    break;
                default:
                    // The minus sign is prepended only for numeric column types. For example, an
                    // AENegate over 5 compared to an int column gives -5.
                    if (isNegated && (column.getTypeMetadata().isApproximateNumericType() 
                    		|| column.getTypeMetadata().isExactNumericType())) {
                        value = "-" + literal.getStringValue();
                    } else {
                        value = literal.getStringValue();

                    }
                    // Boolean columns map the text 1 to true. Every other value, and any negated
                    // value, maps to false.
                    if (cType == DataType.cboolean()) {
                        if (value.equals("1") && !isNegated) {
                            value =Boolean.TRUE.toString();
                        } else {
                            value = Boolean.FALSE.toString();
                        }
                    }
            }
        }
        return value;
    }

    /**
     * Returns the string representation of the given parameter object.
     * We can only get a valid string from this if we have values and we only have one set
     * then it should be safe to get the value.
     * 
     * @param parameter
     *            The parameter object to get the string representation for.
     * @param column
     *            The column the parameter is compared to.
     * @return The string representation.
     */
    private String getParam(AEParameter parameter, CDBJDBCColumnMetadata column) {
        // The bound value is read by the column's SQL type, not by the parameter's. A null value,
        // a getter throwing IncorrectTypeException, TIME and any unlisted type all return null, so
        // the comparison is not passed down.
        String value = null;
        DataWrapper data = parameter.getInputData();

        if (data.isNull()) {
            value = null;
        } else {
        	TypeMetadata metadata = column.getTypeMetadata();
        	DataType cType = column.unwrap().getType();

            try {
                switch (metadata.getType()) {
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                    	value = CDBJDBCDataTypeUtilities.byteArrayToCassString(data.getBinary());
                        break;
                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        value = data.getBigInt().toString();
                        break;
                    case Types.BIT:
                    case Types.BOOLEAN:
                        value = data.getBoolean().toString();
                        break;
                    case Types.CHAR:
                        // Character values go through toCqlTextValue. Uuid columns get an unquoted
                        // UUID and text columns get a quoted, escaped string.
                        value = toCqlTextValue(data.getChar(), cType);
                        break;
                    case Types.DATE:
                        // A date is quoted text, as date literals are: 1970-01-02 gives
                        // '1970-01-02'.
                        value = "'" + data.getDate() + "'";
                        break;
                    case Types.DOUBLE:
                    case Types.FLOAT:
                        value = data.getDouble().toString();
                        break;
                    case Types.TIME:
                        value = null;
                        break;
                    case Types.TIMESTAMP:
                        // Timestamps are passed as epoch milliseconds without quotes: one second
                        // after the epoch gives 1000.
                        value = String.valueOf(data.getTimestamp().getTime());
                        break;
                    case Types.INTEGER:
                        value = data.getInteger().toString();
                        break;
                    case Types.TINYINT:
                        value = data.getTinyInt().toString();
                        break;
                    case Types.LONGVARCHAR:
                        value = toCqlTextValue(data.getLongVarChar(), cType);
                        break;
                    case Types.SMALLINT:
                        value = data.getSmallInt().toString();
                        break;
                    case Types.REAL:
                        value = data.getReal().toString();
                        break;
                    case Types.VARCHAR:
                        value = toCqlTextValue(data.getVarChar(), cType);
                        break;
                    default:
                        value = null;
                }
            } catch (IncorrectTypeException ex) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns the CQL representation of a character parameter value compared to a column
     * of the given type, or null if it can not be expressed as a CQL term.
     */
    private static String toCqlTextValue(String text, DataType cType) {
        if (null == text) {
            return null;
        }
        // UUID text is parsed and re-rendered by java.util.UUID. Text that does not parse returns
        // null, so the comparison is not passed down.
        if (DataType.timeuuid() == cType || DataType.uuid() == cType) {
            try {
                return UUID.fromString(text).toString();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // UDT and tuple values are not built from a single text parameter.
        if (DataType.Name.UDT == cType.getName() || DataType.Name.TUPLE == cType.getName()) {
            return null;
        }
        // Same escaping as for literals: it's becomes 'it''s'.
        return "'" + text.replace("'", "''") + "'";
    }
    
    /**
     * Tries to generate a pass down predicate from -(literal), literal or parameter. If the predicate
     * can not be generated, it will return null indicating the failure of pass down.
     * @param value to generate the filter from.
     * @param column that will be compared to the input value
     * @return filter string 
     */
    private String tryToGenerateFilter(AEValueExpr value, CDBJDBCColumnMetadata column) {
        String valueStr = null;
        boolean isNegated = false;
        
        AEValueExpr valExpr = value;
        // Check if filter value is a negated literal.
        if (valExpr instanceof AENegate) {
            AENegate filterValue = (AENegate) valExpr;
            valExpr = filterValue.getOperand();
            isNegated = true;
        }
        // Check if filter value is a literal.
        if (valExpr instanceof AELiteral) {
            AELiteral rValue = (AELiteral) valExpr;
            // Get the string representation of the given literal
            valueStr = getLiteralValue(rValue, isNegated, column);
        }
        // Check if filter value is a parameter and only if it was prepared statement and single
        // parameter set. We do not support multiple parameter sets on pass down.
        if (valExpr instanceof AEParameter && m_parameterSetCount == 1) {
            AEParameter rValue = (AEParameter) valExpr;
            valueStr = getParam(rValue, column);
        }
        return valueStr;
    }
}
