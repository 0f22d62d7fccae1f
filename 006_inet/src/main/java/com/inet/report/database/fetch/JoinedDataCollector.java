/*
 * Gathers table data delivered by data factories and merges it along the join tree until one row
 * source remains at the root. Each delivery attaches a TempTable to the node of its first table
 * source and folds the other delivered nodes into that node. It then repeatedly joins any parent
 * and child that both hold data; the child is removed and its children are adopted. The result is
 * complete only once the root has no children left.
 */
package com.inet.report.database.fetch;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.DataResult;
import com.inet.report.BufferRowSourceHelper;
import com.inet.report.database.TableData;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.rowsource.RowSource;
import com.inet.report.list.FieldList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinedDataCollector implements DataCollector {

    private DataResult reportContext;

    private JoinRootTree rootTree;

    /**
     * Nodes still awaiting data, keyed by table source; an entry is removed once its data was
     * added, so a second delivery for the same source is rejected.
     */
    private Map<TableSource, JoinTree> treesBySource;

    /**
     * When set, forces every delivery's filter request to false.
     */
    private boolean filterDisabled;

    JoinedDataCollector( DataResult reportContext, JoinRootTree rootTree ) {
        this.rootTree = rootTree;
        this.reportContext = reportContext;
        this.treesBySource = new HashMap<TableSource, JoinTree>();
        // Registers every node of the tree, the root included, before any data arrives.
        rootTree.visit( new JoinTree.JoinNodeVisitor() {

            @Override
            public void onNode( JoinTree node ) {
                treesBySource.put( node.getTableSource(), node );
            }
        } );
    }

    @Override
    public void addUnjoinedData( TableSource tableSource, TableData tableData ) throws ReportException {
        try {
            List<Field> selectedColumns = SummaryFieldUtils.getColumns( tableSource, tableData.getData() );
            // A single table is stored like a joined delivery with itself as parent, asking for
            // filtering, sorting and duplicate removal, and with no required fields.
            addJoinedData( Collections.singletonList( tableSource ), tableData, selectedColumns, true, true, true, null );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.SqlError );
        }
    }

    @Override
    public void addJoinedData( List<TableSource> tableSources, TableData data, List<Field> selectedColumns, boolean filterRequired,
            boolean sortRequired, boolean distinctRequired, FieldList requiredFields ) throws ReportException {
        List<JoinTree> sourceTrees = new ArrayList<JoinTree>( tableSources.size() );
        // Children of all delivered nodes; each further delivered node must be among them, that
        // is, a direct child of another delivered node.
        Set<JoinTree> sonTrees = new HashSet<JoinTree>();
        for( TableSource tableSource : tableSources ) {
            JoinTree tree = treesBySource.get( tableSource );
            if( tree == null ) {
                throw new IllegalArgumentException( "Table source unknown or already supplied: " + tableSource );
            }
            sourceTrees.add( tree );
            sonTrees.addAll( tree.getChildren() );
        }
        // The first table source receives the temp table, so it must be the topmost one; a list
        // starting below another delivered node fails the check below.
        JoinTree parent = sourceTrees.get( 0 );
        for( int i = 1; i < sourceTrees.size(); i++ ) {
            JoinTree tree = sourceTrees.get( i );
            if( !sonTrees.contains( tree ) ) {
                throw new IllegalArgumentException( "Table source not connected in tree: " + tree.getTableSource() );
            }
        }

        if( filterDisabled ) {
            filterRequired = false;
        }
        // A buffered row source is requested only when the whole tree is one table without joins
        // and the engine enables buffering.
        boolean buildBufferedRowSource = !rootTree.hasChildren() && BufferRowSourceHelper.isBufferRowSourceEnabled( reportContext.getEngine() );
        parent.tempTable = TempTable.create( reportContext, selectedColumns, filterRequired, sortRequired, distinctRequired, requiredFields, data,
            buildBufferedRowSource );

        // join own children
        List<JoinTree> sonsOfParent = parent.getChildren();
        // Folds the other delivered nodes into the parent. Example: A has children B and C, and B
        // has child D. Delivering A and B removes B, and D, which was not delivered, moves up, so
        // A ends with children C and D.
        for( JoinTree node : sourceTrees ) {
            if( node == parent ) {
                continue;
            }
            sonsOfParent.remove( node );
            for( JoinTree son : node.getChildren() ) {
                if( !sourceTrees.contains( son ) ) {
                    sonsOfParent.add( son );
                }
            }
        }

        // Newly attached data may make parent-child pairs joinable with nodes that already hold
        // data.
        joinFeasibleTrees();

        // remove the supplied table sources
        for( TableSource tableSource : tableSources ) {
            // Done only after joining succeeded; an exception above leaves these sources
            // registered.
            treesBySource.remove( tableSource );
        }
    }

    /**
     * Visit all possible table joins and try to join table pairs. 
     */
    void joinFeasibleTrees() throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Check for feasible joins\n" + rootTree.describe() );
        }
        try {
            // True when exactly two tables remain, the root and one childless child; the same
            // value is passed to every join in this pass.
            final boolean singleRoot = rootTree.getChildren().size() == 1 && !rootTree.getChildren().get( 0 ).hasChildren();
            rootTree.visit( new JoinTree.JoinNodeVisitor() {

                @Override
                public void onNode( JoinTree node ) {
                    // A node without data cannot join yet, but its subtree is still visited.
                    if( node.tempTable == null ) {
                        return;
                    }
                    for( JoinTree join : node.getChildren() ) {
                        if( join.tempTable == null ) {
                            continue;
                        }
                        try {
                            joinNodes( node, join, singleRoot );
                            // The node's children list has just changed, so it is checked again
                            // for further joins, and the visit then descends into the updated
                            // list.
                            joinFeasibleTrees();
                            return;
                        } catch( ReportException e ) {
                            // The visitor cannot throw the checked exception, so it is wrapped
                            // here and unwrapped below.
                            WrappedReportException.rethrow( e );
                        }
                    }
                }
            } );
        } catch( WrappedReportException e ) {
            throw e.getReportException();
        }

    }

    private void joinNodes( JoinTree parent, JoinTree child, boolean singleRoot ) throws ReportException {
        // The child's rows merge into the parent's temp table using the child's join; its children
        // then hang under the parent, so joins further down continue against the merged table.
        parent.tempTable.join( child.tempTable, child.getJoin(), reportContext, singleRoot );
        parent.getChildren().remove( child );
        parent.getChildren().addAll( child.getChildren() );
    }

    /**
     * Returns the root row source.
     * 
     * @return the root row source
     * @throws ReportException if the table joining is incomplete
     */
    RowSource getRowSource() throws ReportException {
        // Children left at the root mean some table sources were never delivered or could not be
        // joined.
        if( rootTree.hasChildren() ) {
            BaseUtils.error( "Joining incomplete\n" + rootTree );
            throw ReportExceptionFactory.createReportException( ReportErrorCode.dataFetching );
        }
        return rootTree.tempTable.getRowSource();
    }

    List<Field> getSelectedColumns() throws ReportException {
        if( rootTree.hasChildren() ) {
            BaseUtils.error( "Joining incomplete\n" + rootTree );
            throw ReportExceptionFactory.createReportException( ReportErrorCode.dataFetching );
        }
        return rootTree.tempTable.getSelectedColumns();
    }

    @SuppressWarnings("javadoc")
    void setFilterDisabled( boolean filterDisabled ) {
        this.filterDisabled = filterDisabled;
    }
}
