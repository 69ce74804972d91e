/*
 * Common view of a real table or a collection's virtual table for metadata lookups: columns,
 * comment, key lists, and the imported and exported keys linking a virtual table to its parent;
 * isVirtualTable tells which kind is held.
 */
package com.brameto.cassandra.cassandra.dataengine.metadata.schemamap;

import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.support.Pair;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

public interface ICDBJDBCTableMetadata {
  List<IColumn> getColumns(String columnNamePattern) throws ErrorException;

  String getComment();

  List<IColumn> getClusteringKeys() throws ErrorException;

  List<Pair<String, IColumn>> getImportedKeys() throws ErrorException;

  String getName();

  List<IColumn> getPartitionKeys() throws ErrorException;

  List<IColumn> getPrimaryKeys() throws ErrorException;

  Map<String, List<IColumn>> getExportedKeys() throws ErrorException;

  boolean isVirtualTable();
}
