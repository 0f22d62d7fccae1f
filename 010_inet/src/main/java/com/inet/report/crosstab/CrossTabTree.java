/*
 * Builds and holds the group tree of one axis. build walks every row of the settings' row source
 * and files it under nested group keys for groups from up to to - 1. layout then adds totals and
 * numbers cells, sort reorders keys, and getLabels and getLeafEntries read the result. build must
 * run first, since the other methods use root.
 */
package com.inet.report.crosstab;

import com.inet.report.ReportException;
import com.inet.report.ReportSettings;
import com.inet.report.renderer.crosstab.CrossTabLabel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CrossTabTree {

    public enum Axis {
        Row, Column
    }

    private final Axis                   type;

    private TreeNode                     root;

    /**
     * Filled lazily by getLeafEntries and cleared only by build.
     */
    private Set<Map.Entry<GroupKey, TreeNode>> leafEntries;

    public CrossTabTree( Axis type ) {
        if( type == null ) {
            throw new IllegalArgumentException( "Parameter 'type' is null" );
        }
        this.type = type;
    }

    public void build( ReportSettings settings, CrossTabModel2 model, int from, int to ) throws ReportException {

        root = buildTree( settings, model, from, to );
        leafEntries = null;
    }

    private TreeNode buildTree( ReportSettings settings, CrossTabModel2 model, int from, int to )
            throws ReportException {

        TreeNode root = new BranchNode();

        for( int row = 0; row < settings.getRowCount(); row++ ) {

            settings.getRowSource().seekRow( row );

            TreeNode current = root;

            // Levels start at 1 for group from, because level 0 belongs to the root and its total.
            for( int g = from; g < to; g++ ) {

                Object value = settings.getGroupValue( false, g );

                Comparable key;
                if( value instanceof Comparable ) {
                    key = (Comparable)value;
                } else {
                    // binary values
                    if( value != null && settings.getGroup( g ).getField().getValueType() == 14 ) {
                        byte[] arr = (byte[])value;
                        // Arrays longer than 100 bytes are keyed by their first 100 bytes only, so
                        // arrays sharing that prefix fall into the same group.
                        if( arr.length > 100 ) {
                            key = Arrays.toString( Arrays.copyOf( arr, 100 ) );
                        } else {
                            key = Arrays.toString( arr );
                        }
                    } else if( value != null ) {
                        key = value.toString();
                    } else {
                        key = null;
                    }
                }

                GroupKey groupKey = new GroupKey( key, false, model.getLayout( type ).getHeader( 1 + (g - from) ), 1 + (g - from) );

                if( !current.getChildren().containsKey( groupKey ) ) {
                    TreeNode node = null;
                    // The node for the last group level is a leaf; the ones above it are branches.
                    if( g == to - 1 ) {
                        node = new LeafNode();
                    } else {
                        node = new BranchNode();
                    }
                    current.getChildren().put( groupKey, node );
                }

                current = current.getChildren().get( groupKey );
            }

            // When from equals to, no group is walked, current stays the root branch and no row is
            // stored; the total later added by arrangeLevel then covers all rows.
            if( current.isLast() ) {
                ((LeafNode)current).getRowIndexes().add( row );
            }
        }

        return root;
    }

    public void layout( CrossTabModel2 model ) {
        root.arrangeLevel( model, 0, type );
        // Cell indexes follow the map order at this point, after the totals are in place.
        root.assignCellIndexes( 0, 0 );
    }

    public void sort() {
        root.sortChildren();
    }

    public int getCellCount() {
        return root.getCellCount();
    }

    public List<CrossTabLabel> getLabels() {
        return root.buildLabels( null );
    }

    public Set<Entry<GroupKey, TreeNode>> getLeafEntries() {
        if( leafEntries == null ) {
            leafEntries = root.getLeafEntries();
        }
        return leafEntries;
    }

}
