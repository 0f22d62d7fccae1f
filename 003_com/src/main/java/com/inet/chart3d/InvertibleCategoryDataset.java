/*
 * Presents a category dataset with its rows and columns swapped, and lets callers mirror the order
 * of either axis without changing the source data. The constructor wraps the source in the nested
 * transposing view, caches counts and reversed key lists, and registers a listener so the cache is
 * rebuilt whenever the source fires a change event. Positions given by callers are mirrored before
 * they reach the transposed view, and indices it returns are mirrored on the way out. The
 * inversion flags are plain fields read on every call.
 */
package com.inet.chart3d;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InvertibleCategoryDataset implements CategoryDataset {

    /**
     * Always the transposed view, never the source itself, so every delegate call below sees
     * swapped rows and columns.
     */
    private CategoryDataset dataset;
    private boolean rowInverted;
    private boolean columnInverted;
    /**
     * Counts and reversed key lists are snapshots taken by update(); they change only on a source
     * change event, not when the flags are set.
     */
    private int rowCount;
    private int columnCount;
    private List reversedRowKeys;
    private List reversedColumnKeys;

    public InvertibleCategoryDataset( CategoryDataset dataset ) {
        this.dataset = new TransposedCategoryDataset( dataset );
        // Must run after the wrap above, since update() reads counts and keys through the
        // transposed view.
        update();
        // The listener ends up on the source dataset, reached through the transposed view's
        // addChangeListener.
        addChangeListener( new DatasetChangeListener() {
            public void datasetChanged( DatasetChangeEvent event ) {
                update();
            }
        } );
    }

    private void update() {
        this.rowCount = getRowCount();
        this.columnCount = getColumnCount();
        this.reversedRowKeys = Collections.unmodifiableList( reverseList( dataset.getRowKeys() ) );
        this.reversedColumnKeys = Collections.unmodifiableList( reverseList( dataset.getColumnKeys() ) );
    }

    /**
     * Mirrors a column position when the row-inverted flag is set: with 5 columns, 1 becomes 3 and
     * 0 becomes 4. Negative values, such as -1 for a key that is not found, pass through
     * unchanged.
     */
    private int translateColumnIndex( int column ) {
        if( column < 0 ) {
            return column;
        }
        return isRowInverted() ? columnCount - column - 1 : column;
    }

    /**
     * Same mirroring for rows, driven by the column-inverted flag and the cached row count.
     */
    private int translateRowIndex( int row ) {
        if( row < 0 ) {
            return row;
        }
        return isColumnInverted() ? rowCount - row - 1 : row;
    }

    /**
     * Inserting each element at the front reverses the order: [a, b, c] gives [c, b, a], and an
     * empty list gives an empty one.
     */
    private List reverseList( List list ) {
        List l = new ArrayList( list.size() );
        for( int i = 0; i < list.size(); i++ ) {
            l.add( 0, list.get( i ) );
        }
        return l;
    }

    public boolean isRowInverted() {
        return rowInverted;
    }

    public void setRowInverted( boolean rowInverted ) {
        this.rowInverted = rowInverted;
    }

    public void setColumnInverted( boolean columnInverted ) {
        this.columnInverted = columnInverted;
    }

    public boolean isColumnInverted() {
        return columnInverted;
    }

    public int getRowIndex( Comparable key ) {
        return translateRowIndex( dataset.getRowIndex( key ) );
    }

    public int getColumnIndex( Comparable key ) {
        return translateColumnIndex( dataset.getColumnIndex( key ) );
    }

    public Comparable getRowKey( int row ) {
        return dataset.getRowKey( translateRowIndex( row ) );
    }

    public Comparable getColumnKey( int column ) {
        return dataset.getColumnKey( translateColumnIndex( column ) );
    }

    /**
     * The reversed list is read-only; the other branch returns whatever list the transposed view
     * supplies.
     */
    public List getRowKeys() {
        return isColumnInverted() ? reversedRowKeys : dataset.getRowKeys();
    }

    public List getColumnKeys() {
        return isRowInverted() ? reversedColumnKeys : dataset.getColumnKeys();
    }

    public Number getValue( int row, int column ) {
        return dataset.getValue( translateRowIndex( row ), translateColumnIndex( column ) );
    }

    /**
     * Keys go straight to the transposed view with no translation, because a key names a cell
     * regardless of its position.
     */
    public Number getValue( Comparable rowKey, Comparable columnKey ) {
        return dataset.getValue( rowKey, columnKey );
    }

    public int getColumnCount() {
        return dataset.getColumnCount();
    }

    public int getRowCount() {
        return dataset.getRowCount();
    }

    public DatasetGroup getGroup() {
        return dataset.getGroup();
    }

    public void setGroup( DatasetGroup group ) {
        dataset.setGroup( group );
    }

    public void removeChangeListener( DatasetChangeListener listener ) {
        dataset.removeChangeListener( listener );
    }

    public void addChangeListener( DatasetChangeListener listener ) {
        dataset.addChangeListener( listener );
    }

    /**
     * Swaps rows and columns of the wrapped dataset.
     */
    private static class TransposedCategoryDataset implements CategoryDataset {

        private CategoryDataset dataset;

        public TransposedCategoryDataset( CategoryDataset dataset ) {
            this.dataset = dataset;
        }

        public void addChangeListener( DatasetChangeListener listener ) {
            dataset.addChangeListener( listener );
        }

        public int getColumnCount() {
            return dataset.getRowCount();
        }

        public int getColumnIndex( Comparable key ) {
            return dataset.getRowIndex( key );
        }

        public Comparable getColumnKey( int column ) {
            return dataset.getRowKey( column );
        }

        public List getColumnKeys() {
            return dataset.getRowKeys();
        }

        public DatasetGroup getGroup() {
            return dataset.getGroup();
        }

        public int getRowCount() {
            return dataset.getColumnCount();
        }

        public int getRowIndex( Comparable key ) {
            return dataset.getColumnIndex( key );
        }

        public Comparable getRowKey( int row ) {
            return dataset.getColumnKey( row );
        }

        public List getRowKeys() {
            return dataset.getColumnKeys();
        }

        /**
         * Arguments are swapped so this view's row key is used as the wrapped dataset's column
         * key.
         */
        public Number getValue( Comparable rowKey, Comparable columnKey ) {
            return dataset.getValue( columnKey, rowKey );
        }

        public Number getValue( int row, int column ) {
            return dataset.getValue( column, row );
        }

        public void removeChangeListener( DatasetChangeListener listener ) {
            dataset.removeChangeListener( listener );
        }

        public void setGroup( DatasetGroup group ) {
            dataset.setGroup( group );
        }

    }

}
