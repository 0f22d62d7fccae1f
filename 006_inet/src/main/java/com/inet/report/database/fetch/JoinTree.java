package com.inet.report.database.fetch;

import com.inet.report.Join;
import com.inet.report.TableSource;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Internal join tree for internal join tree creation.
 */
public class JoinTree {

    private TableSource tableSource;

    /**
     * Null for a root node, whose table is not joined from a parent.
     */
    private Join join;

    private List<JoinTree> children;

    /**
     * Null until data for this table has been delivered or joined in. The collector replaces it
     * when joining.
     */
    protected TempTable tempTable;

    /**
     * @param tableSource the table source for the tree
     * @param join join
     */
    public JoinTree( TableSource tableSource, Join join ) {
        children = new ArrayList<JoinTree>();
        this.tableSource = tableSource;
        this.join = join;
    }

    /**
     * Return the join from the parent node to {@link #getTableSource()}.
     * 
     * @return the join from the parent table to this table source
     */
    @Nullable
    public Join getJoin() {
        return join;
    }

    /**
     * @return the tableSource
     */
    public TableSource getTableSource() {
        return tableSource;
    }

    /**
     * @return true means has own children
     */
    public boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * @return the children
     */
    public List<JoinTree> getChildren() {
        // Returns the live list. The collector rewires it while joining.
        return children;
    }

    void addChild( JoinTree child ) {
        children.add( child );
    }

    /**
     * Depth-first, with each node visited before its children.
     */
    void visit( JoinNodeVisitor visitor ) {
        visitor.onNode( this );
        for( JoinTree child : children ) {
            child.visit( visitor );
        }
    }

    @SuppressWarnings("javadoc")
    public interface JoinNodeVisitor {

        void onNode( JoinTree node );

    }

    @SuppressWarnings("javadoc")
    public interface JoinResultVisitor<R> extends JoinNodeVisitor {

        R getResult();

    }

    /**
     * Visitor pattern with result object.
     * 
     * @param <T> result type
     * @param visitor the visitor
     * @return a result object for this visiting process
     */
    public <T> T visitResult( JoinResultVisitor<T> visitor ) {
        // getResult is called at every level, but only the outermost return value reaches the
        // caller.
        visitor.onNode( this );
        for( JoinTree child : children ) {
            child.visitResult( visitor );
        }
        return visitor.getResult();
    }

    @Override
    public String toString() {
        StringBuilder key = null;
        if( join == null ) {
            key = new StringBuilder( "null" );
        } else {
            key = new StringBuilder( join.getSourceAlias() ).append( "->" + join.getTargetAlias() ).append( " (" ).append(
                join.getJoinType() ).append( ", " );
            for( int i = 0; i < join.getConditionCount(); i++ ) {
                key.append( join.getConditionSourceColumn( i ) ).append( "->" ).append( join.getConditionTargetColumn( i ) );
            }
            key.append( ")" );
        }
        return "TS:" + tableSource + " DS:" + tableSource.getDatasource() + " (" + children.size() + " children) Join:" + key
            + "  TempTable:" + ( tempTable != null ? "[" + tempTable.toString() + "]" : "null" );
    }

    /**
     * With parent false the node's own line is skipped, because describe prints the root
     * separately.
     */
    protected void appendTree( StringBuilder sb, String indent, boolean lastChild, boolean parent ) {
        int cc = children.size();
        if( parent ) {
            sb.append( indent ).append( "|" ).append( '\n' );
            // '+' marks a node with children and '-' a leaf.
            sb.append( indent ).append( "+--" ).append( cc == 0 ? '-' : '+' ).append( "- " ).append( toString() ).append( '\n' );
        }
        // A last child gets a blank indent instead of "|" for its descendants.
        indent = indent + ( lastChild ? "   " : "|  " );
        for( JoinTree child : children ) {
            // With 3 children, --cc yields 2, 1 and 0, so only the third is treated as last.
            child.appendTree( sb, indent, --cc == 0, true );
        }
    }

    /**
     * Returns all joins in this tree, including the own join.
     * 
     * @return joins
     */
    public List<Join> getJoins() {
        // Nodes without a join, such as roots, add nothing.
        final List<Join> joins = new ArrayList<Join>();
        visit( new JoinNodeVisitor() {

            @Override
            public void onNode( JoinTree node ) {
                if( node.join != null ) {
                    joins.add( node.join );
                }
            }
        } );
        return joins;
    }

}
