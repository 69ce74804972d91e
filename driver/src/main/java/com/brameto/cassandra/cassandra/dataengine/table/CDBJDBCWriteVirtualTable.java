/*
 * Turns row-by-row DML on a virtual table into CQL writes on the underlying Cassandra table. In
 * the virtual table each row stands for one element of a map, list or set column. onStartDMLBatch
 * resets per-batch state, creates CollectionInfo once and prepares statements through
 * buildQueryStatements. For each row, manageCurrentData collects the values; then
 * onFinishRowUpdate, or deleteRow for a DELETE batch, folds the element into a cached copy of the
 * collection that belongs to the current primary key. For inserts and updates, the cached
 * collection of the previous key is bound and flushed whenever the key hash changes, and the last
 * key is flushed in onFinishDMLBatch. DELETE keeps one Row per key in m_rows and writes all of
 * them at the end of the batch. Rows whose inet values are empty are written as SimpleStatements
 * rather than bound statements.
 */
package com.brameto.cassandra.cassandra.dataengine.table;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnection;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.core.CDBJDBCStatement;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.CDBJDBCColumnMetadata;
import com.brameto.cassandra.cassandra.dataengine.metadata.schemamap.ICDBJDBCTableMetadata;
import com.brameto.cassandra.cassandra.dataengine.utils.CDBJDBCUtils;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.cassandra.utils.CDBJDBCDataTypeUtilities;
import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.exceptions.IncorrectTypeException;
import com.brameto.cassandra.shaded.datastax.driver.core.BoundStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.CodecRegistry;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.GettableByIndexData;
import com.brameto.cassandra.shaded.datastax.driver.core.PreparedStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.ResultSet;
import com.brameto.cassandra.shaded.datastax.driver.core.SimpleStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.Statement;
import com.brameto.cassandra.shaded.datastax.driver.core.TypeCodec;
import com.brameto.cassandra.shaded.datastax.driver.core.UDTValue;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Assignment;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.BuiltStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Delete;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Insert;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.QueryBuilder;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Select;
import com.brameto.cassandra.shaded.datastax.driver.core.querybuilder.Update;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.Pair;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/*******************************************************************************
 * The code in this class is for providing functionality to modify rows in
 * virtual tables.
 ******************************************************************************/

public class CDBJDBCWriteVirtualTable extends CDBJDBCWriteTable {

  // Bind index of the collection value in the INSERT statement, taken from the
  // position of the virtual primary key column.
  private Integer m_collectionBindIndex = null;

  /**
   * Positions in m_columnMetadata of the virtual primary key columns, filled by
   * initializeKeyIndexes. initializeCollectionInfo takes the first one in iteration order to
   * describe the collection column. The value stored at these positions is the map key, the list
   * index or the set element, or the UDT fields of that key or element when they are flattened.
   */
  private Set<Integer> m_virtualPrimaryKeyIndices = new HashSet();

  /**
   * Elements of a list collection for the current primary key, kept as separate prepend, middle
   * and append parts. initializeCacheCollection replaces it when a list batch starts or the key
   * changes.
   */
  private CachedListData m_cachedListData = new CachedListData();

  /**
   * Null until initializeCollectionInfo first runs, and then kept for the life of the object.
   * Every method that reads m_type or m_typeArgs depends on it having been built first.
   */
  private CollectionInfo m_collectionInfo = null;

  /**
   * A list index of -1 means "append to the end". It is passed as listKeyIndex to build the "col =
   * col + ?" statement and is compared in CachedListData.add.
   */
  private static final int APPEND_TO_END = -1;

  /**
   * A list index of 0 means "prepend". CachedListData.add sends an element with index 0 to the
   * prepend part instead of placing it at position 0 of the middle part.
   */
  private static final int PREPEND = 0;

  /**
   * Name of the collection column, set by buildQueryStatements from the last collection column in
   * m_columnMetadata. The literal statements built for empty inet values write it into the query
   * text.
   */
  private String m_collectionColumnName = null;

  /**
   * Positions of the columns that are neither real key columns nor virtual primary key columns,
   * such as the map value column or the flattened UDT value fields. Filled by
   * initializeKeyIndexes.
   */
  private Set<Integer> m_collectionValueIndices = new HashSet();

  // This is used for keeping track of the index that is deleted in a virtual
  // table's collection that is of type list.
  protected List<Long> m_deleteIndexFromList = new Vector();

  /**
   * SELECT of the collection column by the real primary key, with one marker per distinct key
   * name. buildQueryStatements prepares it on the branches that also prepare a full INSERT, and
   * retrieveCollectionFromDataSource binds it.
   */
  private PreparedStatement m_preparedSelectStatement = null;

  /**
   * Rebuilt in every batch by buildQueryStatements. Each pair holds a prepared statement and the
   * UpdateType that decides the bind layout and, for lists, which part of CachedListData is bound.
   */
  private Set<Pair<PreparedStatement, UpdateType>> m_preparedStatements = null;

  // These fields are for keeping track of the data that
  // was provided by the previous row operation used to updated the virtual
  // table.
  private Object m_previousRowCachedCollectionData;

  /**
   * The value array of the last processed row; its key values are bound when that key's collection
   * is written. genearateBoundStatements and genearateBoundStatement do nothing while it is null,
   * which is its state at the start of every batch.
   */
  private DataWrapper[] m_previousRowCollectionValues;

  /**
   * Hash of the last processed row's keys, compared with the current hash to detect that the
   * primary key has changed. It is null at the start of a batch.
   */
  private String m_previousRowPrimaryKeyHash = null;

  /**
   * Distinct real key column names in m_primaryKeyIndices order, set by buildQueryStatements. The
   * literal statements use them for the WHERE clause and the INSERT column list.
   */
  private ArrayList<String> m_primaryKeyColumnNames = new ArrayList<String>();

  // Containers for holding information about rows that are being modified. The
  // key will be a hash value of the primary key values.
  private Map<String, Row> m_rows;

  // Used to hold the values of a virtual table. The partition keys and
  // clustering keys comprise the first few indices and the values for the
  // collection columns in the virtual tables are in the indices after the
  // primary keys values.
  //
  // ex. Schema = (p int, c1 int, c2 int, collectionCol map<text, text>,
  // primitiveCol int) in a virtual table with consisting of P:p, C:c1, C:c2,
  // V:collectionCol.key, V:collection.value, N:primitiveValue. Where P
  // is partition key, C is clustering key, V is virtual primary key and N is
  // standard.
  // m_upsertVirtualTableRowValues:
  // ["value for p", "value for c1", "value for c2", "value for the key of
  // collectionCol", "value for the value of collectionCol", "value for
  // primitiveCol"]
  private DataWrapper[] m_upsertVirtualTableRowValues = null;

  // This is for keeping track of the positions in m_upsertVirtualTableRowValues
  // that corresponds to the virtual primary key columns. We keep track of this
  // separately from m_virtualPrimaryKeyIndices to handle the case where the
  // user only provides some indices.
  private Set<Integer> m_upsertVirtualPkColumnIndices = null;

  // This is for keeping track of the positions in m_upsertVirtualTableRowValues
  // that corresponds to the collection columns. We keep track of this
  // separately from m_collectionValueIndices to handle the case where the user
  // only provides some indices.
  private Set<Integer> m_upsertCollectionColIndices = null;

  /*
   * Constructor initializing class members.
   */
  public CDBJDBCWriteVirtualTable(
      CDBJDBCConnection connection,
      ICDBJDBCTableMetadata tableMetadata,
      String catalogName,
      String schemaName,
      String tableName,
      int fetchSize,
      String originalQuery,
      OpenTableType type,
      ILogger logger,
      CDBJDBCStatement parentStatement)
      throws ErrorException {

    // All arguments go to CDBJDBCWriteTable. The batch and row state of this class is created
    // later, in onStartDMLBatch and onStartRowUpdate.
    super(
        connection,
        tableMetadata,
        catalogName,
        schemaName,
        tableName,
        fetchSize,
        originalQuery,
        type,
        logger,
        parentStatement);
  }

  /*
   * Creates a new row.
   */
  @Override
  public void appendRow() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // A fresh array sized to the column count means no value from the previous row carries over.
    // manageCurrentData then writes into it by column position.
    m_upsertVirtualTableRowValues = new DataWrapper[m_columnMetadata.size()];
  }

  /*
   * Copies a new object of the class CDBJDBCWriteVirtualTable.
   */
  @Override
  public DSIExtJResultSet copy() {

    // Builds a new object from the same construction arguments; no batch, row or cache state is
    // carried into the copy.
    try {
      return new CDBJDBCWriteVirtualTable(m_connection, m_tableMetadata, m_catalogName, m_schemaName,
          m_tableName, m_fetchSize, m_originalQuery, m_openType, m_logger, getParentStatement());
    } catch (ErrorException e) {
      LogUtilities.logError("CDBJDBCWriteVirtualTable: Could not copy the object.", m_logger);
    }

    // Returns null when the constructor throws; the failure is only logged.
    return null;
  }

  /*
   * Deletes a row.
   */
  @Override
  public void deleteRow() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    getPrimaryKeys();
    // A DELETE batch takes the non-INSERT branch of primaryKeyHashValue, so the hash comes from
    // the key bytes of m_currentRow rather than from user-supplied values.
    String currentPrimaryKeyHash = primaryKeyHashValue(m_upsertVirtualTableRowValues, m_DMLType, m_primaryKeyIndices);

    // Whenever the primary keys change, the list indices collected for the
    // previous primary keys are discarded.
    if (null != m_previousRowPrimaryKeyHash
        && !currentPrimaryKeyHash.equals(m_previousRowPrimaryKeyHash)) {
      m_deleteIndexFromList = new Vector();
    }

    // All DELETE statements are generated at the end of the batch, so the
    // primary key values and the collection are kept per row.
    if (null == m_rows.get(currentPrimaryKeyHash)) {
      // A Row is created for each distinct key hash, so repeated deletions for one key gather into
      // the same Row and become a single statement at the end of the batch.
      m_rows.put(currentPrimaryKeyHash, new Row());
    }

    // Reads the key and virtual key values of the current row into m_upsertVirtualTableRowValues.
    // It then removes the element from this key's cached collection, or, for a list, records the
    // index to remove later.
    deleteFromCollection(currentPrimaryKeyHash);

    // The key values are captured only once per Row, from its first deleted element. clone copies
    // the array, so later rows that write into the shared value array do not change the captured
    // keys.
    if (null == m_rows.get(currentPrimaryKeyHash).m_primaryKeys) {
      m_rows.get(currentPrimaryKeyHash).m_primaryKeys =
          m_upsertVirtualTableRowValues.clone();
    }

    // For a list the recorded object is CachedListData, and for a map or set it is the collection
    // itself. The DELETE statements built at the end of the batch read Row.m_collection instead.
    m_previousRowCachedCollectionData =
        DataType.Name.LIST == m_collectionInfo.m_type
            ? m_cachedListData
            : m_cachedCollectionData;

    m_previousRowPrimaryKeyHash = currentPrimaryKeyHash;
    // This must be non-null before onFinishDMLBatch, because genearateBoundStatement returns
    // without building anything while it is null.
    m_previousRowCollectionValues = m_upsertVirtualTableRowValues;
  }

  /*
   * Called after the user has reached the end of a DML batch of rows written
   * to the result set.
   */
  @Override
  public void onFinishDMLBatch() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

    // For DELETE queries, the bind values must be resolved here as
    // UDTValue(s) may be associated with previous statements. This endangers
    // the bind values of the previous statements as UDTValue remains fixed in
    // a BoundStatement.
    if (DSIExtJResultSet.DMLType.DELETE == m_DMLType) {
      // A LinkedHashSet keeps the statements in the iteration order of m_rows and drops any
      // duplicate.
      Set<Statement> statements = new LinkedHashSet<Statement>();
      // A DELETE batch falls through to the last branch of buildQueryStatements, so the set holds
      // exactly one pair: the INSERT of the key columns plus the collection. Each key's collection
      // is rewritten without its deleted elements rather than deleted element by element.
      Pair<PreparedStatement, UpdateType> pair = m_preparedStatements.iterator().next();
      for (Map.Entry<String, Row> entry : m_rows.entrySet()) {
        // This will result in the one statement that can update the values of
        // the collection column.
        genearateBoundStatement(entry.getKey(), pair);
        statements.add(entry.getValue().m_statement);
      }

      // With lastBatch true, the synchronous path flushes m_batch after each statement it adds,
      // and the asynchronous path waits for completion after sending all of them.
      flushStatment(statements, true);
    } else {
      // Non-DELETE batches write a key's collection only when the key changes, so the last key's
      // cached collection is still pending here and must be bound and flushed before the batch
      // ends.
      genearateBoundStatements(m_collectionInfo.m_boundStatements);
      flushStatment(m_collectionInfo.m_boundStatements, true);
    }
  }

  /*
   * Called after the user has finished writing values to the columns of a row.
   */
  @Override
  public void onFinishRowUpdate() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
      // Only UPDATE calls getPrimaryKeys here; INSERT hashes the values the user supplied.
      getPrimaryKeys();
    }
    
    // For an INSERT, keys (1, 11) hash to "1:12:11", so a change in any key value starts a new
    // group. For an UPDATE, the hash is built from m_currentRow's key bytes.
    String currentPrimaryKeyHash = primaryKeyHashValue(m_upsertVirtualTableRowValues, m_DMLType, m_primaryKeyIndices);

    // Since collection updates are associated with specific primary keys, the
    // statements used to modify the collections must be executed before the
    // next set of primary key values is processed. This ensures the correct
    // bind values will be specified.
    if (null != m_previousRowPrimaryKeyHash
        && !currentPrimaryKeyHash.equals(m_previousRowPrimaryKeyHash)) {
      // Statements are generated and flushed before initializeCacheCollection replaces the cache.
      // The cache is then started empty for the new key, so elements are never mixed across keys.
      genearateBoundStatements(m_collectionInfo.m_boundStatements);
      flushStatment(m_collectionInfo.m_boundStatements, false);
      m_collectionInfo.m_boundStatements = new HashSet<Statement>();
      initializeCacheCollection();
      // UDT values already bound into earlier statements stay fixed in those BoundStatements. A
      // fresh map makes the new key build new UDTValue objects and record new bind positions
      // instead of changing values that are already bound.
      m_udtColumns = new HashMap();
    }

    // Merges this row's element into the cached collection of the current key; nothing is sent to
    // the data source here.
    insertIntoCollection();

    // bindCollectionToStatement casts the recorded object to CachedListData for lists and to Map
    // or Set otherwise, so the recorded type must follow m_collectionInfo.m_type.
    m_previousRowCachedCollectionData =
        DataType.Name.LIST == m_collectionInfo.m_type
            ? m_cachedListData
            : m_cachedCollectionData;

    m_previousRowPrimaryKeyHash = currentPrimaryKeyHash;
    m_previousRowCollectionValues = m_upsertVirtualTableRowValues;
  }

  /*
   * This is called when a DML batch of rows is going to be written to the
   * underlying data source.
   */
  @Override
  public void onStartDMLBatch(DSIExtJResultSet.DMLType dmlType, long batchRows)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    super.onStartDMLBatch(dmlType, batchRows);

    
    // DELETE batches track rows in m_rows, while other batches track which positions the user
    // supplied. Each field is created only on its own path, so the other keeps whatever it held
    // before.
    if( DSIExtJResultSet.DMLType.DELETE != dmlType ) {
    // Initializing the index sets needed when inserting/updating
    // a non-DELETE query.
    m_upsertVirtualPkColumnIndices = new HashSet();
    m_upsertCollectionColIndices = new HashSet();
    } else {
      m_rows = new HashMap();
    }

    // manageCurrentData writes into this array, so it has to exist before the first row's values
    // arrive.
    m_upsertVirtualTableRowValues = new DataWrapper[m_columnMetadata.size()];

    // Per-column UDT values and their recorded bind positions start empty in every batch.
    m_udtColumns = new HashMap();

    // m_collectionInfo is built once and kept across batches, while statements are prepared again
    // for every batch. The cached collection and the previous row start empty, so the first key
    // change does not write the last batch's row again.
    if (null == m_collectionInfo) {
      initializeCollectionInfo(m_upsertVirtualTableRowValues.length);
    } else {
      initializeCacheCollection();
    }
    m_previousRowPrimaryKeyHash = null;
    m_previousRowCollectionValues = null;

    // Needs m_collectionInfo, which was ensured above. The statement shapes depend on the DML type
    // of this batch, which is why they are prepared again each time.
    buildQueryStatements();
  }

  /*
   * This will process the partition or cluster key values.
   */
  @Override
  public void onStartRowUpdate() {
    LogUtilities.logFunctionEntrance(m_logger);
    // Clears the values of the previous row so that positions this row leaves unset stay null,
    // which getUpdatedValues relies on to tell supplied values from missing ones.
    m_upsertVirtualTableRowValues = new DataWrapper[m_columnMetadata.size()];

    // The collection information is created once, on first use.
    if (null == m_collectionInfo) {
      initializeCollectionInfo(m_upsertVirtualTableRowValues.length);
    }
  }

  /*
   * Binding the collection data into the parameter of for prepared statement.
   */
  private void bindCollectionToStatement(
      BoundStatement bound,
      int collectionBindIndex,
      Object collectionData,
      UpdateType updateType) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Null collection data binds nothing, so the collection marker is left unset.
    if (null != collectionData) {
      if (DataType.Name.MAP == m_collectionInfo.m_type) {
        @SuppressWarnings("unchecked")
        Map<Object, Object> collectionMap = (Map<Object, Object>)collectionData;
        bound.setMap(collectionBindIndex, collectionMap);
      } else if (DataType.Name.LIST == m_collectionInfo.m_type) {
        // The update type chooses the part of the list: APPEND binds the append part, PREPEND the
        // prepend part, and INSERT the middle part, which holds the whole list once positional
        // elements exist.
        Vector list =
            ((CachedListData)collectionData).getCachedData(updateType);
        if (null != m_deleteIndexFromList
            && DSIExtJResultSet.DMLType.DELETE == m_DMLType) {

          // Remove the deleted indices from the list, highest index first.
          Collections.sort(m_deleteIndexFromList);
          for (int i = m_deleteIndexFromList.size() - 1; i >= 0; --i) {
            list.remove(m_deleteIndexFromList.get(i).intValue());
          }
        }
        try {
          // subList(0, size) passes the whole list. A NullPointerException raised while binding a
          // null element becomes the driver's query error.
          bound.setList(collectionBindIndex, list.subList(0, list.size()));
        } catch (NullPointerException NPE) {// bindMarker does not accept
                                            // default/null value.
          throw generateErrorException(
            "Cassandra cannot hold default or NULL values in collections",
            NPE);
        }
      } else if (DataType.Name.SET == m_collectionInfo.m_type) {
        @SuppressWarnings("unchecked")
        Set<Object> collectionSet = (Set<Object>)collectionData;
        bound.setSet(collectionBindIndex, collectionSet);
      }
    }
  }

  /*
   * This will bind a List data type to the Bound Statement if a DELETE type
   * query needs to be executed.
   */
  private void bindCollectionToDeleteStatement(
      BoundStatement bound,
      int collectionBindIndex,
      Object collectionData,
      UpdateType updateType) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    if (null != collectionData) {
      if (DataType.Name.MAP == m_collectionInfo.m_type) {
        @SuppressWarnings("unchecked")
        Map<Object, Object> collectionMap = (Map<Object, Object>)collectionData;
        bound.setMap(collectionBindIndex, collectionMap);
      } else if (DataType.Name.LIST == m_collectionInfo.m_type) {
        // In this path the data is the plain list kept in Row.m_collection, which Row.removeKeys
        // has already pruned, rather than a CachedListData.
        Vector list = (Vector)collectionData;
        try {
          bound.setList(collectionBindIndex, list.subList(0, list.size()));
        } catch (NullPointerException NPE) {// bindMarker does not accept
                                            // null/default.
          throw generateErrorException(
            "Cassandra cannot hold default or NULL values in collections",
            NPE);
        }
      } else if (DataType.Name.SET == m_collectionInfo.m_type) {
        @SuppressWarnings("unchecked")
        Set<Object> collectionSet = (Set<Object>)collectionData;
        bound.setSet(collectionBindIndex, collectionSet);
      }
    }
  }

  /*
   * Bind non-collection values for a query without preparation and
   * returns the query with bound values.
   */
  private Statement buildNonBoundSelectStatement(DataWrapper[] primaryKeys)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // The keys being provided by the user need to be bound to the respective
    // parameters of select_statement.
    int bindIndex = 0;
    List<Object> objectList = new ArrayList<Object>();
    Object value = null;

    // Keys are visited in m_primaryKeyIndices order, which must match the order of the SELECT's
    // markers that buildSelectStatement built from the same iteration.
    for (Integer keyIdx : m_primaryKeyIndices) {
      DataWrapper keyWrapper = primaryKeys[keyIdx.intValue()];

      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(keyIdx.intValue());
      String columnName = metadata.unwrap().getName();
      // Fields of a flattened UDT key share one marker. The first field records its position, and
      // later fields go back to it and replace the list entry with the same UDTValue. For keys (p,
      // u.a, u.b), p takes 0 and both u fields use 1.
      if (metadata.isUDT()) {
        bindColumnDataToUDTValue(keyWrapper, metadata);

        if (null == m_udtColumns.get(columnName).m_bindIndex) {
          m_udtColumns.get(columnName).m_bindIndex = bindIndex;
        } else {
          bindIndex = m_udtColumns.get(columnName).m_bindIndex;
        }

        UDTValue udtValue = m_udtColumns.get(columnName).m_udtValue;

        if (bindIndex < objectList.size()) {
          objectList.remove(bindIndex);
        }

        objectList.add(bindIndex, udtValue);
      } else {
        if (null != keyWrapper) {
          // The target Cassandra type is read from the prepared SELECT's variable at this marker
          // position.
          DataType type =
              m_preparedSelectStatement.getVariables().getType(bindIndex);
          value =
              CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(keyWrapper,
                keyWrapper.getType(), type);
          objectList.add(bindIndex, value);
        } else {
          // A key with no value is passed as a null argument at its position.
          objectList.add(bindIndex, null);
        }
      }

      bindIndex++;
    }

    // Runs the prepared SELECT's query text with positional values, in place of the bound
    // statement, when an inet key value is empty.
    Statement statement =
        new SimpleStatement(m_preparedSelectStatement.getQueryString(),
            objectList.toArray());
    return statement;
  }

  /*
   * Binds the primary key values to the index in the bound statement.
   */
  private void bindPrimaryKeysToInsertStatement(
      BoundStatement bound,
      DataWrapper[] data,
      List<IColumn> columnMetadata,
      DSIExtJResultSet.DMLType dmlType,
      Set<Integer> primaryKeyIndices,
      List<ByteBuffer[]> primaryKeysValues,
      PreparedStatement insertStatement,
      PreparedStatement select_statement,
      ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);

    // The keys being provided by the user need to be bound to the respective
    // parameters of select_statement.
    int bindIndex = 0;
    BoundStatement cassStatement = null;
    if (DSIExtJResultSet.DMLType.INSERT == dmlType) {
      cassStatement = select_statement.bind();
    }

    // Keys are bound from position 0 because the INSERT lists the key columns first. The caller
    // binds the collection afterwards at m_collectionBindIndex.
    for (Integer keyIdx : primaryKeyIndices) {
      DataWrapper keyWrapper = data[keyIdx.intValue()];
      short sqlType =
          columnMetadata.get(keyIdx.intValue()).getTypeMetadata().getType();
      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)columnMetadata.get(keyIdx.intValue());
      String columnName = metadata.unwrap().getName();

      // A flattened UDT key binds the same UDTValue at the position its first field recorded, so
      // repeated fields overwrite one marker instead of taking new ones.
      if (metadata.isUDT()) {
        bindColumnDataToUDTValue(keyWrapper, metadata);

        if (null == m_udtColumns.get(columnName).m_bindIndex) {
          m_udtColumns.get(columnName).m_bindIndex = bindIndex;
        } else {
          bindIndex = m_udtColumns.get(columnName).m_bindIndex;
        }

        bound.setUDTValue(bindIndex,
          m_udtColumns.get(columnName).m_udtValue);
      } else {
        if (null != keyWrapper) {
          // The Cassandra type comes from the prepared INSERT's variable at this position, and
          // bindSqlDataToCassValue converts the SQL value to it.
          DataType type = insertStatement.getVariables().getType(bindIndex);

          CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(bound, bindIndex,
            keyWrapper, sqlType, type, logger);

          if (DSIExtJResultSet.DMLType.INSERT == dmlType) {
            CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(cassStatement,
              bindIndex, keyWrapper, sqlType, type, logger);
          }

        } else {
          // A missing key value is bound as an explicit null.
          bound.setToNull(bindIndex);

          if (DSIExtJResultSet.DMLType.INSERT == dmlType) {
            cassStatement.setToNull(bindIndex);
          }
        }
      }

      bindIndex++;
    }
    
    
  }

  /*
   * Binds a statement to execute a non-insert type query.
   */
  private void bindPrimaryKeysToUpdateStatement(
      BoundStatement bound,
      DataWrapper[] data,
      DataType.Name type,
      List<IColumn> columnMetadata,
      Set<Integer> primaryKeyIndices,
      PreparedStatement preparedStatement,
      ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);

    // The PARTITION and CLUSTERING key values being bound here will come
    // AFTER the collection bind as they appear after the SET clause.
    int bindIndex = 1;
    for (Integer keyIdx : primaryKeyIndices) {
      short sqlType =
          columnMetadata.get(keyIdx.intValue()).getTypeMetadata().getType();
      DataWrapper keyWrapper = data[keyIdx.intValue()];
      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)columnMetadata.get(keyIdx.intValue());

      String columnName = metadata.unwrap().getName();

      // UDT keys share one marker here too; the recorded position already counts from 1 because
      // the collection marker comes first.
      if (metadata.isUDT()) {
        bindColumnDataToUDTValue(keyWrapper, metadata);

        if (null == m_udtColumns.get(columnName).m_bindIndex) {
          m_udtColumns.get(columnName).m_bindIndex = bindIndex;
        } else {
          bindIndex = m_udtColumns.get(columnName).m_bindIndex;
        }

        bound.setUDTValue(bindIndex,
          m_udtColumns.get(columnName).m_udtValue);
      } else {
        CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(bound, bindIndex,
          keyWrapper, sqlType,
          preparedStatement.getVariables().getType(bindIndex), logger);
      }

      bindIndex++;
    }

   
  }

  /*
   * Converts the non-collection values into objects.
   */
  private Object[] convertPrimaryKeyDataToCassValues(
      DataWrapper[] dataArray,
      List<IColumn> columnMetadata,
      Set<Integer> primaryKeyIndices,
      PreparedStatement preparedStatement,
      UpdateType updateType,
      ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);

    // The keys being provided by the user need to be binded to the respective
    // parameters of select_statement.
    int index = 0;
    List<Object> objectList = new ArrayList<Object>();
    Object value = null;
    // Produces the converted key values in m_primaryKeyIndices order. They become the positional
    // arguments of a SimpleStatement, so their order must match the statement's key markers.
    for (Integer keyIdx : primaryKeyIndices) {
      DataWrapper keyWrapper = dataArray[keyIdx.intValue()];

      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(keyIdx.intValue());
      String columnName = metadata.unwrap().getName();

      // Flattened UDT fields collapse into one array entry: the entry at the recorded position is
      // replaced by the updated UDTValue.
      if (metadata.isUDT()) {
        bindColumnDataToUDTValue(keyWrapper, metadata);

        if (null == m_udtColumns.get(columnName).m_bindIndex) {
          m_udtColumns.get(columnName).m_bindIndex = index;
        } else {
          index = m_udtColumns.get(columnName).m_bindIndex;
        }

        UDTValue udtValue = m_udtColumns.get(columnName).m_udtValue;

        if (index < objectList.size()) {
          objectList.remove(index);
        }

        objectList.add(index, udtValue);
      } else {
        // The target type is the column's declared Cassandra type, not a type read from a prepared
        // statement variable.
        DataType type = metadata.unwrap().getType();
        value =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(keyWrapper,
              keyWrapper.getType(), type);
        objectList.add(index, value);
      }
     
      index++;
    }

    return objectList.toArray();
  }

  /*
   * Combines the partition key and clustering key values into a text that
   * identifies the row.
   */
  private String primaryKeyHashValue(
      DataWrapper[] keyValues,
      DSIExtJResultSet.DMLType dmlType,
      Set<Integer> keyIndices) {
    LogUtilities.logFunctionEntrance(m_logger);
    // For INSERT the hash is the concatenated text of the user's key values at keyIndices, each
    // preceded by its length, so keys 1, 11 and 11, 1 give different texts.
    if (DSIExtJResultSet.DMLType.INSERT == dmlType) {
      StringBuilder stringBuilder = new StringBuilder();

      for (Integer keyIdx : keyIndices) {
        String keyText = keyValues[keyIdx.intValue()].toString();
        stringBuilder.append(keyText.length()).append(':').append(keyText);
      }

      return stringBuilder.toString();
    } else {
      StringBuilder stringBuilder = new StringBuilder();

      // Loops once per key index over the first columns of m_columnMetadata. For each it reads the
      // raw bytes of the matching m_currentRow column, at the mapped position when the name is
      // mapped, and appends their hashCode. The result is the hex form of the hash of that text.
      for (int i = 0, bindIndex = 0; i < keyIndices.size(); ++i, ++bindIndex) {
        CDBJDBCColumnMetadata metadata =
            (CDBJDBCColumnMetadata)m_columnMetadata.get(i);
        String name = metadata.unwrap().getName();

        if (m_columnNameIndexMapping.containsKey(name)) {
          bindIndex = m_columnNameIndexMapping.get(name);
        }
        // Requires m_currentRow to be set, so this branch works only while a current row is
        // positioned.
        stringBuilder.append(m_currentRow.getBytesUnsafe(bindIndex).hashCode());
      }

      return Integer.toHexString((stringBuilder.toString()).hashCode());
    }
  }

  /*
   * This will build the statements used to execute DML operations on an
   * endpoint. The prepared statement used to update or insert into a
   * collection column is cached.
   */
  private void buildQueryStatements() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    String collectionColumnName = m_collectionInfo.m_cassColumnName;
    String tableName = this.m_cassTableName;
    DataType.Name collectionType = m_collectionInfo.m_type;
    DSIExtJResultSet.DMLType dmlType = this.m_DMLType;
    Long listKeyIndex = m_collectionInfo.m_listIndex;
    String keyspaceName = this.m_schemaName;
    List<IColumn> columnMetadata = this.m_columnMetadata;
    Set<Integer> keyIndices = this.m_primaryKeyIndices;

    // A flattened UDT key appears as several columns with one name. Keeping only the first
    // occurrence gives one marker per real column, which matches the shared bind positions of UDT
    // fields.
    ArrayList<String> primaryKeyNames = new ArrayList<String>();
    for (Integer keyIdx : keyIndices) {
      String columnName = ((CDBJDBCColumnMetadata)columnMetadata.get(keyIdx.intValue())).unwrap().getName();
      if (!primaryKeyNames.contains(columnName)) {
        primaryKeyNames.add(columnName);
      }
    }

    m_primaryKeyColumnNames = primaryKeyNames;
    String cassCollectionColumnName = null;
    // When several collection columns exist, the last one in column order becomes the one that is
    // written.
    for (IColumn column : m_columnMetadata) {
      if (((CDBJDBCColumnMetadata)column).isCollection()) {
        cassCollectionColumnName =
            ((CDBJDBCColumnMetadata)column).unwrap().getName();
      }
    }

    m_collectionColumnName = cassCollectionColumnName;
    PreparedStatement queryStatement = null;
    m_preparedStatements = new HashSet<Pair<PreparedStatement, UpdateType>>();

    // An INSERT into a list needs up to three statements: "col = ? + col" for prepends, "col = col
    // + ?" for appends, and a full INSERT that rewrites the list when elements land at other
    // positions. The SELECT reads the existing list before positional inserts.
    if (DSIExtJResultSet.DMLType.INSERT == dmlType
        && DataType.Name.LIST == collectionType) {
      // A list type is different from a Set and Map type as it has index
      // associated with it.
      queryStatement =
          buildCollectionStatement(collectionType, cassCollectionColumnName,
            dmlType, keyspaceName, (long)PREPEND, primaryKeyNames, tableName);
      m_preparedStatements.add(new Pair<PreparedStatement, UpdateType>(
        queryStatement, UpdateType.PREPEND));

      queryStatement =
          buildCollectionStatement(collectionType, cassCollectionColumnName,
            dmlType, keyspaceName, (long)APPEND_TO_END, primaryKeyNames,
            tableName);
      m_preparedStatements.add(new Pair<PreparedStatement, UpdateType>(
        queryStatement, UpdateType.APPEND));

      queryStatement =
          buildInsertStetement(columnMetadata, cassCollectionColumnName,
            keyspaceName, primaryKeyNames, tableName);
      m_preparedStatements.add(new Pair<PreparedStatement, UpdateType>(
        queryStatement, UpdateType.INSERT));

      m_preparedSelectStatement =
          buildSelectStatement(columnMetadata, collectionColumnName,
            keyspaceName, primaryKeyNames, keyIndices, tableName);

    } else if (canMapDMLToCollectionUpdateQuery(collectionType, dmlType)) {
      queryStatement =
          buildCollectionStatement(collectionType, cassCollectionColumnName,
            dmlType, keyspaceName, listKeyIndex, primaryKeyNames, tableName);
      m_preparedStatements.add(new Pair<PreparedStatement, UpdateType>(
        queryStatement, UpdateType.APPEND));
    } else {
      // UPDATE and DELETE land here: the collection is read, changed in the cache and written back
      // whole with an INSERT of the keys plus the collection.
      queryStatement =
          buildInsertStetement(columnMetadata, cassCollectionColumnName,
            keyspaceName, primaryKeyNames, tableName);
      m_preparedStatements.add(new Pair<PreparedStatement, UpdateType>(
        queryStatement, UpdateType.INSERT));

      m_preparedSelectStatement =
          buildSelectStatement(columnMetadata, collectionColumnName,
            keyspaceName, primaryKeyNames, keyIndices, tableName);
    }

  }

  /*
   * Creates a statement to retrieve a collection type column that will be
   * updated or inserted.
   */
  private PreparedStatement buildSelectStatement(
      List<IColumn> columnMetadata,
      String columnName,
      String keyspaceName,
      ArrayList<String> primaryKeyNames,
      Set<Integer> keyIndices,
      String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Selects only the collection column, so the collection is at position 0 of any result;
    // initializeCollectionInfo relies on that for INSERT.
    Select select =
        QueryBuilder.select(columnName).from(keyspaceName, tableName);

    for (String name : primaryKeyNames) {
      select.where(QueryBuilder.eq(name, QueryBuilder.bindMarker()));
    }

    String query = select.getQueryString();
    LogUtilities.logDebug("Update collection query " + query, m_logger);
    PreparedStatement statement = CDBJDBCUtils.prepareQuery(m_session, query);
    return statement;
  }

  /*
   * Deletes all the data contained in the Cassandra collection that
   * corresponds to the primary keys provided. If all the values in the
   * collection column need to be deleted at once, the prepared statement
   * triggered in the call is returned.
   */
  private PreparedStatement buildCollectionDeleteStatement(
      DataType.Name type,
      String columnName,
      String keyspaceName,
      Long listKeyIndex,
      ArrayList<String> primaryKeyNames,
      String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    BuiltStatement builtStatement = null;

    // Because && binds tighter than ||, this reads as: a SET, or a MAP or LIST with no index. Such
    // cases remove the bound elements with "col = col - ?", with the key markers after it.
    if (DataType.Name.SET == type
        || (DataType.Name.MAP == type || DataType.Name.LIST == type)
        && null == listKeyIndex) {
      builtStatement = QueryBuilder.update(keyspaceName, tableName);
      ((Update)builtStatement).with().and(
        QueryBuilder.decr(columnName, QueryBuilder.bindMarker()));

      Update.Where where = ((Update)builtStatement).where();
      for (String name : primaryKeyNames) {
        where.and(QueryBuilder.eq(name, QueryBuilder.bindMarker()));
      }
    } else if (DataType.Name.MAP == type) {
      builtStatement =
          QueryBuilder.delete().mapElt(columnName, listKeyIndex).from(
            m_schemaName, m_cassTableName);

      Delete.Where where = ((Delete)builtStatement).where();
      for (String name : primaryKeyNames) {
        where.and(QueryBuilder.eq(name, QueryBuilder.bindMarker()));
      }
    } else if (DataType.Name.LIST == type) {
      builtStatement =
          QueryBuilder.delete().listElt(columnName, listKeyIndex.intValue()).from(
            m_schemaName, m_cassTableName).where();

      Delete.Where where = ((Delete)builtStatement).where();
      for (String name : primaryKeyNames) {
        where.and(QueryBuilder.eq(name, QueryBuilder.bindMarker()));
      }
    }

    if (null != builtStatement) {
      LogUtilities.logDebug(
        "Delete collection query " + builtStatement.getQueryString(), m_logger);
      PreparedStatement statement =
          CDBJDBCUtils.prepareQuery(m_session, builtStatement.getQueryString());
      return statement;
    } else {
      LogUtilities.logDebug("Delete collection query " + null, m_logger);
    }

    // Reached when the type matches none of the three collection kinds.
    return null;
  }

  /*
   * Creates an insert statement for inserting into the collection columns.
   */
  private PreparedStatement buildCollectionInsertStatement(
      DataType.Name type,
      String columnName,
      String keyspaceName,
      Long listKeyIndex,
      ArrayList<String> primaryKeyNames,
      String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Without a collection column there is nothing to update, so no statement is prepared.
    if (null == columnName) {
      return null;
    }

    Update update = QueryBuilder.update(keyspaceName, tableName);
    Update.Assignments assignments = update.with();

    Assignment value = null;
    // Precedence makes this SET, or MAP, or a LIST with index -1. All of these add elements with
    // "col = col + ?".
    if (DataType.Name.SET == type
        || DataType.Name.MAP == type
        || DataType.Name.LIST == type && APPEND_TO_END == listKeyIndex) {
      value = QueryBuilder.incr(columnName, QueryBuilder.bindMarker());
    } else if (DataType.Name.LIST == type && PREPEND == listKeyIndex) {
      value = QueryBuilder.prependAll(columnName, QueryBuilder.bindMarker());
    } else if (DataType.Name.LIST == type) {
      value =
          QueryBuilder.put(columnName, QueryBuilder.bindMarker(),
            QueryBuilder.bindMarker());
    }

    assignments.and(value);

    // Key markers follow the SET clause, which is why bindPrimaryKeysToUpdateStatement starts
    // binding keys at position 1.
    Update.Where where = update.where();
    for (String name : primaryKeyNames) {
      where.and(QueryBuilder.eq(name, QueryBuilder.bindMarker()));
    }

    LogUtilities.logDebug("Insert collection query " + update.getQueryString(), m_logger);
    PreparedStatement statement =
        CDBJDBCUtils.prepareQuery(m_session, update.getQueryString());
    return statement;
  }

  /*
   * Builds a statement without preparation. When the collection holds an
   * empty inet value, the collection is written into the query text as a
   * literal; otherwise the prepared query is reused with its values.
   */
  private Statement buildNonBoundStatementForEmptyInetValues(
      DataType.Name collectionType,
      String colName,
      String keyspaceName,
      UpdateType updateType,
      ArrayList<String> primaryKeyNames,
      String tableName,
      PreparedStatement preparedStatement,
      boolean containsInetValue,
      Object collectionData,
      DataWrapper[] primaryKeys) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Key values are converted in m_primaryKeyIndices order for use as positional arguments of
    // either form of statement.
    Object[] objects =
        convertPrimaryKeyDataToCassValues(primaryKeys, m_columnMetadata,
          m_primaryKeyIndices, preparedStatement, updateType, m_logger);

    // When only a key value is empty, the prepared query text is reused with positional values,
    // and the collection is passed as a value instead of a literal.
    if (!containsInetValue) {
      Object[] keyValues = new Object[objects.length + 1];

      int collectionIndex = 0;
      // Non-INSERT statements have the collection marker first, so the keys shift right by one:
      // with two keys, APPEND gives [collection, k1, k2] and INSERT gives [k1, k2, collection].
      if (UpdateType.INSERT != updateType) {
        collectionIndex = 0;
        for (int i = 1; i < keyValues.length; ++i) {
          keyValues[i] = objects[i - 1];
        }
      } else {
        for (int i = 0; i < objects.length; ++i) {
          keyValues[i] = objects[i];
        }

        collectionIndex = objects.length;
      }

      if (DataType.Name.MAP == collectionType) {
        keyValues[collectionIndex] = (Map<Object, Object>)collectionData;
      } else if (DataType.Name.LIST == collectionType) {
        List vector = null;
        // DELETE batches pass the plain list from Row.m_collection; other batches pass
        // CachedListData, from which the part matching the update type is taken.
        if (DSIExtJResultSet.DMLType.DELETE == m_DMLType) {
          vector = (List)collectionData;
        } else {
          vector =
              ((CachedListData)collectionData).getCachedData(updateType);
        }

        keyValues[collectionIndex] = vector;
      } else if (DataType.Name.SET == collectionType) {
        keyValues[collectionIndex] = (Set<Object>)collectionData;
      }

      Statement statement =
          new SimpleStatement(preparedStatement.getQueryString(), keyValues);
      return statement;
    }

    // Otherwise the collection contains an empty inet value, so it is written into the query text
    // as a CQL literal and only the keys remain as values.
    StringBuilder collectionStrBuilder = new StringBuilder();
    if (DataType.Name.MAP == collectionType) {
      collectionStrBuilder.append("{");
      String keyStr = null;
      String valueStr = null;
      Map<Object, Object> collectionMap = (Map<Object, Object>)collectionData;

      DataType keyType = m_collectionInfo.m_typeArgs.get(0);
      DataType valueType = m_collectionInfo.m_typeArgs.get(1);

      for (Map.Entry<Object, Object> entry : collectionMap.entrySet()) {
        Object key = entry.getKey();
        keyStr = key.toString();

        // InetAddress.toString gives "hostname/address" with an empty hostname part when none is
        // known, so dropping the first character removes the leading slash. The empty strings left
        // for null inet values are kept as they are.
        if (DataType.Name.INET == keyType.getName() && !keyStr.isEmpty()) {
          keyStr = keyStr.substring(1, keyStr.length());
        }

        // Blob entries are turned into their literal text form by byteArrayToCassString.
        if (DataType.Name.BLOB == keyType.getName()) {
          keyStr =
              CDBJDBCDataTypeUtilities.byteArrayToCassString(((ByteBuffer)key).array());
        }

        // Text-like and date/time/inet literals are quoted, with each single quote doubled, so
        // it's becomes 'it''s'.
        if (DataType.Name.ASCII == keyType.getName()
            || DataType.Name.DATE == keyType.getName()
            || DataType.Name.INET == keyType.getName()
            || DataType.Name.TEXT == keyType.getName()
            || DataType.Name.TIME == keyType.getName()
            || DataType.Name.TIMESTAMP == keyType.getName()
            || DataType.Name.VARCHAR == keyType.getName()) {
          keyStr = "'" + keyStr.replace("'", "''") + "'";
        }

        collectionStrBuilder.append(keyStr);
        collectionStrBuilder.append(": ");
        valueStr = entry.getValue().toString();

        if (DataType.Name.INET == valueType.getName() && !valueStr.isEmpty()) {
          valueStr = valueStr.substring(1, valueStr.length());
        }

        if (DataType.Name.BLOB == valueType.getName()) {
          valueStr =
              CDBJDBCDataTypeUtilities.byteArrayToCassString(((ByteBuffer)entry.getValue()).array());
        }

        if (DataType.Name.ASCII == valueType.getName()
            || DataType.Name.DATE == valueType.getName()
            || DataType.Name.INET == valueType.getName()
            || DataType.Name.TEXT == valueType.getName()
            || DataType.Name.TIME == valueType.getName()
            || DataType.Name.TIMESTAMP == valueType.getName()
            || DataType.Name.VARCHAR == valueType.getName()) {
          valueStr = "'" + valueStr.replace("'", "''") + "'";
        }

        collectionStrBuilder.append(valueStr);
        collectionStrBuilder.append(",");
      }

      // Drops the comma left after the last entry before closing the brace.
      collectionStrBuilder =
          new StringBuilder(collectionStrBuilder.substring(0,
            (collectionStrBuilder.toString()).length() - 1));
      collectionStrBuilder.append("}");
    } else if (DataType.Name.LIST == collectionType) {
      collectionStrBuilder.append("[");
      List collectionList = null;

      if (DSIExtJResultSet.DMLType.DELETE == m_DMLType) {
        collectionList = (List)collectionData;
      } else {
        collectionList =
            ((CachedListData)collectionData).getCachedData(updateType);
      }

      // This path is taken for a list only when its element type is inet, so every element gets
      // the same treatment: the leading slash is dropped, quotes are doubled and the text is
      // quoted.
      for (Iterator it = collectionList.iterator(); it.hasNext();) {
        String value = it.next().toString();
        if (!value.isEmpty()) {
          value = value.substring(1, value.length());
        }

        collectionStrBuilder.append("'");
        collectionStrBuilder.append(value.replace("'", "''"));
        collectionStrBuilder.append("'");

        if (it.hasNext()) {
          collectionStrBuilder.append(", ");
        }
      }

      collectionStrBuilder.append("]");
    } else if (DataType.Name.SET == collectionType) {// handle Set
      collectionStrBuilder.append("{");

      // Set elements are handled like list elements; this path is also taken only for an inet
      // element type.
      for (Iterator it = ((Set)collectionData).iterator(); it.hasNext();) {
        String value = it.next().toString();
        if (!value.isEmpty()) {
          value = value.substring(1, value.length());
        }

        collectionStrBuilder.append("'");
        collectionStrBuilder.append(value.replace("'", "''"));
        collectionStrBuilder.append("'");

        if (it.hasNext()) {
          collectionStrBuilder.append(", ");
        }
      }

      collectionStrBuilder.append("}");
    }

    StringBuilder statementStrBuilder = new StringBuilder();
    // UPDATE forms: set, map and list append become "col = col + literal", and list prepend
    // becomes "col = literal + col". The keys follow as markers.
    if (UpdateType.INSERT != updateType) {
      statementStrBuilder.append("UPDATE " + keyspaceName + "." + tableName
        + " SET ");

      if (collectionType == DataType.Name.SET
          || collectionType == DataType.Name.MAP
          || collectionType == DataType.Name.LIST
          && UpdateType.APPEND == updateType) {
        statementStrBuilder.append(colName); // SET + APPEND

        statementStrBuilder.append(" = ");
        statementStrBuilder.append(colName);
        statementStrBuilder.append(" + ");

        statementStrBuilder.append(collectionStrBuilder);
      }

      if (collectionType == DataType.Name.LIST && UpdateType.PREPEND == updateType) {
        statementStrBuilder.append(colName); // PREPEND

        statementStrBuilder.append(" = ");
        statementStrBuilder.append(collectionStrBuilder);
        statementStrBuilder.append(" + ");
        statementStrBuilder.append(colName);
      }

      statementStrBuilder.append(" WHERE ");

      // One "name = ?" per converted key value, joined with AND. The values come from objects in
      // the same order.
      for (int i = 0; i < objects.length; ++i) {
        statementStrBuilder.append(primaryKeyNames.get(i));
        statementStrBuilder.append(" = ? ");

        if (i != objects.length - 1) {
          statementStrBuilder.append("AND ");
        }
      }

      Statement statement =
          new SimpleStatement(statementStrBuilder.toString(), objects);
      return statement;
    } else {
      // INSERT form: every key column is a marker and the collection literal is the last value.
      statementStrBuilder.append("INSERT INTO ");
      statementStrBuilder.append(keyspaceName);
      statementStrBuilder.append(".");
      statementStrBuilder.append(tableName);
      statementStrBuilder.append(" (");

      for (String keyName : primaryKeyNames) {
        statementStrBuilder.append(keyName);
        statementStrBuilder.append(",");
      }

      statementStrBuilder.append(colName);
      statementStrBuilder.append(") ");
      statementStrBuilder.append("VALUES (");

      for (int i = 0; i < objects.length; ++i) {
        statementStrBuilder.append("?");
        statementStrBuilder.append(", ");
      }

      statementStrBuilder.append(collectionStrBuilder);
      statementStrBuilder.append(")");

      Statement statement =
          new SimpleStatement(statementStrBuilder.toString(), objects);
      return statement;
    }
  }

  /*
   * Builds a statement for querying the collection columns.
   */
  private PreparedStatement buildCollectionStatement(
      DataType.Name collectionType,
      String columnName,
      DSIExtJResultSet.DMLType dmlType,
      String keyspaceName,
      Long listKeyIndex,
      ArrayList<String> primaryKeyNames,
      String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    PreparedStatement statement = null;
    // Dispatches on the DML type and yields null for any other type.
    if (DSIExtJResultSet.DMLType.DELETE == dmlType) {
      statement =
          buildCollectionDeleteStatement(collectionType, columnName,
            keyspaceName, listKeyIndex, primaryKeyNames, tableName);
    } else if (DSIExtJResultSet.DMLType.INSERT == dmlType) {
      statement =
          buildCollectionInsertStatement(collectionType, columnName,
            keyspaceName, listKeyIndex, primaryKeyNames, tableName);
    } else if (DSIExtJResultSet.DMLType.UPDATE == dmlType) {
      statement =
          buildCollectionUpdateStatement(collectionType, columnName,
            keyspaceName, listKeyIndex, primaryKeyNames, tableName);
    }

    if (null != statement) {
      LogUtilities.logDebug(
        "Update collection query " + statement.getQueryString(), m_logger);
    } else {
      LogUtilities.logDebug("Update collection query " + null, m_logger);
    }

    return statement;
  }

  /*
   * Creates a statement to update the collection column.
   */
  private PreparedStatement buildCollectionUpdateStatement(
      DataType.Name type,
      String columnName,
      String keyspaceName,
      Long listKeyIndex,
      ArrayList<String> primaryKeyNames,
      String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

    // "col[?] = ?" takes the map key or list index and then the value, followed by the key
    // markers.
    Assignment assignment =
        QueryBuilder.put(columnName, QueryBuilder.bindMarker(),
          QueryBuilder.bindMarker());

    Update update = QueryBuilder.update(keyspaceName, tableName);
    update.with().and(assignment);

    Update.Where where = update.where();
    for (String name : primaryKeyNames) {
      where.and(QueryBuilder.eq(name, QueryBuilder.bindMarker()));
    }

    LogUtilities.logDebug("Update collection query " + update.getQueryString(), m_logger);
    PreparedStatement statement =
        CDBJDBCUtils.prepareQuery(m_session, update.getQueryString());
    return statement;
  }

  /*
   * Creates an insert statement for the primary key columns and the
   * collection column of a virtual table.
   */
  private PreparedStatement buildInsertStetement(
      List<IColumn> columnMetadata,
      String colName,
      String keyspaceName,
      ArrayList<String> primaryKeyNames,
      String tableName) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Produces INSERT INTO keyspace.table (k1, ..., col) VALUES (?, ..., ?), with the collection
    // marker last. Binding therefore fills keys from 0 and puts the collection at
    // m_collectionBindIndex.
    Insert insert = QueryBuilder.insertInto(keyspaceName, tableName);

    Set<String> columnNames = new HashSet<String>();
    for (String keyName : primaryKeyNames) {
      columnNames.add(keyName);
      insert.value(keyName, QueryBuilder.bindMarker());
    }

    columnNames.add(colName);
    insert.value(colName, QueryBuilder.bindMarker());

    String query = insert.getQueryString();

    LogUtilities.logDebug("Update collection query " + query, m_logger);
    PreparedStatement statement = CDBJDBCUtils.prepareQuery(m_session, query);
    return statement;
  }

  /*
   * This is to hold cached copies of the collection in the a virtual table in
   * the Cassandra endpoint when in need of modifying a collection columns.
   * The m_cachedListData is used only when the collection column is of list
   * type.
   */
  private void cacheCollectionData() {
    LogUtilities.logFunctionEntrance(m_logger);

    // With no current row, for example when the SELECT found nothing, the cache is left as it was.
    if (null != m_currentRow) {
      // The collection of the current row is read with the Java types of the
      // codecs for its element types and a copy of it is cached.
      if (DataType.Name.MAP == m_collectionInfo.m_type) {
        // A fresh CodecRegistry gives the Java class for each element type, which the typed
        // getters of the row need.
        TypeCodec<?> collectionKeyCodec =
            (new CodecRegistry()).codecFor(m_collectionInfo.m_typeArgs.get(0));
        TypeCodec<?> collectionValueCodec =
            (new CodecRegistry()).codecFor(m_collectionInfo.m_typeArgs.get(1));

        // m_virtualColIndex is 0 for INSERT, where the SELECT returns only the collection; for
        // other batches it is the column's mapped position in m_currentRow.
        cacheMapData(m_currentRow.getMap(m_collectionInfo.m_virtualColIndex,
          collectionKeyCodec.getJavaType().getRawType(),
          collectionValueCodec.getJavaType().getRawType()));

      } else if (DataType.Name.LIST == m_collectionInfo.m_type) {
        TypeCodec<?> listCodec =
            (new CodecRegistry()).codecFor(m_collectionInfo.m_typeArgs.get(0));
        cacheListOrSetData(m_currentRow.getList(m_collectionInfo.m_virtualColIndex,
          listCodec.getJavaType().getRawType()));

      } else if (DataType.Name.SET == m_collectionInfo.m_type) {
        TypeCodec<?> setCodec =
            (new CodecRegistry()).codecFor(m_collectionInfo.m_typeArgs.get(0));
        cacheListOrSetData(m_currentRow.getSet(m_collectionInfo.m_virtualColIndex,
          setCodec.getJavaType().getRawType()));
      }
    }
  }

  /*
   * This is to cache the content in the currently processed collection when
   * the collection is of list or set type.
   */
  private void cacheListOrSetData(Collection<?> collectionData) {
    LogUtilities.logFunctionEntrance(m_logger);
    Collection<Object> collectionCopy = null;
    Object collectionValue = null;

    // The collection is copied into a Vector or HashSet, so later changes to the cache never touch
    // the collection the driver returned.
    if (collectionData instanceof List) {
      collectionCopy = new Vector<Object>();
    } else {
      collectionCopy = new HashSet<Object>();
    }

    for (Iterator it = collectionData.iterator(); it.hasNext();) {
      collectionValue = it.next();

      // A null inet element is stored as "". isInetValueInCollectionEmpty detects this and
      // switches the write to a literal statement.
      if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()
          && null == collectionValue) {
        collectionValue = "";
      }

      collectionCopy.add(collectionValue);
    }

    m_cachedCollectionData = collectionCopy;

    if (collectionData instanceof List) {
      // The newly introduced cached collection and the previous data cached in
      // CachedListData will be synced before proceeding to the next set of
      // bind values.
      m_cachedListData.addAll((Vector)m_cachedCollectionData);
    }
  }

  /*
   * This is to cache the content in the currently processed collection when
   * the collection is of map type.
   */
  private void cacheMapData(Map<?, ?> collectionData) {
    LogUtilities.logFunctionEntrance(m_logger);
    Object collectionKey = null;
    Object collectionValue = null;
    Map<Object, Object> collectionCopy = new HashMap<Object, Object>();

    for (Map.Entry<?, ?> entry : collectionData.entrySet()) {
      collectionKey = entry.getKey();
      collectionValue = entry.getValue();

      // Null inet keys and values are replaced by "" for the same reason as in cacheListOrSetData.
      if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()
          && null == collectionKey) {
        collectionKey = "";
      }

      if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(1).getName()
          && null == collectionValue) {
        collectionValue = "";
      }

      collectionCopy.put(collectionKey, collectionValue);
    }

    m_cachedCollectionData = collectionCopy;
  }

  /*
   * Checks to see if the generation of a bound statement can be omitted.
   */
  private boolean doNotGenerateBoundStatement(
      DataType.Name collectionType,
      DSIExtJResultSet.DMLType dmlType,
      CachedListData cachedData,
      UpdateType updateType) {
    // Only an INSERT into a list can skip statements. All three parts being empty skips every
    // statement, and an empty part skips its own. For example, rows that only append produce just
    // the APPEND statement.
    if (DSIExtJResultSet.DMLType.INSERT == dmlType
        && DataType.Name.LIST == collectionType) {
      if (cachedData.isEmpty()) {
        return true;
      }

      if (UpdateType.APPEND == updateType && cachedData.m_appendData.isEmpty()) {
        return true;
      }

      if (UpdateType.INSERT == updateType && cachedData.m_cachedData.isEmpty()) {
        return true;
      }

      if (UpdateType.PREPEND == updateType && cachedData.m_prependData.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /*
   * Determines if the operations on the collection column can be mapped to an
   * update statement. This is the case when the collection is of Map or Set
   * type and the DML type is INSERT.
   */
  private boolean canMapDMLToCollectionUpdateQuery(
      DataType.Name collectionType,
      DSIExtJResultSet.DMLType dmlType) {
    // True for INSERT with a map or set, the case in which elements can be added by an UPDATE
    // without reading the collection first.
    if (DSIExtJResultSet.DMLType.INSERT == m_DMLType
        && (DataType.Name.MAP == collectionType || DataType.Name.SET == collectionType)) {
      return true;
    } else {
      return false;
    }
  }

  /*
   * Delete the column data with the key value.
   */
  private void deleteFromCollection(String currentPrimaryKeyHash) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    Object key = null;

    // Fills the first positions, one per real key, from the current row through getData. Each gets
    // a new wrapper, so entries never alias.
    for (int i = 0; i < m_primaryKeyIndices.size(); ++i) {
      DataWrapper wrapper = new DataWrapper();
      getData(i, 0L, -1, wrapper);
      m_upsertVirtualTableRowValues[i] = wrapper;
    }

    // The virtual key columns of the current row hold the element to delete: the map key, the list
    // index or the set element.
    for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
      DataWrapper wrapper = new DataWrapper();
      getData(pkIdx.intValue(), 0L, -1, wrapper);
      m_upsertVirtualTableRowValues[pkIdx.intValue()] = wrapper;
    }

    if (DataType.Name.MAP == m_collectionInfo.m_type) {
      // The first deletion for a key caches that row's collection and stores it in the Row. Later
      // deletions for the same key reuse it, so removals accumulate on one copy.
      if (null == m_rows.get(currentPrimaryKeyHash).m_collection) {
        cacheCollectionData();
        m_rows.get(currentPrimaryKeyHash).m_collection =
            (Map<Object, Object>)m_cachedCollectionData;
      } else {
        m_cachedCollectionData = m_rows.get(currentPrimaryKeyHash).m_collection;
      }

      DataType keyType = m_collectionInfo.m_typeArgs.get(0);
      int mapKeyType = CDBJDBCDataTypeUtilities.toSQLType(keyType.getName());
      key = null;

      // With UDT flattening, the map key is rebuilt from the virtual key columns, one UDT field
      // per column.
      if (DataType.Name.UDT == keyType.getName()
          && m_settings.m_flattenUDTColumn) {
        key = ((UserType)keyType).newValue();
        for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
          CDBJDBCColumnMetadata metadata =
              (CDBJDBCColumnMetadata)m_columnMetadata.get(pkIdx.intValue());
          key = bindColumnDataToCollectionUDT((UDTValue)key,
            m_upsertVirtualTableRowValues[pkIdx.intValue()], metadata);
        }
      } else {
        // Otherwise the single map key sits right after the real keys; with two real keys it is at
        // position 2.
        int keyIndex = m_primaryKeyIndices.size();
        key =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
              m_upsertVirtualTableRowValues[keyIndex], mapKeyType, keyType);
      }

      Map<Object, Object> collectionMap =
          (Map<Object, Object>)m_cachedCollectionData;
      collectionMap.remove(key);
    } else if (DataType.Name.LIST == m_collectionInfo.m_type) {
      if (null == m_rows.get(currentPrimaryKeyHash).m_collection) {
        cacheCollectionData();
        m_rows.get(currentPrimaryKeyHash).m_collection =
            (List)m_cachedCollectionData;
      } else {
        m_cachedCollectionData = m_rows.get(currentPrimaryKeyHash).m_collection;
      }

      int keyIndex = m_primaryKeyIndices.size();
      DataWrapper keyWrapper = m_upsertVirtualTableRowValues[keyIndex];
      Long keyIndexFromList = null;
      try {
        keyIndexFromList = keyWrapper.getInteger();
      } catch (IncorrectTypeException ie) {
        throw generateErrorException("Incorrect type for list index", ie);
      }

      // Indices are only recorded; Row.removeKeys applies them at the end of the batch so they
      // refer to the original positions. Deleting 0 and 1 from [a, b, c] leaves [c].
      m_deleteIndexFromList.add(keyIndexFromList);

      m_rows.get(currentPrimaryKeyHash).m_deletionIndices.add(keyIndexFromList);
    } else if (DataType.Name.SET == m_collectionInfo.m_type) {
      if (null == m_rows.get(currentPrimaryKeyHash).m_collection) {
        cacheCollectionData();
        m_rows.get(currentPrimaryKeyHash).m_collection =
            (Set<Object>)m_cachedCollectionData;
      } else {
        m_cachedCollectionData = m_rows.get(currentPrimaryKeyHash).m_collection;
      }

      DataType keyType = m_collectionInfo.m_typeArgs.get(0);
      int sqlArrayType = CDBJDBCDataTypeUtilities.toSQLType(keyType.getName());
      key = null;

      // A UDT set element is rebuilt field by field from the virtual key columns before it is
      // removed.
      if (DataType.Name.UDT == keyType.getName()) {
        key = ((UserType)keyType).newValue();
        for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
          CDBJDBCColumnMetadata metadata =
              (CDBJDBCColumnMetadata)m_columnMetadata.get(pkIdx.intValue());
          key = bindColumnDataToCollectionUDT((UDTValue)key,
            m_upsertVirtualTableRowValues[pkIdx.intValue()], metadata);
        }
      } else {
        int keyIndex = m_primaryKeyIndices.size();
        key =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
              m_upsertVirtualTableRowValues[keyIndex], sqlArrayType, keyType);
      }

      Set<Object> collectionSet = (Set<Object>)m_cachedCollectionData;
      collectionSet.remove(key);
    }
  }

  /*
   * Checks whether a primary key column or the collection elements are of
   * inet type.
   */
  private boolean doesTableContainsInetColumn() {
    LogUtilities.logFunctionEntrance(m_logger);

    for (int i = 0; i < m_columnMetadata.size(); ++i) {
      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(i);
      // True when a real key column is of inet type.
      if ((metadata.isClusteringKey() || metadata.isPartitionKey())
          && DataType.Name.INET == metadata.unwrap().getType().getName()) {
        return true;
      } else if (metadata.isCollection()) {
        // Also true when the collection's element type, or a map's value type, is inet; those are
        // the cases in which the collection may hold empty inet strings.
        if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()) {
          return true;
        }
        if (DataType.Name.MAP == m_collectionInfo.m_type
            && DataType.Name.INET == m_collectionInfo.m_typeArgs.get(1).getName()) {
          return true;
        }
      }
    }
    return false;
  }

  /*
   * Writes/send statements to the Cassandra endpoint.
   */
  private void flushStatment(Set<Statement> statements, boolean lastBatch)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

    if (null != statements) {
      for (Statement statement : statements) {
        // Asynchronous mode sends each statement at once. Synchronous mode gathers statements in
        // m_batch and flushes when the batch limit is reached or this is the last batch.
        if (m_settings.m_enableAsynchronousWrites) {
          flushRowAsync(statement);
        } else {
          m_batch.add(statement);
          if (lastBatch || m_batch.size() >= m_settings.m_batchLimit) {
            flushBatch();
            }
        }
      }

      // Cleared in both modes so the same statements are not sent again.
      statements.clear();
    }
    // Completion of asynchronous writes is awaited only at the end of the DML batch.
    if (m_settings.m_enableAsynchronousWrites && lastBatch) {
      checkForAsyncCompletion();
    }
  }

  /*
   * Creates bound statements.
   */
  private void genearateBoundStatements(Set<Statement> statements)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

    // At the start of a batch there is no previous row, so the first key change has nothing to
    // write.
    if (null == m_previousRowCollectionValues) {
      return;
    }

    // One statement per prepared pair; an INSERT into a list may yield up to three, for prepend,
    // append and the middle part.
    for (Pair<PreparedStatement, UpdateType> pair : m_preparedStatements) {
      PreparedStatement statement = pair.key();
      UpdateType updateType = pair.value();

      if (!doNotGenerateBoundStatement(m_collectionInfo.m_type, m_DMLType,
        m_cachedListData, updateType)) {

        // When an inet value in the primary keys or in the collection is
        // empty, the statement is built without preparation.
        if (doesTableContainsInetColumn()) {
          boolean isPrimaryKeyEmpty =
              isInetValueInPrimaryKeysEmpty(m_previousRowCollectionValues,
                m_primaryKeyIndices, statement, updateType, m_logger);
          boolean isInetValueInCollectionEmpty =
              isInetValueInCollectionEmpty(m_previousRowCachedCollectionData, updateType);

          // The literal form replaces the bound statement for this pair only; the other pairs are
          // still considered.
          if (isPrimaryKeyEmpty || isInetValueInCollectionEmpty) {
            Statement boundStatement =
                buildNonBoundStatementForEmptyInetValues(
                  m_collectionInfo.m_type, m_collectionColumnName,
                  m_schemaName, updateType, m_primaryKeyColumnNames,
                  m_cassTableName, statement, isInetValueInCollectionEmpty,
                  m_previousRowCachedCollectionData,
                  m_previousRowCollectionValues);

            statements.add(boundStatement);
            continue;
          }
        }

        BoundStatement boundStatement = statement.bind();

        int collectionBindIndex = 0;

        // INSERT statements bind the primary keys first and the collection at
        // m_collectionBindIndex; other statements bind the collection first.
        if (UpdateType.INSERT != updateType) {
          bindPrimaryKeysToUpdateStatement(boundStatement,
            m_previousRowCollectionValues, m_collectionInfo.m_type,
            m_columnMetadata, m_primaryKeyIndices, statement, m_logger);

          collectionBindIndex = 0;
        } else {
          bindPrimaryKeysToInsertStatement(boundStatement,
            m_previousRowCollectionValues, m_columnMetadata, m_DMLType,
            m_primaryKeyIndices, m_primaryKeysValues, statement,
            m_preparedSelectStatement, m_logger);

          collectionBindIndex = m_collectionBindIndex.intValue();
        }

        // Binds the part of the cached list, or the whole map or set, recorded for the previous
        // key.
        bindCollectionToStatement(boundStatement, collectionBindIndex,
          m_previousRowCachedCollectionData, updateType);

        statements.add(boundStatement);
      }
    }
  }

  /*
   * This will bind all the cached collection data given a prepared statement
   * and primary key values.
   */
  private void genearateBoundStatement(
      String currentPrimaryKeyHash,
      Pair<PreparedStatement, UpdateType> pair) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    if (null == m_previousRowCollectionValues) {
      return;
    }

    PreparedStatement statement = pair.key();
    UpdateType updateType = pair.value();

    if (!doNotGenerateBoundStatement(m_collectionInfo.m_type, m_DMLType,
        m_cachedListData, updateType)) {

      // When there is an empty value in one of the primary keys, the data
      // source requires the bind value to be non-bound and instead written
      // as a string.
      if (doesTableContainsInetColumn()) {
        boolean isPrimaryKeyEmpty =
            isInetValueInPrimaryKeysEmpty(m_previousRowCollectionValues,
              m_primaryKeyIndices, statement, updateType, m_logger);
        boolean isInetValueInCollectionEmpty = isInetValueInCollectionEmpty(
          m_rows.get(currentPrimaryKeyHash).m_collection, updateType);

        if (isPrimaryKeyEmpty || isInetValueInCollectionEmpty) {
          // Removes the recorded list indices before building the literal, so the written list no
          // longer has the deleted elements.
          m_rows.get(currentPrimaryKeyHash).removeKeys();
          Statement boundStatement =
              buildNonBoundStatementForEmptyInetValues(
                m_collectionInfo.m_type, m_collectionColumnName,
                m_schemaName, updateType, m_primaryKeyColumnNames,
                m_cassTableName, statement, isInetValueInCollectionEmpty,
                m_rows.get(currentPrimaryKeyHash).m_collection,
                m_rows.get(currentPrimaryKeyHash).m_primaryKeys);

          m_rows.get(currentPrimaryKeyHash).m_statement = boundStatement;
          return;
        }
      }

      // The pair here is the INSERT chosen for DELETE batches, so keys bind from 0 and the pruned
      // collection goes to m_collectionBindIndex.
      BoundStatement boundStatement = statement.bind();
      int collectionBindIndex = 0;

      if (UpdateType.INSERT != updateType) {
        bindPrimaryKeysToUpdateStatement(boundStatement,
          m_rows.get(currentPrimaryKeyHash).m_primaryKeys,
          m_collectionInfo.m_type, m_columnMetadata, m_primaryKeyIndices,
          statement, m_logger);

        collectionBindIndex = 0;
      } else {
        bindPrimaryKeysToInsertStatement(boundStatement,
          m_rows.get(currentPrimaryKeyHash).m_primaryKeys, m_columnMetadata,
          m_DMLType, m_primaryKeyIndices, m_primaryKeysValues, statement,
          m_preparedSelectStatement, m_logger);

        collectionBindIndex = m_collectionBindIndex.intValue();
      }

      // Deleted positions are removed from the cached list, highest first, just before it is
      // bound.
      m_rows.get(currentPrimaryKeyHash).removeKeys();
      bindCollectionToDeleteStatement(boundStatement, collectionBindIndex,
        m_rows.get(currentPrimaryKeyHash).m_collection, updateType);
      m_rows.get(currentPrimaryKeyHash).m_statement = boundStatement;
    }
  }

  /*
   * Creates an ErrorException object.
   */
  private ErrorException generateErrorException(String message, Exception e) {
    LogUtilities.logFunctionEntrance(m_logger);
    // Every error from this class uses the query-execution message key, with the original query
    // and the given text as arguments; a cause is attached when there is one.
    ErrorException exception =
        CDBJDBCDriver.s_DriverMessages.createGeneralException(
          CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(), new String[] {
            m_originalQuery,
            message });
    if (null != e) {
      exception.initCause(e);
    }
    return exception;
  }

  /*
   * Splits the user-provided values of the row into the virtual primary key
   * values and the collection values. Positions that were not provided are
   * null.
   */
  private DataWrapper[][] getUpdatedValues() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    DataWrapper[] updatedPrimaryKeys =
        new DataWrapper[m_virtualPrimaryKeyIndices.size()];
    DataWrapper[] updatedCollectionCol =
        new DataWrapper[m_collectionValueIndices.size()];

    int index = 0;
    int valueIndex = 0;

    // The first array lines up with the iteration order of m_virtualPrimaryKeyIndices and the
    // second with m_collectionValueIndices. A position the user did not supply becomes null, so a
    // row giving only the value column yields [[null], [value]].
    for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
      if (m_upsertVirtualPkColumnIndices.contains(pkIdx)) {
        updatedPrimaryKeys[index] =
            m_upsertVirtualTableRowValues[pkIdx.intValue()];
      } else {
        updatedPrimaryKeys[index] = null;
      }
      index++;
    }

    valueIndex = 0;
    for (Integer colValIdx : m_collectionValueIndices) {
      if (m_upsertCollectionColIndices.contains(colValIdx)) {
        updatedCollectionCol[valueIndex] =
            m_upsertVirtualTableRowValues[colValIdx.intValue()];
      } else {
        updatedCollectionCol[valueIndex] = null;
      }
      valueIndex++;
    }

    return new DataWrapper[][] {
      updatedPrimaryKeys,
      updatedCollectionCol };
  }

  /*
   * Determines if collection content being written has an empty inet value.
   */
  private boolean isInetValueInCollectionEmpty(Object collectionData, UpdateType updateType)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    boolean result = false;

    // True if any inet key, value or element has empty text, such as the "" that cacheMapData and
    // cacheListOrSetData put in place of null inet entries.
    if (null != collectionData) {
      if (DataType.Name.MAP == m_collectionInfo.m_type) {
        if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()
            || DataType.Name.INET == m_collectionInfo.m_typeArgs.get(1).getName()) {
          Set<Map.Entry<Object, Object>> collectionSet =
              ((Map<Object, Object>)collectionData).entrySet();

          for (Map.Entry<Object, Object> entry : collectionSet) {
            String keyStr = entry.getKey().toString();
            String valueStr = entry.getValue().toString();

            if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()
                && keyStr.isEmpty()) {
              result = true;
            }

            if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(1).getName()
                && valueStr.isEmpty()) {
              result = true;
            }
          }
        }
      } else if (DataType.Name.LIST == m_collectionInfo.m_type) {
        if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()) {
          List vector = null;
          // DELETE passes the plain list from a Row; other batches pass CachedListData and check
          // only the part for the update type.
          if (DSIExtJResultSet.DMLType.DELETE == m_DMLType) {
            vector = (List)collectionData;
          } else {
            vector =
                ((CachedListData)collectionData).getCachedData(updateType);
          }

          for (Object value : vector) {
            if (value.toString().isEmpty()) {
              result = true;
            }
          }
        }
      } else if (DataType.Name.SET == m_collectionInfo.m_type) {
        if (DataType.Name.INET == m_collectionInfo.m_typeArgs.get(0).getName()) {
          for (Object value : (Set<Object>)collectionData) {
            if (value.toString().isEmpty()) {
              result = true;
            }
          }
        }
      }
    }

    return result;
  }

  /*
   * Determines if any inet primary key value is an empty String.
   */
  private boolean isInetValueInPrimaryKeysEmpty(
      DataWrapper[] data,
      Set<Integer> primaryKeyIndices,
      PreparedStatement preparedStatement,
      UpdateType updateType,
      ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);
    boolean result = false;

    int keyIdx = 0;
    Iterator<Integer> it = primaryKeyIndices.iterator();
    while (it.hasNext()) {
      keyIdx = it.next().intValue();
      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(keyIdx);
      // UDT keys are skipped; only plain inet key columns are checked.
      if (!metadata.isUDT()) {
        DataType type = metadata.unwrap().getType();
        if (DataType.Name.INET == type.getName()) {

          DataWrapper key = data[keyIdx];
          try {
            // An inet key value is read as text, so the empty string marks an empty inet value.
            if (key.getVarChar().isEmpty()) {
              result = true;
            }
          } catch (IncorrectTypeException ie) {
            // The value of an inet column is expected to be held as text.
            ErrorException e =
                CDBJDBCDriver.s_DriverMessages.createGeneralException(
                  CDBJDBCMessageKey.QUERY_EXECUTION_FAIL_ERR.name(),
                  new String[] {
                    m_originalQuery,
                    "SQL data type mismatch." });
            e.initCause(ie);
            throw e;
          }
        }
      }
    }

    return result;
  }

  /*
   * Bind a value to column with UDT data type.
   */
  private UDTValue bindColumnDataToCollectionUDT(
      UDTValue value,
      DataWrapper wrapper,
      CDBJDBCColumnMetadata metadata) throws ErrorException {

    // Writes one flattened column into its field of the given UDTValue and returns the same
    // object, so callers can chain it over all the field columns.
    DataType type = metadata.getUDTFieldType();

    CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(value,
      metadata.getUDTFieldIndex(), wrapper,
      metadata.getTypeMetadata().getType(), type, m_logger);

    return value;
  }

  /*
   * Initializes the data structures used for caching the current and
   * previously processed collection columns.
   */
  private void initializeCacheCollection() {
    LogUtilities.logFunctionEntrance(m_logger);
    // Starts an empty container of the collection's kind. The last branch covers sets and any
    // other type; lists also get a fresh CachedListData.
    if (DataType.Name.MAP == m_collectionInfo.m_type) {
      m_cachedCollectionData = new HashMap<Object, Object>();
    } else if (DataType.Name.LIST == m_collectionInfo.m_type) {
      m_cachedCollectionData = new Vector<Object>();
      m_cachedListData = new CachedListData();
    } else {
      m_cachedCollectionData = new HashSet<Object>();
    }
  }

  /*
   * Creates a CollectionInfo object that is used for processing collection
   * columns of a row.
   */
  private void initializeCollectionInfo(int columnSize) {
    LogUtilities.logFunctionEntrance(m_logger);

    // The first virtual primary key column describes the collection column.
    if (m_virtualPrimaryKeyIndices.size() > 0) {
      int collectionColGridIndex = -1;
      // The first entry in the set's iteration order names the collection column whose metadata
      // describes the collection.
      if (m_virtualPrimaryKeyIndices.toArray()[0] != null) {
        collectionColGridIndex =
            (Integer)m_virtualPrimaryKeyIndices.toArray()[0];
      }

      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(collectionColGridIndex);
      int virtualColIndex = 0;

      // For INSERT the collection is read from the SELECT result, where it is the only column, so
      // its position is 0. Other batches read it from m_currentRow at its mapped position.
      if (DSIExtJResultSet.DMLType.INSERT == m_DMLType) {
        virtualColIndex = 0;
      } else {
        virtualColIndex =
            m_columnNameIndexMapping.get(metadata.unwrap().getName());
      }

      DataType.Name collectionType = metadata.getCollectionType().getName();
      List<DataType> typeArgs = metadata.unwrap().getType().getTypeArguments();
      String cassColName = metadata.unwrap().getName();

      m_collectionInfo =
          new CollectionInfo(virtualColIndex, collectionType, typeArgs,
            columnSize, cassColName);

      initializeCacheCollection();
    } else {
      ErrorException exception = generateErrorException("Unknown cause", null);
    }
  }

  /*
   * This will insert the values into the virtual table's collection columns.
   */
  private void insertIntoCollection() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

    // Entry 0 holds the virtual key values and entry 1 the collection values, with null wherever
    // the user supplied nothing.
    DataWrapper[][] collectionRowValues = getUpdatedValues();
    DataWrapper[] primaryKeyValues = collectionRowValues[0];
    DataWrapper[] collectionValues = collectionRowValues[1];
    // For an UPDATE this receives the stored virtual key values of the current row, which identify
    // the element being replaced.
    DataWrapper[] dataKeyValues =
        new DataWrapper[m_virtualPrimaryKeyIndices.size()];

    if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
      DataWrapper wrapper = new DataWrapper();

      // When DMLType is UPDATE, the current primary key and virtual primary
      // key values of the row are read, and virtual primary key values that
      // were not provided are taken from them.
      for (int i = 0; i < m_primaryKeyIndices.size(); ++i) {
        getData(i, 0L, -1, wrapper);
        m_upsertVirtualTableRowValues[i] = wrapper;
        wrapper = new DataWrapper();
      }

      int keyIndex = 0;
      wrapper = new DataWrapper();

      for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
        getData(pkIdx.intValue(), 0L, -1, wrapper);
        m_upsertVirtualTableRowValues[pkIdx.intValue()] = wrapper;
        wrapper = new DataWrapper();
      }

      keyIndex = m_primaryKeyIndices.size();

      // A virtual key value the user left out is taken from the stored row, so an UPDATE that
      // changes only the map value keeps the existing map key.
      for (int i = 0; i < primaryKeyValues.length; ++i) {
        dataKeyValues[i] = m_upsertVirtualTableRowValues[keyIndex];
        if (null == primaryKeyValues[i]) {
          primaryKeyValues[i] = dataKeyValues[i];
        }
        ++keyIndex;
      }
    }

    if (DataType.Name.MAP == m_collectionInfo.m_type) {
      DataType keyType = m_collectionInfo.m_typeArgs.get(0);
      DataType valueType = m_collectionInfo.m_typeArgs.get(1);
      int mapKeyType = CDBJDBCDataTypeUtilities.toSQLType(keyType.getName());
      int mapValueType =
          CDBJDBCDataTypeUtilities.toSQLType(valueType.getName());
      // An UPDATE with an empty cache loads the collection first. For UPDATE,
      // retrieveCollectionFromDataSource caches from m_currentRow without running the SELECT.
      if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType
          && ((Map)m_cachedCollectionData).isEmpty()) {
        retrieveCollectionFromDataSource(m_upsertVirtualTableRowValues);
      }

      Map<Object, Object> collectionMap =
          (Map<Object, Object>)m_cachedCollectionData;

      // Locates the stored element, fills missing value fields from it and then removes it, so a
      // changed key replaces the old entry. From {'a': 1}, giving only key 'b' removes 'a' and
      // then puts 'b' with value 1.
      if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
        Object key = null;
        Object value = null;

        if (m_settings.m_flattenUDTColumn
            && DataType.Name.UDT == keyType.getName()) {
          key = ((UserType)keyType).newValue();
          for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
            CDBJDBCColumnMetadata metadata =
                (CDBJDBCColumnMetadata)m_columnMetadata.get(pkIdx.intValue());

            key =
                bindColumnDataToCollectionUDT((UDTValue)key,
                  m_upsertVirtualTableRowValues[pkIdx.intValue()], metadata);
          }
        } else {
          key =
              CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
                dataKeyValues[0], mapKeyType, keyType);
        }

        if (m_settings.m_flattenUDTColumn
            && DataType.Name.UDT == valueType.getName()) {
          UDTValue udtValue = null;

          // For a flattened UDT value, index walks the value columns that follow the real and
          // virtual keys, and each missing field is taken from field i of the stored UDT.
          for (int i = 0, index =
              m_primaryKeyIndices.size() + m_virtualPrimaryKeyIndices.size(); i < collectionValues.length; ++i, ++index) {
            if (null == collectionValues[i]) {
              if (null == udtValue) {
                udtValue = (UDTValue)collectionMap.get(key);
              }

              Object subValue =
                  udtValue.getObject(i);

              short sqlType =
                  ((CDBJDBCColumnMetadata)m_columnMetadata.get(index)).getTypeMetadata().getType();
              DataType.Name cassType =
                  ((CDBJDBCColumnMetadata)m_columnMetadata.get(index)).getUDTFieldType().getName();

              collectionValues[i] = new DataWrapper();
              CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(
                collectionValues[i], 0L, -1L, sqlType,
                cassType, subValue);
            }
          }
        } else if (null == collectionValues[0]) {
          value = collectionMap.get(key);
          collectionValues[0] = new DataWrapper();
          CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(
            collectionValues[0], 0L, -1L, (short)mapValueType,
            valueType.getName(), value);
        }

        if (null != key) {
          collectionMap.remove(key);
        }
      }

      // The new entry is built from the supplied or filled-in key and value.
      Object key = null;
      Object value = null;

      if (m_settings.m_flattenUDTColumn
          && DataType.Name.UDT == keyType.getName()) {
        key = ((UserType)keyType).newValue();
        int index = 0;
        for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
          CDBJDBCColumnMetadata metadata =
              (CDBJDBCColumnMetadata)m_columnMetadata.get(pkIdx.intValue());
          key =
              bindColumnDataToCollectionUDT((UDTValue)key,
                primaryKeyValues[index], metadata);
          ++index;
        }
      } else if (null != primaryKeyValues[0]) {
        key =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
              primaryKeyValues[0], mapKeyType, keyType);
      }

      if (m_settings.m_flattenUDTColumn
          && DataType.Name.UDT == valueType.getName()) {
        value = ((UserType)valueType).newValue();
        int index = m_primaryKeyIndices.size() + m_virtualPrimaryKeyIndices.size();

        for (int i = 0; i < collectionValues.length; ++i, ++index) {
          value =
              bindColumnDataToCollectionUDT((UDTValue)value,
                collectionValues[i],
                (CDBJDBCColumnMetadata)m_columnMetadata.get(index));
        }
      } else if (null != collectionValues[0]) {
        value =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
              collectionValues[0], mapValueType, valueType);
      }

      // An entry is added only when both sides are known; an INSERT row without a value column
      // adds nothing.
      if (null != key && null != value) {
        collectionMap.put(key, value);
      }
    } else if (DataType.Name.LIST == m_collectionInfo.m_type) { // handling
                                                                 // list type.
      DataType type = m_collectionInfo.m_typeArgs.get(0);
      int sqlArrayType = CDBJDBCDataTypeUtilities.toSQLType(type.getName());

      int listIndex = 0;

      try {
        // The list index comes from the first virtual key value; getInteger returns a Long, which
        // is narrowed to int.
        listIndex = primaryKeyValues[0].getInteger().intValue();
      } catch (IncorrectTypeException ie) {
        throw generateErrorException("Incorrect type for list index", ie);
      }

      // Reads as (both caches empty and index neither -1 nor 0) or (both caches empty and UPDATE).
      // Positional inserts and updates need the existing list, while pure appends and prepends do
      // not, since they map to "col = col + ?" and "col = ? + col".
      if (((Vector)m_cachedCollectionData).isEmpty()
          && m_cachedListData.isEmpty()
          && (APPEND_TO_END != listIndex && PREPEND != listIndex)
          || ((Vector)m_cachedCollectionData).isEmpty()
          && m_cachedListData.isEmpty()
          && DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
        // Recovers the collection column in the DataSource before the update
        // statement overwrites the content.
        retrieveCollectionFromDataSource(m_upsertVirtualTableRowValues);
      }

      Vector list = (Vector)m_cachedCollectionData;

      // Overridden elements in a list. Values that were not provided are
      // read from the cached collection at the stored index.
      if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
        if (m_settings.m_flattenUDTColumn
            && DataType.Name.UDT == type.getName()) {
          Object udtValue = null;
          for (int i = 0, index = m_primaryKeyIndices.size() + m_virtualPrimaryKeyIndices.size(); i < collectionValues.length; ++i, ++index) {
            if (null == collectionValues[i]) {
              try {
                if (null == udtValue) {
                  udtValue =
                      (UDTValue)list.get(dataKeyValues[0].getInteger().intValue());
                }
                Object subValue =
                    ((GettableByIndexData)udtValue).getObject(i);

                short sqlType =
                    ((CDBJDBCColumnMetadata)m_columnMetadata.get(index)).getTypeMetadata().getType();
                DataType.Name cassType =
                    ((CDBJDBCColumnMetadata)m_columnMetadata.get(index)).getUDTFieldType().getName();

                collectionValues[i] = new DataWrapper();
                CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(
                  collectionValues[i], 0L, -1L, sqlType,
                  cassType, subValue);

              } catch (IncorrectTypeException ie) {
                throw generateErrorException("Incorrect type for list value", ie);
              }
            }
          }
        } else if (null == collectionValues[0]) { // overridden
                                                    // value
          try {
            Object value =
                list.get(dataKeyValues[0].getInteger().intValue());

            collectionValues[0] = new DataWrapper();
            CDBJDBCDataTypeUtilities.convertCassSubValueToSqlData(
              collectionValues[0], 0L, -1L, (short)sqlArrayType,
              type.getName(), value);
          } catch (IncorrectTypeException ie) {
            throw generateErrorException("Incorrect type for list value", ie);
          }
        }
      }

      Object value = null;
      if (m_settings.m_flattenUDTColumn
          && DataType.Name.UDT == type.getName()) {
        value = ((UserType)type).newValue();
        int index = m_primaryKeyIndices.size() + m_virtualPrimaryKeyIndices.size();
        for (int i = 0; i < collectionValues.length; ++i, ++index) {
          value =
              bindColumnDataToCollectionUDT((UDTValue)value,
                collectionValues[i],
                (CDBJDBCColumnMetadata)m_columnMetadata.get(index));
        }
      } else if (null != collectionValues[0]) {
        value =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
              collectionValues[0], sqlArrayType, type);
      }

      // An UPDATE replaces the element at the index after merging the prepend and append parts. An
      // INSERT places it by the CachedListData.add rules. A position beyond the list raises the
      // "Incorrect list index" error.
      if (null != value) {
        try {
          if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
            m_cachedListData.set(listIndex, value);
          } else {
            m_cachedListData.add(value, listIndex);
          }
        } catch (ArrayIndexOutOfBoundsException aiobe) {
          throw generateErrorException("Incorrect list index", aiobe);
        }
      }

    } else if (DataType.Name.SET == m_collectionInfo.m_type) {
      Set<Object> collectionSet = null;

      DataType type = m_collectionInfo.m_typeArgs.get(0);
      int sqlArrayType = CDBJDBCDataTypeUtilities.toSQLType(type.getName());
      collectionSet = (Set<Object>)m_cachedCollectionData;

      // A set element cannot be changed in place, so an UPDATE removes the stored element and adds
      // the new one. From {x, y}, updating x to z gives {y, z}.
      if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType) {
        Object value = null;
        if (((Set)m_cachedCollectionData).isEmpty()) {
          retrieveCollectionFromDataSource(m_upsertVirtualTableRowValues);
          collectionSet = (Set)m_cachedCollectionData;
        }

        if (m_settings.m_flattenUDTColumn
            && DataType.Name.UDT == type.getName()) {
          value = ((UserType)type).newValue();
          for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
            CDBJDBCColumnMetadata metadata =
                (CDBJDBCColumnMetadata)m_columnMetadata.get(pkIdx.intValue());

            value =
                bindColumnDataToCollectionUDT((UDTValue)value,
                  m_upsertVirtualTableRowValues[pkIdx.intValue()], metadata);
          }

        } else {
          // The stored element sits right after the real keys, at a position that was refreshed
          // from the current row above.
          int elementIndex = m_primaryKeyIndices.size();

          value =
              CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
                m_upsertVirtualTableRowValues[elementIndex], sqlArrayType,
                type);
        }

        if (null != value) {
          collectionSet.remove(value);
        }
      }

      Object value = null;
      // The element to add comes from the user's virtual key values, with any missing ones filled
      // from the stored row.
      if (m_settings.m_flattenUDTColumn
          && DataType.Name.UDT == type.getName()) {
        value = ((UserType)type).newValue();
        int index = 0;
        for (Integer pkIdx : m_virtualPrimaryKeyIndices) {
          CDBJDBCColumnMetadata metadata =
              (CDBJDBCColumnMetadata)m_columnMetadata.get(pkIdx.intValue());
          value =
              bindColumnDataToCollectionUDT((UDTValue)value,
                primaryKeyValues[index], metadata);
          ++index;
        }
      } else if (null != primaryKeyValues[0]) {
        value =
            CDBJDBCDataTypeUtilities.convertSqlDataToCassValue(
              primaryKeyValues[0], sqlArrayType, type);
      }

      if (null != value) {
        collectionSet.add(value);
      }
    }
  }

  /*
   * Retrieve the content of a collection column for the given primary key
   * values.
   */
  private void retrieveCollectionFromDataSource(DataWrapper[] data)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // The SELECT is bound from the real key values in m_primaryKeyIndices order, which matches its
    // marker order.
    BoundStatement statement = m_preparedSelectStatement.bind();
    Statement nonBoundStatement = null;

    // The keys being provided by the user need to be binded to the respective
    // parameters of select_statement.
    int bindIndex = 0;

    for (Integer keyIdx : m_primaryKeyIndices) {
      DataWrapper keyWrapper = data[keyIdx.intValue()];

      CDBJDBCColumnMetadata metadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(keyIdx.intValue());
      String columnName = metadata.unwrap().getName();
      // A flattened UDT key binds one shared UDTValue at the position its first field recorded.
      if (metadata.isUDT()) {
        bindColumnDataToUDTValue(keyWrapper, metadata);

        if (null == m_udtColumns.get(columnName).m_bindIndex) {
          m_udtColumns.get(columnName).m_bindIndex = bindIndex;
        } else {
          bindIndex = m_udtColumns.get(columnName).m_bindIndex;
        }

        statement.setUDTValue(bindIndex,
          m_udtColumns.get(columnName).m_udtValue);
      } else {
        if (null != keyWrapper) {
          DataType type =
              m_preparedSelectStatement.getVariables().getType(bindIndex);
          short sqlType = m_columnMetadata.get(keyIdx).getTypeMetadata().getType();

          // An empty inet key switches to the unprepared SELECT built by
          // buildNonBoundSelectStatement, and binding stops.
          if (DataType.Name.INET == type.getName()) {
            try {
              if (keyWrapper.getVarChar().isEmpty()) {
                nonBoundStatement = buildNonBoundSelectStatement(data);
                break;
              }
            } catch (IncorrectTypeException ie) {
              // The value is bound normally below.
            }
          }

          CDBJDBCDataTypeUtilities.bindSqlDataToCassValue(statement,
            bindIndex, keyWrapper, sqlType, type, m_logger);
        } else {
          statement.setToNull(bindIndex);
        }
      }
      bindIndex++;
    }

    // Retrieve collection content associated with the partition and
    // clustering key set.
    if (DSIExtJResultSet.DMLType.INSERT == m_DMLType) {
      if (null != nonBoundStatement) {
        retrieveExistingCollectionContent(nonBoundStatement);
      } else {
        retrieveExistingCollectionContent(statement);
      }

    }

    // Caches the collection of the current row.
    cacheCollectionData();
  }

  /*
   * Retrieve the collection content associated with the collection primary
   * keys. The collection is then cached using cacheCollectionData().
   */
  private void retrieveExistingCollectionContent(Statement statement) {
    LogUtilities.logFunctionEntrance(m_logger);
    // Runs synchronously and keeps only the first row, which is the one row matching the full key.
    ResultSet collectionResult = m_session.execute(statement);

    // m_currentRow is null when no row comes back, so no other key's collection is cached.
    if (!collectionResult.isExhausted()) {
      m_currentRow = collectionResult.one();
    } else {
      m_currentRow = null;
    }
  }

  /*
   * Index the position of the collection and non-collection columns.
   */
  /*
   * (non-Javadoc)
   * 
   * @see com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCWriteTable#
   * initializeKeyIndexes()
   */
  @Override
  protected void initializeKeyIndexes() {
    LogUtilities.logFunctionEntrance(m_logger);
    for (int i = 0; i < m_columnMetadata.size(); ++i) {
      CDBJDBCColumnMetadata columnMetadata =
          (CDBJDBCColumnMetadata)m_columnMetadata.get(i);

      // Real key columns go to m_primaryKeyIndices, virtual key columns to
      // m_virtualPrimaryKeyIndices, and every other column counts as a collection value column.
      if (columnMetadata.isClusteringKey() || columnMetadata.isPartitionKey()) {
        m_primaryKeyIndices.add(i);
      } else if (columnMetadata.isVirtualPrimaryKey()) {
        m_virtualPrimaryKeyIndices.add(i);
        // The INSERT's collection marker position is taken from the mapped position of the virtual
        // key column's name; when several virtual key columns exist, the last one processed sets
        // it.
        m_collectionBindIndex =
            m_columnNameIndexMapping.get(columnMetadata.unwrap().getName());
      } else {
        m_collectionValueIndices.add(i);
      }
    }
  }

  /*
   * Saves the object that was passed in for later use.
   */
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCWriteTable#manageCurrentData
   * (int, com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper, boolean)
   */
  @Override
  protected void manageCurrentData(int index, DataWrapper data, boolean isNull) {
    CDBJDBCColumnMetadata metadata =
        (CDBJDBCColumnMetadata)m_columnMetadata.get(index);
    // Stores the value by column position for the row handlers to read.
    m_upsertVirtualTableRowValues[index] = data;

    // Records which collection-backed positions were supplied, telling virtual key columns apart
    // from value columns for getUpdatedValues. Both sets exist only in non-DELETE batches.
    if (metadata.isCollection()) {
      if (metadata.isVirtualPrimaryKey()) {
        m_upsertVirtualPkColumnIndices.add(index);
      } else {
        m_upsertCollectionColIndices.add(index);
      }
    } else {
      // Any other column is treated as a real key column; m_primaryKeyIndices is a set, so a
      // repeated index is ignored.
      m_primaryKeyIndices.add(index);
    }
  }

  /*
   * Validates the data to be write/updated.
   */
  /*
   * (non-Javadoc)
   * 
   * @see com.brameto.cassandra.cassandra.dataengine.table.CDBJDBCWriteTable#
   * validateData(com.brameto.cassandra.cassandra
   * .dataengine.metadata.schemamap.CDBJDBCColumnMetadata,
   * com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper, boolean)
   */
  @Override
  protected String validateData(
      CDBJDBCColumnMetadata columnMetadata,
      DataWrapper data,
      boolean isNull) {
    // The base class check runs first and any error it returns is kept.
    String errorMessage = super.validateData(columnMetadata, data, isNull);
    if (null == errorMessage) {
      // Collection elements cannot be null, so a null value for a collection-backed column is
      // rejected before it reaches the cache.
      if ((isNull || data.isNull()) && columnMetadata.isCollection()) {
        errorMessage =
            "Cassandra cannot hold default or NULL values in collections";
      } else if (DSIExtJResultSet.DMLType.UPDATE == m_DMLType
          && columnMetadata.isVirtualPrimaryKey()
          && DataType.Name.LIST == columnMetadata.getCollectionType().getName()) {
        // An UPDATE may not change a list's index column; list positions change only through
        // INSERT and DELETE.
        errorMessage = "List indexes modification is not allowed";
      }
    }
    return errorMessage;
  }

  /*
   * Used for indicating the index used in a list.
   */
  public enum UpdateType {
    /**
     * APPEND binds the append part with "col = col + ?", PREPEND binds the prepend part with "col
     * = ? + col", and INSERT binds the middle part in a full INSERT with the keys first.
     */
    APPEND, PREPEND, INSERT;

    private UpdateType() {}
  }

  /**
   * Splits a list being built for one key into three parts. While the middle part is empty, index
   * 0 goes to the prepend part and index -1 to the append part. Once the middle part has elements,
   * every new element goes into it, so the whole list is then written by the INSERT.
   */
  private class CachedListData {
    public Vector m_appendData = new Vector();

    public Vector m_cachedData = new Vector();

    public Vector m_prependData = new Vector();

    public void add(Object data, int index) throws ErrorException {
      if (PREPEND == index) {
        if (m_cachedData.isEmpty()) {
          m_prependData.add(0, data);
        } else {
          m_cachedData.add(0, data);
        }
      } else if (APPEND_TO_END == index) {
        if (m_cachedData.isEmpty()) {
          m_appendData.add(data);
        } else {
          m_cachedData.add(data);
        }
      } else {// inserting a list to the middle

        // A positional insert folds the prepend and append parts into the middle part first. With
        // prepend [b] and append [a], adding c at index 2 gives [b, a, c].
        if (!m_prependData.isEmpty()) {
          m_cachedData.addAll(0, m_prependData);
          m_prependData.clear();
        }

        if (!m_appendData.isEmpty()) {
          m_cachedData.addAll(m_appendData);
          m_appendData.clear();
        }

        // Vector.add throws ArrayIndexOutOfBoundsException when the index is beyond the size;
        // insertIntoCollection turns that into the "Incorrect list index" error.
        m_cachedData.add(index, data);
      }
    }

    /**
     * APPEND and PREPEND return their own parts; INSERT, and any other value, returns the middle
     * part.
     */
    public Vector<?> getCachedData(CDBJDBCWriteVirtualTable.UpdateType updateType) {
      if (CDBJDBCWriteVirtualTable.UpdateType.APPEND == updateType) {
        return m_appendData;
      } else if (CDBJDBCWriteVirtualTable.UpdateType.PREPEND == updateType) {
        return m_prependData;
      } else {
        return m_cachedData;
      }
    }

    /**
     * True only when all three parts are empty.
     */
    public boolean isEmpty() {
      return m_appendData.isEmpty() && m_cachedData.isEmpty()
          && m_prependData.isEmpty();
    }

    /*
     * Set the value of the index.
     */
    public void set(int index, Object data) throws ErrorException {
      // The parts are merged first so that the index counts positions in the full list.
      if (!m_prependData.isEmpty()) {
        m_cachedData.addAll(0, m_prependData);
        m_prependData.clear();
      }

      if (!m_appendData.isEmpty()) {
        m_cachedData.addAll(m_appendData);
        m_appendData.clear();
      }

      m_cachedData.set(index, data);
    }

    /**
     * Replaces the middle part with a copy of the given list and keeps the prepend and append
     * parts; null is ignored.
     */
    public void addAll(Vector data) {
      if (null != data) {
        m_cachedData = new Vector();
        m_cachedData.addAll(data);
      }
    }
  }

  /*
   * Processes the type and contents of the collection column that it
   * represents based on the column name.
   */
  private class CollectionInfo {
    /**
     * Holds the pending statements of non-DELETE batches; flushStatment clears it after sending,
     * and onFinishRowUpdate replaces it after each key change.
     */
    public Set<Statement> m_boundStatements = new HashSet();

    public String m_cassColumnName;

    /**
     * Passed as the list index when buildQueryStatements prepares the map or set INSERT statement.
     */
    public Long m_listIndex = null;

    public DataType.Name m_type;

    public List<DataType> m_typeArgs;

    /**
     * Position of the collection column in m_currentRow, used by cacheCollectionData.
     */
    public int m_virtualColIndex;

    /*
     * Sets the fields that will be needed for reading or updating a collection
     * column.
     */
    public CollectionInfo(
        int virtualColIndex,
        DataType.Name collectionType,
        List<DataType> typeArgs,
        int columnSize,
        String cassCollectionColumnName) {

      m_virtualColIndex = virtualColIndex;
      m_type = collectionType;
      m_typeArgs = typeArgs;
      m_cassColumnName = cassCollectionColumnName;
    }
  }

  /*
   * This is for holding information about the rows that are being updated.
   */
  private class Row {
    /**
     * Cached collection of this key, set by its first deletion and changed by each later one.
     */
    public Object m_collection = null;

    /**
     * List positions to delete, in their original numbering, applied together by removeKeys.
     */
    public List<Long> m_deletionIndices = new ArrayList<Long>();

    /**
     * Copy of the key values of this key's first deleted row, bound into the final statement.
     */
    public DataWrapper[] m_primaryKeys = null;

    /**
     * Statement built for this key at the end of the batch.
     */
    public Statement m_statement = null;

    public Row() {}

    /*
     * Removes the deleted indices from a list collection, highest index first
     * so that earlier removals do not shift the later ones.
     */
    public void removeKeys() {
      // Only list collections are pruned here; maps and sets already had their elements removed in
      // deleteFromCollection.
      if (m_collection instanceof List) {
        Collections.sort(m_deletionIndices);
        Collections.reverse(m_deletionIndices);
        // Indices [3, 1], after the sort and reverse, applied to [a, b, c, d] remove d and then b,
        // leaving [a, c].
        for (Long index : m_deletionIndices) {
          ((Vector)m_collection).remove(index.intValue());
        }
      }
    }
  }
}
