package com.brameto.cassandra.cassandra.dataengine.jsql.passdown;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class which is used for pass down logic.
 * each visit* method in the visitor class the result will contain information
 * regarding the pass downable filters. Passdown unit is defined as, the sub tree of
 * the query that can be passed down to Cassandra by itself.
 */
public class CDBJDBCVisitResult
{

    /**
     * Filter texts for clustering columns, in the order added. The filter lists keep duplicates;
     * the node and name sets do not.
     */
    private List<String> m_clusteringKeysFilter;

    private Set<AEComparison> m_passedDownClusteringKeys;

    private Set<AEComparison> m_passedDownIndexes;

    /**
     * Comparison nodes behind the partition key filters. Unlike the filter lists, the node sets
     * are returned whatever m_isPassDownPossible holds.
     */
    private Set<AEComparison> m_passedDownPartionKeys;

    /**
     * A pass down unit is considered to be fully processed if all the children nodes of this
     * unit is either passed down to Cassandra or has been taken into account for pass. If the
     * subtree rooted by this pass down unit is passed down to Cassandra, it should be processed.
     * If it is not processable by Cassandra, it will be marked as fully processed since it is 
     * taken into account for pass down. If some of the children of this pass down unit is sacrificed
     * for pass down inside the subtree, then it will not be fully processed.
     */
    private boolean m_isFullyProcessed;

    /**
     * This property will be true if all of the filter parts were applicable for 
     * pass down.
     */
    private boolean m_areAllFilterPartsEligibleForPassdown;

    /**
     * This property will be set to false if there was at least one sub tree which
     * can not be passed down to Cassandra.
     */
    private boolean m_isPassDownPossible;

    /**
     * List of column names that are used in the filter.
     * It has to be a set since aliasing can cause having
     * different column objects for the same column.
     * Using a hash table is better  for checking existence of a 
     * column.
     */
    private Set<String> m_filteredPartitionKeys;

    private Set<String> m_filteredClusteringKeys;

    /**
     * List of text elements for the pass down predicate.
     */
    private List<String> m_partitionKeysFilter;

    private List<String> m_indexesFilter;
	
	/**
     * Default constructor.
     */
    public CDBJDBCVisitResult()
    {
        // A new result is possible, fully eligible and not fully processed, with every collection
        // empty. The visitor's catch path returns exactly this state.
        m_partitionKeysFilter = new ArrayList<String>();
        m_clusteringKeysFilter = new ArrayList<String>();
        m_indexesFilter = new ArrayList<String>();
        m_passedDownPartionKeys = new HashSet<AEComparison>();;
        m_passedDownClusteringKeys = new HashSet<AEComparison>();;
        m_passedDownIndexes = new HashSet<AEComparison>();;
        m_isFullyProcessed = false;
        // Initialize a true value since later AND of this boolean set this property to correct
        // value.
        m_areAllFilterPartsEligibleForPassdown = true;
        // Only setPassDownNotPossible changes this, and nothing sets it back to true.
        m_isPassDownPossible = true;
        m_filteredPartitionKeys = new HashSet<String>();
        m_filteredClusteringKeys = new HashSet<String>();
    }

    /**
     * Add filters in the passed result to current result.
     * @param passedResult the result whose filters are added
     */
    public void addFilters(CDBJDBCVisitResult passedResult)
    {
        // Filter strings come through the passed result's getters, so they arrive empty when that
        // result is not possible. Names and nodes are copied regardless. This result's own flags
        // are not changed.
        m_filteredPartitionKeys.addAll(passedResult.getFilteredPartitionKeys());
        m_filteredClusteringKeys.addAll(passedResult.getFilteredClusteringKeys());
        m_passedDownPartionKeys.addAll(passedResult.getPartitionKeysNode());
        m_passedDownClusteringKeys.addAll(passedResult.getClusteringKeysNode());
        m_passedDownIndexes.addAll(passedResult.getIndexesNode());
        m_partitionKeysFilter.addAll(passedResult.getPartitionKeysFilters());
        m_clusteringKeysFilter.addAll(passedResult.getClusteringKeysFilters());
        m_indexesFilter.addAll(passedResult.getIndexesFilters());
    }
    
    /**
     * Add a clustering key to the filtered columns. This might be called while the visit is
     * not finished.
     * @param filter the clustering column which is passed down to Cassandra
     */
    public void addFilterClusteringKey(String filter)
    {
        m_filteredClusteringKeys.add(filter);
    }

    /**
     * Adds a set of columnRefs which are used in the
     * predicate.
     * @param filterClusteringKeys the set of clustering keys which appear in the pass down
     * unit
     */
    public void addFilterClusteringKeys(Set<String> filterClusteringKeys)
    {
        m_filteredClusteringKeys.addAll(filterClusteringKeys);
    }

    /**
     * Adds a partition key to the filter and AST node while building the predicate.
     * @param filter the part of the filter which will be added to the 
     * pass down list.
     * @param columnFullName fully qualified name of the column
     * @param node the comparison node which is passed down to Cassandra
     */
    public void addPartitionKeysfilter(String filter, String columnFullName, AEComparison node)
    {
        m_partitionKeysFilter.add(filter);
        m_filteredPartitionKeys.add(columnFullName);
        m_passedDownPartionKeys.add(node);
    }

    /**
     * Adds a set of columnRefs which are used in the
     * predicate.
     * @param filterPartitionKeys the set of partition keys which appear in the 
     * pass down unit
     */
    public void addFilterPartitionKeys(Set<String> filterPartitionKeys)
    {
        m_filteredPartitionKeys.addAll( filterPartitionKeys);
    }

    /**
     * Adds a clustering key to the filter and AST node while building the predicate.
     * @param filter the part of the filter which will be added to the
     * pass down list.
     * @param columnFullName fully qualified name of the column
     * @param node the comparison node which is passed down to Cassandra
     */
    public void addClusteringKeysfilter(String filter, String columnFullName, AEComparison node) {
        m_clusteringKeysFilter.add(filter);
        m_filteredClusteringKeys.add(columnFullName);
        m_passedDownClusteringKeys.add(node);
    }

    /**
     * Add a list of cluster key nodes to the boolean node tree
     * that will be passed down
     * @param passedDownClusteringKeyNodes the clustering key nodes to add
     */
    public void addClusteringKeyNodesToPassDownList(Set<AEComparison> passedDownClusteringKeyNodes)
    {
        m_passedDownClusteringKeys.addAll(passedDownClusteringKeyNodes);
    }

    /**
     * Index filters record no column name, so getFilteredPartitionKeys and
     * getFilteredClusteringKeys never include index columns.
     */
    public void addIndexfilter(String filter, AEComparison node) {
        m_indexesFilter.add(filter);
        m_passedDownIndexes.add(node);
    }
    
    public void addIndexesNodesToPassDownList(Set<AEComparison> passedDownIndexesNodes)
    {
        m_passedDownIndexes.addAll(passedDownIndexesNodes);
    }

    /**
     * Adds a list of partition key nodes that will be passed down
     * in the boolean tree.
     * @param passedDownPartitionNodes the partition key nodes to add
     */
    public void addPartitionKeyNodesToPassDownList(Set<AEComparison> passedDownPartitionNodes)
    {
        m_passedDownPartionKeys.addAll(passedDownPartitionNodes);
    }

    /**
     * Returns true if all of the filter parts were applicable to pass down.
     * @return true if all the filter parts were applicable for pass down
     */
    public boolean areAllFilterPartsEligibleForPassdown()
    {
        return m_areAllFilterPartsEligibleForPassdown;
    }

    /**
     * Returns the list of filters that can be passed down to Cassandra
     * for the clustering columns.
     * @return list of text elements for the where clause
     */
    public List<String> getClusteringKeysFilters()
    {
        // The stored list itself is returned, so additions through it change this result. The
        // empty list returned otherwise is new on each call and detached.
        if (m_isPassDownPossible)
        {
            return m_clusteringKeysFilter;
        }
        else
        {
            // Return an empty list, which will not break the call made by operation handler.
            return new ArrayList<String>();
        }
    }

    /**
     * Returns the list of AEComparison nodes that are passed down for clustering column.
     * @return comparison nodes that are passed down
     */
    public Set<AEComparison>  getClusteringKeysNode()
    {
        // Ignores m_isPassDownPossible, unlike the filter getters.
        return m_passedDownClusteringKeys;
    }

    /**
     * Returns the list of clustering key names used in the predicate.
     * @return List of column names that are used in the pass down predicate
     */
    public Set<String> getFilteredClusteringKeys()
    {
        return m_filteredClusteringKeys;
    }

    /**
     * Returns the list of filters that can be passed down to Cassandra
     * for the index columns.
     * @return list of text elements for the where clause
     */
    public List<String> getIndexesFilters()
    {
        if (m_isPassDownPossible)
        {
            return m_indexesFilter;
        }
        else
        {
            // Return an empty list, which will not break the call made by operation handler.
            return new ArrayList<String>();
        }
    }

    /**
     * Returns the list of AEComparison nodes that are passed down for index column.
     * @return comparison nodes that are passed down
     */
    public Set<AEComparison>  getIndexesNode()
    {
        return m_passedDownIndexes;
    }

    /**
     * Returns the list of partition key names used in the predicate.
     * @return List of column names that are used in the pass down predicate
     */
    public Set<String> getFilteredPartitionKeys()
    {
        return m_filteredPartitionKeys;
    }

    /**
     * Returns the list of AEComparison nodes that are passed down.
     * @return comparison nodes that are passed down
     */
    public Set<AEComparison>  getPartitionKeysNode()
    {
        return m_passedDownPartionKeys;
    }

    /**
     * Returns the list of filters that can be passed down to Cassandra.
     * @return list of text elements for the where clause. If pass down is not
     * possible an empty list will be returned.
     */
    public List<String> getPartitionKeysFilters()
    {
        if (m_isPassDownPossible)
        {
            return m_partitionKeysFilter;
        }
        else
        {
            // Return an empty list, which will not break the call made by operation handler.
            return new ArrayList<String>();
        }
    }

    /**
     * If all the children nodes of this
     * unit is either passed down to Cassandra or has been taken into account for pass. If the
     * subtree rooted by this pass down unit is passed down to Cassandra, it should be processed.
     * If it is not processable by Cassandra, it will be marked as fully processed since it is 
     * taken into account for pass down. If some of the children of this pass down unit is sacrificed
     * for pass down inside the subtree, then it will not be fully processed.
     * @return true if the node is fully processed result is returned.
     */
    public boolean isFullyProcessed()
    {
        return m_isFullyProcessed;
    }

    /**
     * This property will be set to false if there was at least one sub tree which
     * can not be passed down to Cassandra.
     * @return true if the pass down is possible
     */
    public boolean isPassDownPossible()
    {
        return m_isPassDownPossible;
    }

    /**
     * Sets if the node is fully processed.
     * @param fullyProcessed true if the node is fully processed
     */
    public void setFullyProcessed(boolean fullyProcessed)
    {
        // Overwrites rather than combines; the visitor ANDs the children's flags before calling
        // this.
        m_isFullyProcessed = fullyProcessed;
    }

    /**
     * Marks that at least one filter part is not eligible for pass down.
     */
	public void setPartPassDownNotPossible()
    {
        // One-way: nothing sets the flag back to true.
        m_areAllFilterPartsEligibleForPassdown = false;
    }

    /**
     * Marks that this sub tree can not be passed down to Cassandra.
     */
	public void setPassDownNotPossible()
    {
        m_isPassDownPossible = false;
    }
}
