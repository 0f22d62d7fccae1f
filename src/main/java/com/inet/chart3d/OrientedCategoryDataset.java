package com.inet.chart3d;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a wrapper dataset that changes the orientation of an existing 
 * {@link CategoryDataset}.
 */
public class OrientedCategoryDataset implements CategoryDataset {

    /** The underlying source dataset. */
    private CategoryDataset delegate;

    /** The flag that controls whether or not the columns are reversed. */
    private boolean columnsReversed;

    /** The flag that controls whether or not the rows are reversed. */
    private boolean rowsReversed;

    /**
     * A cached value of the dataset's row count (to be reported when the rows are 
     * reversed).
     */
    private int cachedRowCount;

    /**
     * A cached value of the dataset's column count (to be reported when the columns 
     * are reversed).
     */
    private int cachedColumnCount;

    /**
     * A cached list of the dataset's row keys in the reverse order.
     */
    private List cachedRowKeys;

    /**
     * A cached list of the dataset's column keys in the reverse order.
     */
    private List cachedColumnKeys;

    /**
     * Creates a new dataset.
     * @param dataset the dataset.
     */
    public OrientedCategoryDataset(CategoryDataset dataset) {
        // The wrapper always transposes the source first, so rows here are the source's columns
        // and vice versa; the reversal flags apply on top of that.
        this.delegate = new RowColumnExchangeDataset(dataset);
        refreshCache();
        
        // The listener is registered on the source dataset and is never removed, so the source
        // keeps this wrapper reachable; it refreshes the cached counts and reversed key lists
        // after each change.
        addChangeListener(new DatasetChangeListener(){
            public void datasetChanged(DatasetChangeEvent event) {
                refreshCache();
            }
        });
    }
        
    private void refreshCache() {
        // These counts come from the transposed delegate, so the reversed index math below stays
        // consistent with it.
        this.cachedRowCount = getRowCount();
        this.cachedColumnCount = getColumnCount();
        this.cachedRowKeys = Collections.unmodifiableList(reversedList(this.delegate.getRowKeys()));
        this.cachedColumnKeys = Collections.unmodifiableList(reversedList(this.delegate.getColumnKeys()));       
    }
    
    private int reverseColumnIndex(int index) {
        // Negative indexes, such as -1 for an unknown key, pass through unmapped.
        if (index < 0) {
            return index;
        }
        else if (isColumnsReversed()) {
            // Mirrors the index with the cached count; with 5 columns, index 0 maps to 4. If the
            // source changes without firing an event, the cache goes stale.
            return this.cachedColumnCount - index - 1;
        }
        else {
            return index;
        }        
    }
    
    private int reverseRowIndex(int index) {
        if (index < 0) {
            return index;
        }
        else if (isRowsReversed()) {
            return this.cachedRowCount - index - 1;
        }
        else {
            return index;
        }
    }
    
    /**
     * Returns the given list in reverse order.
     * <p/>
     * This is a helper method for reversing a list of column keys or a list of row 
     * keys.
     * @param list  the list to reverse (null not permitted).
     * @return The reversed list.
     */
    private List reversedList(List list) {
        List result = new ArrayList(list.size());
        for(int i = 0; i < list.size(); i++){
            // Inserting at the front builds the reversed list; this costs quadratic time for long
            // key lists.
            result.add(0, list.get(i));
        }
        return result;        
    }
    
    /**
     * Returns the flag that controls whether the columns are reversed.
     * <p/>
     * Contrary to the name of this method, the columns are not reversed by default 
     * (that is, the default value for the flag is false).
     * @return A boolean.
     */
    public boolean isColumnsReversed() {
        return this.columnsReversed;
    }
    
    /**
     * Sets the flag that controls whether the columns are reversed.
     * @param reversed the new flag value.
     */
    public void setColumnsReversed(boolean reversed) {
        // Toggling a flag needs no cache refresh, because the reversed keys and counts are always
        // cached regardless of the flags.
        this.columnsReversed = reversed;
    }
    
    /**
     * Sets the flag that controls whether the rows are reversed.
     * @param reversed the new flag value.
     */
    public void setRowsReversed(boolean reversed) {
        this.rowsReversed = reversed;
    }
    
    /**
     * Returns the flag that controls whether the rows are reversed.
     * @return the flag.
     */
    public boolean isRowsReversed() {
        return this.rowsReversed;
    }
    
    /**
     * Returns the row index for a given key.
     * @param key  the row key.
     * @return The row index.
     */
    public int getRowIndex(Comparable key) {        
        // The delegate's index is mapped to the reversed position, the inverse of getRowKey, so
        // the key-to-index and index-to-key lookups agree.
        return reverseRowIndex(this.delegate.getRowIndex(key));
    }

    /**
     * Returns the column index for a given key.
     * @param key  the column key.
     * @return The column index.
     */
    public int getColumnIndex(Comparable key) {
        return reverseColumnIndex(this.delegate.getColumnIndex(key));
    }

    /**
     * Returns the key for a given row.
     * @param row  the row index (zero-based).
     * @return The row key.
     */
    public Comparable getRowKey(int row) {
        return this.delegate.getRowKey(reverseRowIndex(row));
    }

    /**
     * Returns the key for a given column.
     * @param column  the column index (zero-based).
     * @return The column key.
     */
    public Comparable getColumnKey(int column) {
        return this.delegate.getColumnKey(reverseColumnIndex(column));
    }

    /**
     * Returns the row keys (in accordance with the isRowsReversed() setting).
     * @return The keys.
     */
    public List getRowKeys() {
        if (isRowsReversed()) {
            return this.cachedRowKeys;
        } else {
            return this.delegate.getRowKeys();
        }
    }

    /**
     * Returns the column keys (in accordance with the isColumnsReversed() setting).
     * @return The keys.
     */
    public List getColumnKeys() {
        if (isColumnsReversed()) {
            return this.cachedColumnKeys;
        } else {
            return this.delegate.getColumnKeys();
        }
    }
    /**
     * Returns the value associated with a row and column (in accordance with the
     * isColumnsReversed() and isRowsReversed() settings).
     * @param row  the row index (zero-based).
     * @param column  the column index (zero-based).
     * @return The value.
     */
    public Number getValue(int row, int column) {
        return this.delegate.getValue(reverseRowIndex(row), reverseColumnIndex(column));
    }

    /**
     * Returns the value associated with a row and column (in accordance with the
     * isColumnsReversed() and isRowsReversed() settings).
     * @param rowKey  the row key.
     * @param columnKey  the column key.
     * @return The value.
     */
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        // Key lookups need no reversal because keys identify cells regardless of order; the
        // delegate still swaps the key roles.
        return this.delegate.getValue(rowKey, columnKey);
    }    

    /**
     * Returns the number of columns in the dataset.
     * @return The number of columns.
     */
    public int getColumnCount() {
        // Counts are unaffected by reversal, and they are reported live, not from the cache.
        return this.delegate.getColumnCount();
    }

    /**
     * Returns the number of rows in the dataset.
     * @return The number of rows.
     */
    public int getRowCount() {
        return this.delegate.getRowCount();
    }

    /**
     * Returns the dataset group.
     * @return The group.
     */
    public DatasetGroup getGroup() {
        return this.delegate.getGroup();
    }

    /**
     * Sets the dataset group.
     * @param dg  the new group.
     */
    public void setGroup(DatasetGroup dg) {
        this.delegate.setGroup(dg);
    }

    /**
     * Removes a change listener.
     * @param listener  the listener.
     */
    public void removeChangeListener(DatasetChangeListener listener) {
        this.delegate.removeChangeListener(listener);
    }

    /**
     * Adds a change listener.
     * @param listener  the listener.
     */
    public void addChangeListener(DatasetChangeListener listener) {
        this.delegate.addChangeListener(listener);
    }

    

    /**
     * An internal class that swaps the rows and columns of a given dataset.
     */
    private static class RowColumnExchangeDataset implements CategoryDataset {

        /** The source dataset. */
        private CategoryDataset source;

        /**
         * Creates a new dataset.
         * @param source the source dataset.
         */
        public RowColumnExchangeDataset(CategoryDataset source) {
            this.source = source;
        }

        /**
         * Adds a change listener.
         * @param listener  the listener.
         */
        public void addChangeListener(DatasetChangeListener listener) {
            // Listeners attach straight to the source dataset, so events carry the source as their
            // dataset.
            this.source.addChangeListener(listener);
        }

        /**
         * Returns the number of columns in the dataset.
         * @return The column count.
         */
        public int getColumnCount() {
            return this.source.getRowCount();
        }

        /**
         * Returns the column index that corresponds to the specified key.
         * @param key  the column key.
         * @return The column index.
         */
        public int getColumnIndex(Comparable key) {
            return this.source.getRowIndex(key);
        }

        /**
         * Returns the column key that corresponds to the specified index.
         * @param column  the column index.
         * @return The column key.
         */
        public Comparable getColumnKey(int column) {
            return this.source.getRowKey(column);
        }

        /**
         * Returns the column keys.
         * @return The keys.
         */
        public List getColumnKeys() {
            return this.source.getRowKeys();
        }

        /**
         * Returns the dataset group.
         * @return The group.
         */
        public DatasetGroup getGroup() {
            return this.source.getGroup();
        }

        /**
         * Returns the number of rows in the dataset.
         * @return The row count.
         */
        public int getRowCount() {
            return this.source.getColumnCount();
        }

        /**
         * Returns the row index for the specified key.
         * @param key  the row key.
         * @return The row index.
         */
        public int getRowIndex(Comparable key) {
            return this.source.getColumnIndex(key);
        }

        /**
         * Returns the row key for the specified index.
         * @param row  the row index.
         * @return The row key.
         */
        public Comparable getRowKey(int row) {
            return this.source.getColumnKey(row);
        }

        /**
         * Returns the row keys.
         * @return The keys.
         */
        public List getRowKeys() {
            return this.source.getColumnKeys();
        }

        /**
         * Returns the value for a given row and column key.
         * @param rowKey  the row key.
         * @param columnKey  the column key.
         * @return The value.
         */
        public Number getValue(Comparable rowKey, Comparable columnKey) {
            // Arguments are swapped, so the row key here is looked up as the source's column key.
            return this.source.getValue(columnKey, rowKey);
        }

        /**
         * Returns the value for a given row and column.
         * @param row  the row index.
         * @param column  the column index.
         * @return The value.
         */
        public Number getValue(int row, int column) {
            return this.source.getValue(column, row);
        }

        /**
         * Removes a change listener.
         * @param listener  the listener.
         */
        public void removeChangeListener(DatasetChangeListener listener) {
            this.source.removeChangeListener(listener);
        }

        /**
         * Sets the dataset group.
         * @param group  the group.
         */
        public void setGroup(DatasetGroup group) {
            this.source.setGroup(group);
        }

    }

}
