package com.inet.report.database.fetch;

import com.inet.report.Datasource;
import com.inet.report.Join;
import com.inet.report.TableSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A partial view of a {@link JoinRootTree master tree}, that can include several parts of the trees from the master
 * tree. A forest is split into trees in each group of connected {@link TableSource table sources} for each
 * {@link TableSource#getDatasourceName() datasorce}. There can be more than one tree for a datasource in a forest. Like
 * a partial master tree, the forest can be <b>partial</b> meaning it does not contain all {@link TableSource table
 * sources} of a datasource.
 * 
 * Some data factories depend on a use of joins. The forest describe a portion of the joined tables from the complete
 * join report can be queried in one step. <br>
 * When a datasource exclusiv {@link #isPartial() ande} other datasources holds all joined tables from the master tree,
 * fetching data can take advantage of the connection between tables. The partial result can be easily combined with the
 * results from other datasources..
 * 
 * @see JoinRootTree#buildPartialForest(Datasource, FormulaCache)
 */
public class FetchForest implements FetchTables {

    /**
     * One tree per connected group of this datasource's tables.
     */
    private List<JoinRootTree> trees;

    /**
     * Set when a node of another datasource was skipped while building the forest.
     */
    private boolean partial = false;

    private FormulaCache formulaCache;

    FetchForest( FormulaCache formulaCache ) {
        this.formulaCache = formulaCache;
        trees = new ArrayList<JoinRootTree>();
    }

    void addTree( JoinRootTree tree ) {
        this.trees.add( tree );
    }

    /**
     * Find the root table source of a tree in the join list. The table from {@link Join#getSourceTableSource()} is not
     * start a joint target connection in the list.
     * 
     * @param joins the joins
     * @return the root table source
     */
    public static TableSource findRootSource( List<Join> joins ) {
        // An empty list gives null. buildForest calls this only with joins remaining.
        if( joins.isEmpty() ) {
            return null;
        }

        // Returns the first join source that is not the target of any join. For A->B and B->C this
        // is A.
        for( Join join : joins ) {
            TableSource tableSource = join.getSourceTableSource();
            boolean exclude = false;
            for( Join ijoin : joins ) {
                if( tableSource == ijoin.getTargetTableSource() ) {
                    exclude = true;
                    break;
                }
            }
            if( !exclude ) {
                return tableSource;
            }
        }

        // Every source is also a target, for example A->B and B->A, so the first join's source is
        // used.
        return joins.get( 0 ).getSourceTableSource();

    }

    String describeForest() {
        StringBuilder sb = new StringBuilder();
        sb.append( "Forest with " + trees.size() + " trees\n" );

        int i = 0;
        for( JoinRootTree tree : trees ) {
            sb.append( "  [" + i++ + "] " + tree.describe() );
        }
        return sb.toString();
    }

    /**
     * Returns a complete list of {@link TableSource table source} in all trees of this forest.
     * 
     * @return list of all table sources in the forest
     */
    @Override
    public List<TableSource> getTableSources() {
        // Order follows the trees, then each tree depth-first with the parent before its children.
        final List<TableSource> tableSources = new ArrayList<TableSource>();
        visitNodes( new JoinTree.JoinNodeVisitor() {
            @Override
            public void onNode( JoinTree node ) {
                tableSources.add( node.getTableSource() );
            }
        } );
        return tableSources;
    }

    /**
     * Access to the independent trees for this forest for fetching data by supported data factories.
     * 
     * @return the trees
     */
    public List<JoinRootTree> getTrees() {
        // Returns the live list, not a copy.
        return trees;
    }

    void visitNodes( JoinTree.JoinNodeVisitor visitor ) {
        for( JoinTree tree : trees ) {
            tree.visit( visitor );
        }
    }

    /**
     * Return the single datasource of all tables in this forest.
     * 
     * @return the datasource
     * @throws IllegalStateException if the tables belong to more or less than one datasource
     */
    public Datasource getDatasource() {
        final Set<Datasource> datasources = new HashSet<Datasource>();
        visitNodes( new JoinTree.JoinNodeVisitor() {
            @Override
            public void onNode( JoinTree node ) {
                datasources.add( node.getTableSource().getDatasource() );
            }
        } );
        // An empty forest also fails, with a count of 0.
        if( datasources.size() != 1 ) {
            throw new IllegalStateException( "Wrong number of datasources (" + datasources.size() + " )" );
        }
        return datasources.iterator().next();
    }

    /**
     * Partial trees describe a subset of trees of a {@link JoinRootTree master tree}.
     * 
     * @return true means partial, false it describes the whole master tree.
     */
    public boolean isPartial() {
        return partial;
    }

    void setPartial( boolean partial ) {
        this.partial = partial;
    }

    @SuppressWarnings("javadoc")
    public FormulaCache getFormulaCache() {
        return formulaCache;
    }

}
