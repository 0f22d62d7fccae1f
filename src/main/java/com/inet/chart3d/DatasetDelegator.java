package com.inet.chart3d;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dataset delegator for row and column inverted plots.
 */
public class DatasetDelegator implements CategoryDataset {

    /**
     * Inverted row keys
     */
    private List invertedRowKeys;

    /**
     * Inverted column keys
     */
    private List invertedColumnKeys;

    /**
     * Dataset
     */
    private CategoryDataset dataset;

    /**
     * The number of rows in the table.
     */
    private int rowCount;

    /**
     * The number of columns in the table.
     */
    private int columnCount;

    /**
     * True, if the column order is inverted.
     */
    private boolean rowInverted;

    /**
     * True, if the row order is inverted.
     */
    private boolean columnInverted;

    /**
     * Standard constructor: Builds a dataset that wraps the specified dataset with rows and columns exchanged.
     * 
     * @param dataset
     *            the dataset.
     */
    public DatasetDelegator( CategoryDataset dataset ) {
        // The wrapped dataset always has rows and columns exchanged. Every later row or column
        // reference in this class is to the exchanged view.
        this.dataset = new RowColumnExchangeDataset( dataset );
        // The counts and inverted key lists must exist before any index conversion, so update runs
        // before the listener is registered.
        update();
        // The listener is registered on the underlying dataset, so each data change recomputes the
        // cached counts and keys. Without it, the conversions would use stale counts after rows or
        // columns are added.
        addChangeListener( new DatasetChangeListener() {

            @Override
            public void datasetChanged( DatasetChangeEvent datasetchangeevent ) {
                update();
            }
        } );
    }

    /**
     * (Re-)calculate the inverted keys and the row and column count.
     */
    private void update() {
        // These calls go through this delegator's own getters, which read the exchanged dataset.
        // The cached counts are therefore already in exchanged orientation.
        rowCount = getRowCount();
        columnCount = getColumnCount();
        // The reversed lists are read-only and cached, so getRowKeys and getColumnKeys return the
        // same instance until the next change event.
        invertedRowKeys = Collections.unmodifiableList( invertedList( dataset.getRowKeys() ) );
        invertedColumnKeys = Collections.unmodifiableList( invertedList( dataset.getColumnKeys() ) );
    }

    /**
     * Convert the column index depending on the inverted flags.
     * 
     * @param column
     *            the column index.
     * @return the converted index.
     */
    private int convertColumn( int column ) {
        // Negative indices such as -1, meaning "unknown key", pass through unchanged so the caller
        // still sees -1. Column inversion is driven by the rowInverted flag, and row inversion by
        // columnInverted. For example, with columnCount 4, column 0 maps to 3 and column 3 maps to
        // 0.
        return column < 0 ? column : isRowInverted() ? columnCount - column - 1 : column;
    }

    /**
     * Convert the row index depending on the inverted flags.
     * 
     * @param row
     *            the row index.
     * @return the converted index.
     */
    private int convertRow( int row ) {
        return row < 0 ? row : isColumnInverted() ? rowCount - row - 1 : row;
    }

    /**
     * Returns a new list with inverted order.
     * 
     * @param list
     *            the original list.
     * @return the inverted list.
     */
    private List invertedList( List list ) {
        // Inserting each element at position 0 reverses the order: [a, b, c] becomes [c, b, a].
        // Each insert shifts the list, so the cost is quadratic in the list size.
        List result = new ArrayList( list.size() );
        for( int i = 0; i < list.size(); i++ ) {
            result.add( 0, list.get( i ) );
        }
        return result;
    }

    /**
     * Returns whether the order of the columns is inverted.
     * 
     * @return true, if the order of the columns is inverted.
     */
    public boolean isRowInverted() {
        return rowInverted;
    }

    /**
     * Sets whether the order of the columns is inverted.
     * 
     * @param horizontallyInverted
     *            true, to invert the order of the columns.
     */
    public void setRowInverted( boolean horizontallyInverted ) {
        this.rowInverted = horizontallyInverted;
    }

    /**
     * Sets whether the order of the rows is inverted.
     * 
     * @param verticallyInverted
     *            true, to invert the order of the rows.
     */
    public void setColumnInverted( boolean verticallyInverted ) {
        this.columnInverted = verticallyInverted;
    }

    /**
     * Returns whether the order of the rows is inverted.
     * 
     * @return true, if the order of the rows is inverted.
     */
    public boolean isColumnInverted() {
        return columnInverted;
    }

    /**
     * Returns the row index for a given key.
     * 
     * @param key
     *            the row key.
     * @return the row index, or -1 if the key is unrecognised.
     * @see #getRowKey(int)
     */
    public int getRowIndex( Comparable key ) {
        return convertRow( dataset.getRowIndex( key ) );
    }

    /**
     * Returns the column index for a given key.
     * 
     * @param key
     *            the column key.
     * @return the column index, or -1 if the key is unrecognised.
     * @see #getColumnKey(int)
     */
    public int getColumnIndex( Comparable key ) {
        return convertColumn( dataset.getColumnIndex( key ) );
    }

    /**
     * Returns a row key.
     * 
     * @param row
     *            the row index (zero based).
     * @return the row key.
     * @see #getRowIndex(Comparable)
     */
    public Comparable getRowKey( int row ) {
        return dataset.getRowKey( convertRow( row ) );
    }

    /**
     * Returns a column key.
     * 
     * @param column
     *            the column index (zero based).
     * @return the column key.
     * @see #getColumnIndex(Comparable)
     */
    public Comparable getColumnKey( int column ) {
        return dataset.getColumnKey( convertColumn( column ) );
    }

    /**
     * Returns the row keys.
     * 
     * @return the keys.
     */
    public List getRowKeys() {
        // The choice of list is tied to the same flag that convertRow uses, so key order and index
        // conversion stay consistent. Changing a flag takes effect immediately, with no update
        // needed.
        return isColumnInverted() ? invertedRowKeys : dataset.getRowKeys();
    }

    /**
     * Returns the column keys.
     * 
     * @return the keys.
     */
    public List getColumnKeys() {
        return isRowInverted() ? invertedColumnKeys : dataset.getColumnKeys();
    }

    /**
     * Returns the value for a pair of (converted) indices.
     * 
     * @param row
     *            the row index (zero based).
     * @param column
     *            the column index (zero based).
     * @return The value.
     * @see #getValue(Comparable, Comparable)
     */
    public Number getValue( int row, int column ) {
        // Both indices are converted, so getValue(i, j) matches the keys returned by getRowKey(i)
        // and getColumnKey(j).
        return dataset.getValue( convertRow( row ), convertColumn( column ) );
    }

    /**
     * Returns the value for a pair of keys.
     * 
     * @param rowKey
     *            the row key.
     * @param columnKey
     *            the column key.
     * @return The value.
     * @see #getValue(int, int)
     */
    public Number getValue( Comparable rowKey, Comparable columnKey ) {
        // Key lookups need no conversion, because inversion changes only index order, not which
        // key identifies a cell.
        return dataset.getValue( rowKey, columnKey );
    }

    /**
     * Returns the number of columns in the table.
     * 
     * @return The column count.
     * @see #getRowCount()
     */
    public int getColumnCount() {
        return dataset.getColumnCount();
    }

    /**
     * Returns the number of rows in the table.
     * 
     * @return the row count.
     * @see #getColumnCount()
     */
    public int getRowCount() {
        return dataset.getRowCount();
    }

    /**
     * Returns the dataset group.
     * 
     * @return The group.
     * @see #setGroup(DatasetGroup)
     */
    public DatasetGroup getGroup() {
        return dataset.getGroup();
    }

    /**
     * Sets the dataset group.
     * 
     * @param group
     *            the group.
     * @see #getGroup()
     */
    public void setGroup( DatasetGroup group ) {
        dataset.setGroup( group );
    }

    /**
     * Deregisters an object for receiving change events from the dataset.
     * 
     * @param listener
     *            the listener.
     * @see #addChangeListener(DatasetChangeListener)
     */
    public void removeChangeListener( DatasetChangeListener listener ) {
        dataset.removeChangeListener( listener );
    }

    /**
     * Registers an object for receiving change events from the dataset.
     * 
     * @param listener
     *            the listener.
     * @see #removeChangeListener(DatasetChangeListener)
     */
    public void addChangeListener( DatasetChangeListener listener ) {
        dataset.addChangeListener( listener );
    }

    /**
     * This dataset exchanges rows and columns. It 's designed to internal use.
     */
    private static class RowColumnExchangeDataset implements CategoryDataset {

        /**
         * The dataset.
         */
        private CategoryDataset dataset;

        /**
         * Creates a new exchange dataset.
         * 
         * @param dataset
         *            the base dataset.
         */
        public RowColumnExchangeDataset( CategoryDataset dataset ) {
            // Every call is forwarded with row and column swapped. Change events, group and
            // listeners belong to the base dataset.
            this.dataset = dataset;
        }

        /**
         * Adds a change listener.
         * 
         * @param listener
         *            the listener.
         */
        @Override
        public void addChangeListener( DatasetChangeListener listener ) {
            dataset.addChangeListener( listener );
        }

        /**
         * Returns the column count.
         * 
         * @return the column count.
         */
        @Override
        public int getColumnCount() {
            return dataset.getRowCount();
        }

        /**
         * Returns the column index.
         * 
         * @param key
         *            the key.
         * @return the index.
         */
        @Override
        public int getColumnIndex( Comparable key ) {
            return dataset.getRowIndex( key );
        }

        /**
         * Returns the column key by an index.
         * 
         * @param column
         *            the column index.
         * @return the key.
         */
        @Override
        public Comparable getColumnKey( int column ) {
            return dataset.getRowKey( column );
        }

        /**
         * Returns the column keys.
         * 
         * @return the keys.
         */
        @Override
        public List getColumnKeys() {
            return dataset.getRowKeys();
        }

        /**
         * Returns the category group.
         * 
         * @return the group.
         */
        @Override
        public DatasetGroup getGroup() {
            return dataset.getGroup();
        }

        /**
         * Returns the row count.
         * 
         * @return the row count.
         */
        @Override
        public int getRowCount() {
            return dataset.getColumnCount();
        }

        /**
         * Returns the row index for a key.
         * 
         * @param key
         *            the key.
         * @return the index.
         */
        @Override
        public int getRowIndex( Comparable key ) {
            return dataset.getColumnIndex( key );
        }

        /**
         * Returns the row key by an index.
         * 
         * @param row
         *            the row index.
         * @return the key.
         */
        @Override
        public Comparable getRowKey( int row ) {
            return dataset.getColumnKey( row );
        }

        /**
         * Returns the row keys.
         * 
         * @return the keys.
         */
        @Override
        public List getRowKeys() {
            return dataset.getColumnKeys();
        }

        /**
         * Returns a value by row and column keys.
         * 
         * @param rowKey
         *            the row key.
         * @param columnKey
         *            the column key.
         * @return the value.
         */
        @Override
        public Number getValue( Comparable rowKey, Comparable columnKey ) {
            // The argument order is swapped so that this view's row key becomes the base dataset's
            // column key.
            return dataset.getValue( columnKey, rowKey );
        }

        /**
         * Returns a value by row and column indices.
         * 
         * @param row
         *            the row index.
         * @param column
         *            the column index.
         * @return the value.
         */
        @Override
        public Number getValue( int row, int column ) {
            return dataset.getValue( column, row );
        }

        /**
         * Removes a change listener.
         * 
         * @param listener
         *            the listener.
         */
        @Override
        public void removeChangeListener( DatasetChangeListener listener ) {
            dataset.removeChangeListener( listener );
        }

        /**
         * Sets the category group.
         * 
         * @param group
         *            the group.
         */
        @Override
        public void setGroup( DatasetGroup group ) {
            dataset.setGroup( group );
        }
    }
}
