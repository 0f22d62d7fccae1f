package com.inet.report.database.fetch;

import com.inet.report.BaseUtils;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.TableSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A root node in a join tree. The root node is also a JoinTreeNode that does not have a join/parent.
 */
public class JoinTreeRoot extends JoinTreeNode
{
    /**
     * Holds the joins that close a cycle; they stay out of the tree structure. A root made by
     * buildDatasourceTree shares this set by reference with the root it was derived from.
     */
    private Set<Join> cycleJoins = new HashSet<>();

    JoinTreeRoot( TableSource tablesource )
    {
        super( tablesource, null );
    }

    /**
     * Build a join tree. The assumption is:
     * - A Join connects always two tables. <br>
     * If the join graph contains cycles, the joins that close a cycle are not unpacked into the join tree. They are
     * added as cycle-joins into the JoinTreeRoot.
     * 
     * @param tables database table
     * @param evaluate if true, tables without joins are always added to the tree
     * @return the root of the join tree or null if there are no tables
     * @throws ReportException if tables can't build
     */
    @Nullable
    static JoinTreeRoot buildRoots( DatabaseTables tables, boolean evaluate ) throws ReportException
    {
        List<Join> joins = ColumnQueryFactory.collectTableSources( tables );
        // collect all joins
        Set<TableSource> visitedTableSources = new HashSet<>();
        LinkedList<Join> queuedJoins = new LinkedList<>();
        for( int i = 0; i < joins.size(); i++ )
        {
            queuedJoins.add( joins.get( i ) );
        }

        List<JoinTreeRoot> treeRoots = new ArrayList<>();
        while( !queuedJoins.isEmpty() )
        {
            // Each pass starts a new tree from the next queued join, so one tree is built per
            // connected group of joined tables.
            TableSource firstTable = LayoutRunner.pollNext( queuedJoins );
            JoinTreeRoot treeRoot = new JoinTreeRoot( firstTable );
            visitedTableSources.add( firstTable );
            Set<Join> cycleJoins = treeRoot.getCycleJoins();
            // attachJoins removes every join it reaches from the queue, so the loop ends once all
            // joins are part of some tree or recorded as cycle joins.
            attachJoins( treeRoot, queuedJoins, visitedTableSources, cycleJoins );
            treeRoots.add( treeRoot );
            if( !cycleJoins.isEmpty() && BaseUtils.isWarning() )
            {
                for( Join c : cycleJoins )
                {
                    BaseUtils.warning( "A cycle in join definition was detected. The join between " + c.getSourceAlias() + " and "
                                       + c.getTargetAlias() + " will appended to the first possible join condition." );
                }
            }
        }

        for( int i = 0; i < tables.getDatasourceCount(); i++ )
        {
            Datasource datasource = tables.getDatasource( i );
            for( int j = 0; j < datasource.getTableSourceCount(); j++ )
            {
                TableSource tableSource = datasource.getTableSource( j );
                // Aliases starting with % or # never become roots of their own, even when evaluate
                // is true.
                if( tableSource.getAlias().startsWith( "%" ) || tableSource.getAlias().startsWith( "#" ) )
                {
                    // aliases starting with % or # are skipped
                }
                else if( !visitedTableSources.contains( tableSource ) )
                {
                    // A table that no join reaches gets its own single-node root only when
                    // evaluate is set or the table is always included.
                    if( evaluate || ColumnQueryFactory.isAlwaysIncluded( tableSource ) )
                    {
                        treeRoots.add( new JoinTreeRoot( tableSource ) );
                    }
                }
            }
        }

        if( treeRoots.isEmpty() )
        {
            return null;
        }

        // All separate trees are hung below the first root so that callers get a single root;
        // their cycle joins are merged into that root's set.
        JoinTreeRoot rootNode = treeRoots.get( 0 );
        for( int i = 1; i < treeRoots.size(); i++ )
        {
            JoinTreeRoot joinRoot = treeRoots.get( i );
            rootNode.addChild( joinRoot );
            rootNode.getCycleJoins().addAll( joinRoot.getCycleJoins() );
        }
        treeRoots.clear();
        treeRoots.add( rootNode );
        return rootNode;
    }

    private static void attachJoins( JoinTreeNode parent, List<Join> unassignedJoins, Set<TableSource> visitedTableSources,
            Set<Join> cycleJoins )
    {
        TableSource parentTableSource = parent.getTableSource();
        Iterator<Join> iterator = unassignedJoins.iterator();
        while( iterator.hasNext() )
        {
            Join join = iterator.next();
            // Joins are stored as source and target, so a join touching the parent from either
            // side belongs to it.
            if( join.getTargetTableSource() == parentTableSource || join.getSourceTableSource() == parentTableSource )
            {
                iterator.remove();
                TableSource childSource = join.getSourceTableSource() == parentTableSource ? join.getTargetTableSource() : join
                        .getSourceTableSource();
                // Reaching a table that is already visited means this join closes a cycle. It is
                // recorded and left out so that each table appears only once in the tree.
                if( visitedTableSources.contains( childSource ) )
                {
                    cycleJoins.add( join );
                    continue; // we have a cycle, that join must be ignored in the join tree
                }
                visitedTableSources.add( childSource );

                // The join is turned around so that its target is always the child node. This
                // changes the Join object itself.
                if( join.getSourceTableSource() == childSource )
                {
                    join.swapJoin();
                }
                JoinTreeNode child = new JoinTreeNode( join.getTargetTableSource(), join );
                parent.addChild( child );
            }
        }

        // now the join are assigned to this node. Now go into all children
        for( JoinTreeNode child : parent.getChildren() )
        {
            attachJoins( child, unassignedJoins, visitedTableSources, cycleJoins );
        }
    }

    /**
     * Returns the datasources of the TableSources in the tree that starts at this node.
     * 
     * @param tables the database tables that define the order of the datasources
     * @return the datasources in the order of the database tables
     */
    List<Datasource> getDatasources( DatabaseTables tables )
    {
        // A set removes duplicates when several tables share a datasource, but it does not keep
        // order. The order is restored from tables below.
        final Set<Datasource> list = new HashSet<>();
        accept( new Visitor()
        {
            @Override
            public void visit( JoinTreeNode treeNode )
            {
                list.add( treeNode.getTableSource().getDatasource() );
            }
        } );

        // order them as they are in the database tables
        List<Datasource> result = new ArrayList<>( list.size() );
        for( int i = 0; i < tables.getDatasourceCount(); i++ )
        {
            Datasource ds = tables.getDatasource( i );
            if( list.contains( ds ) )
            {
                result.add( ds );
            }
        }

        // When the first datasource is Core, the other datasources are dropped. This matches
        // createTree, which hands the whole tree to Core as a single root.
        if( result.size() >= 2 && isCoreDatasource( result.get( 0 ) ) )
        {
            // keep only the Core datasource
            for( int i = result.size() - 1; i > 0; i-- )
            {
                result.remove( i );
            }
        }
        return result;
    }

    private boolean isCoreDatasource( Datasource ds )
    {
        return "Core".equals( ds.getDataSourceConfigurationName() );
    }

    /**
     * Creates the tree for the given datasource with the given LayoutBuilder
     * 
     * @param dataSource the datasource
     * @param layoutBuilder the layout builder for the new layout runner
     * @return the layout runner with this tree
     */
    public LayoutRunner createTree( Datasource dataSource, LayoutBuilder layoutBuilder )
    {
        LayoutRunner layoutRunner = new LayoutRunner( layoutBuilder );
        if( isCoreDatasource( dataSource ) )
        {
            layoutRunner.addRoot( this );
            return layoutRunner;
        }

        // For another datasource, each maximal connected part of its tables becomes a separate
        // root, because a null parentNode starts a new root.
        buildDatasourceTree( this, dataSource, null, layoutRunner );
        return layoutRunner;
    }

    private void buildDatasourceTree( JoinTreeNode node, Datasource datasource, JoinTreeNode parentNode, LayoutRunner layoutRunner )
    {
        JoinTreeNode child = null;
        // A node from another datasource adds no child, so its descendants from this datasource
        // receive a null parent and start new roots.
        if( node.getTableSource().getDatasource() == datasource )
        {
            if( parentNode == null )
            {
                JoinTreeRoot newRoot = new JoinTreeRoot( node.getTableSource() );
                // the new root shares the cycle joins of this tree
                newRoot.setCycleJoins( getCycleJoins() );
                layoutRunner.addRoot( newRoot );
                child = newRoot;
            }
            else
            {
                child = new JoinTreeNode( node.getTableSource(), node.getJoin() );
                parentNode.addChild( child );
            }
        }
        else
        {
            // the tree contains tables of other datasources
            layoutRunner.setIncomplete( true );
        }
        for( JoinTreeNode joinTreeNode : node.getChildren() )
        {
            buildDatasourceTree( joinTreeNode, datasource, child, layoutRunner );
        }

    }

    /**
     * Collect a list of all tables on the tree.
     * 
     * @return list of TableSource-Object of this tree.
     */
    public List<TableSource> getTableSources()
    {
        final List<TableSource> list = new ArrayList<>();
        accept( new Visitor()
        {
            @Override
            public void visit( JoinTreeNode treeNode )
            {
                list.add( treeNode.getTableSource() );
            }
        } );
        return list;
    }

    /**
     * Get the joins that close a cycle in the join graph and are not part of the tree.
     * 
     * @return never null
     */
    public Set<Join> getCycleJoins()
    {
        return cycleJoins;
    }

    void setCycleJoins( Set<Join> cycleJoins )
    {
        this.cycleJoins = cycleJoins;
    }

    @Override
    public String toString()
    {
        return super.toString() + " [Root] CycleJoins:" + cycleJoins;
    }

    /**
     * The tree presentation as String for debugging.
     * 
     * @return the tree as text
     */
    String dumpTree()
    {
        StringBuilder s = new StringBuilder( "Tree: " + toString() + "\n" );
        appendTree( s, "", true, false );
        return s.toString();
    }

}
