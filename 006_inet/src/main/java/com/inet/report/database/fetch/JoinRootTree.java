package com.inet.report.database.fetch;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.SummaryFieldUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This is the master tree root for a joined report with all joins from the report configuration. All
 * {@link DatabaseTables tables} from the report are reachable. Using this tree, it is possible to create a
 * {@link FetchForest partial} or a complete tree for a single datasource.
 * 
 * A tree without a join describes an unjoined table source.
 */
public class JoinRootTree extends JoinTree {

    /**
     * Joins not used as tree edges because both of their tables were already in the tree.
     */
    private Set<Join> cycleJoins = new HashSet<Join>();

    JoinRootTree( TableSource tableSource ) {
        super( tableSource, (Join)null );
    }

    /**
     * Create a tree from the joins.
     * 
     * @param tables the tables of the report
     * @param includeAllTables true, includes all tables, otherwise only used tables.
     * @return the forest with all connected trees with a root from one {@link DatabaseTables#getDatasource(int) data
     *         source} table; this is {@code null} when no table is used in the report
     * @throws ReportException if an error occurs
     */
    @Nullable
    static public JoinRootTree buildForest( final DatabaseTables tables, boolean includeAllTables ) throws ReportException {
        final List<Join> joinList = SummaryFieldUtils.getJoins( tables );
        Set<TableSource> joinedTables = new HashSet<TableSource>();

        // A mutable copy, so that collectJoins can remove consumed joins without touching the
        // original list.
        List<Join> available = new LinkedList<Join>();
        for( int i = 0; i < joinList.size(); i++ ) {
            available.add( joinList.get( i ) );
        }

        List<JoinRootTree> partialTrees = new ArrayList<JoinRootTree>();
        // Each pass removes at least the joins of the chosen root, so the loop ends.
        while( !available.isEmpty() ) {
            TableSource root = FetchForest.findRootSource( available );
            JoinRootTree tree = new JoinRootTree( root );
            joinedTables.add( root );
            Set<Join> cycleJoins = tree.getCycleJoins();
            collectJoins( tree, available, joinedTables, cycleJoins );
            partialTrees.add( tree );
            if( !cycleJoins.isEmpty() && BaseUtils.isWarning() ) {
                for( Join join : cycleJoins ) {
                    BaseUtils.warning( "A cycle in join definition was detected. The join between " + join.getSourceAlias()
                        + " and " + join.getTargetAlias() + " will appended to the first possible join condition." );
                }
            }
        }

        for( int d = 0; d < tables.getDatasourceCount(); d++ ) {
            Datasource ds = tables.getDatasource( d );
            for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
                TableSource ts = ds.getTableSource( i );
                // Aliases starting with "%" or "#" never get a tree of their own.
                if( ts.getAlias().startsWith( "%" ) || ts.getAlias().startsWith( "#" ) ) {
                    continue;
                }

                // Tables without any join become one-node trees. Unless includeAllTables is set,
                // only used tables are included.
                if( !joinedTables.contains( ts ) && ( includeAllTables || SummaryFieldUtils.isUsed( ts ) ) ) {
                    JoinRootTree tree = new JoinRootTree( ts );
                    partialTrees.add( tree );
                }
            }
        }

        // Null when there are no joins and no qualifying tables.
        if( partialTrees.isEmpty() ) {
            return null;
        }
        // The first tree becomes the master root. The others hang below it without a join, and
        // their cycle joins are merged into the root.
        JoinRootTree root = partialTrees.get( 0 );
        for( int i = 1; i < partialTrees.size(); i++ ) {
            JoinRootTree subTree = partialTrees.get( i );
            root.addChild( subTree );
            root.getCycleJoins().addAll( subTree.getCycleJoins() );
        }
        partialTrees.clear();
        partialTrees.add( root );

        return root;
    }

    /**
     * Consumes every remaining join that touches this node and then recurses into the children. A
     * child therefore only sees joins not taken by nodes above it.
     */
    private static void collectJoins( JoinTree tree, List<Join> available, Set<TableSource> joinedTables,
            Set<Join> cycleJoins ) {
        TableSource tableSource = tree.getTableSource();

        Iterator<Join> it = available.iterator();
        while( it.hasNext() ) {
            Join join = it.next();
            if( join.getTargetTableSource() == tableSource || join.getSourceTableSource() == tableSource ) {
                it.remove();
                // add join to a possible cycle
                TableSource other = ( join.getSourceTableSource() == tableSource ) ? join.getTargetTableSource() : join.getSourceTableSource();
                // Both ends are already in the tree, so the join closes a cycle and is recorded
                // instead of becoming an edge.
                if( joinedTables.contains( other ) ) {
                    cycleJoins.add( join );
                    continue;
                }
                joinedTables.add( other );
                // swap is necessary when source is not start a joint
                if( join.getSourceTableSource() == other ) {
                    join.swapJoin();
                }
                tree.addChild( new JoinTree( join.getTargetTableSource(), join ) );
            }
        }

        for( JoinTree child : tree.getChildren() ) {
            collectJoins( child, available, joinedTables, cycleJoins );
        }
    }

    /**
     * Get the list of datasource
     * 
     * @param tables the report tables (order source)
     * @return list of all datasources, which tables are {@link #visit(com.inet.report.database.fetch.JoinTree.JoinNodeVisitor) reachable}.
     */
    List<Datasource> getDatasources( final DatabaseTables tables ) {
        // The result follows the datasource order of the report tables, not the tree order.
        final Set<Datasource> datasources = new HashSet<Datasource>();
        visit( new JoinNodeVisitor() {
            @Override
            public void onNode( JoinTree node ) {
                datasources.add( node.getTableSource().getDatasource() );
            }
        } );

        List<Datasource> list = new ArrayList<Datasource>( datasources.size() );
        for( int d = 0; d < tables.getDatasourceCount(); d++ ) {
            Datasource ds = tables.getDatasource( d );
            if( datasources.contains( ds ) ) {
                list.add( ds );
            }
        }

        // when the core datasource comes first, only this datasource is kept
        if( list.size() >= 2 && isCoreDatasource( list.get( 0 ) ) ) {
            for( int i = list.size() - 1; i > 0; i-- ) {
                list.remove( i );
            }
        }
        return list;
    }

    private boolean isCoreDatasource( Datasource ds ) {
        return "Core".equals( ds.getDataSourceConfigurationName() );
    }

    /**
     * To fetch data for a datasource its necessary to exclude tables for other datasources. The result is called a
     * partial forest.
     * 
     * @param datasource datasource
     * @param formulaCache the cache for field replacement
     * @return the forest with the nodes which belong to the datasource; for the core datasource it contains this tree.
     */
    public FetchForest buildPartialForest( Datasource datasource, FormulaCache formulaCache ) {
        FetchForest forest = new FetchForest( formulaCache );
        // Core receives the whole master tree, so its forest is never marked partial.
        if( isCoreDatasource( datasource ) ) {
            forest.addTree( this );
        } else {
            buildPartialTree( this, datasource, null, forest );
        }
        return forest;
    }

    /**
     * Nodes of other datasources are skipped, and their matching descendants start new trees.
     * A(ds1)->B(ds2)->C(ds1) gives the forest for ds1 two trees, A and C, and marks it partial.
     */
    private void buildPartialTree( JoinTree tree, Datasource datasource, JoinTree startNode, FetchForest forest ) {
        JoinTree newNode = null;
        if( tree.getTableSource().getDatasource() == datasource ) {
            if( startNode == null ) {
                JoinRootTree forTree = new JoinRootTree( tree.getTableSource() );
                // The master's set is assigned rather than copied, so all partial roots share it.
                forTree.setCycleJoins( this.getCycleJoins() );
                forest.addTree( forTree );
                newNode = forTree;
            } else {
                newNode = new JoinTree( tree.getTableSource(), tree.getJoin() );
                startNode.addChild( newNode );
            }
        } else {
            forest.setPartial( true );
        }
        for( JoinTree node : tree.getChildren() ) {
            buildPartialTree( node, datasource, newNode, forest );
        }
    }

    /**
     * Collect all real tables from this master tree.
     * 
     * @return list of all tables
     */
    public List<TableSource> getTables() {
        // Includes every node, including single-table trees attached below the root.
        final ArrayList<TableSource> list = new ArrayList<TableSource>();
        visit( new JoinNodeVisitor() {

            @Override
            public void onNode( JoinTree node ) {
                list.add( node.getTableSource() );
            }

        } );
        return list;
    }

    /**
     * @return the cycleJoins, never null
     */
    public Set<Join> getCycleJoins() {
        return cycleJoins;
    }

    /**
     * @param cycleJoins the cycleJoins to set
     */
    void setCycleJoins( Set<Join> cycleJoins ) {
        this.cycleJoins = cycleJoins;
    }

    @Override
    public String toString() {
        return super.toString() + " [Root] CycleJoins:" + cycleJoins;
    }

    @SuppressWarnings("javadoc")
    String describe() {
        StringBuilder sb = new StringBuilder( "Tree: " + toString() + "\n" );
        appendTree( sb, "", true, false );
        return sb.toString();
    }

}
