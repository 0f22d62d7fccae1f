package com.inet.jfree.data.category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The category dataset of the report charts. Its rows (series) and columns (categories) can be
 * shown in reverse order, as an axis with inverse order needs it: the index based methods then
 * count from the other end, while the key based methods are not affected.
 */
public class InetCategoryDataset extends DefaultCategoryDataset {

    private boolean invertedRows;

    private boolean invertedColumns;

    /**
     * Sets whether the rows (series) are given in reverse order.
     *
     * @param inverted true for the reverse order
     */
    public void setInvertedRows(boolean inverted) {
        this.invertedRows = inverted;
        fireDatasetChanged();
    }

    /**
     * Sets whether the columns (categories) are given in reverse order.
     *
     * @param inverted true for the reverse order
     */
    public void setInvertedColumns(boolean inverted) {
        this.invertedColumns = inverted;
        fireDatasetChanged();
    }

    private int row(int row) {
        return invertedRows ? super.getRowCount() - 1 - row : row;
    }

    private int column(int column) {
        return invertedColumns ? super.getColumnCount() - 1 - column : column;
    }

    @Override
    public Number getValue(int row, int column) {
        return super.getValue(row(row), column(column));
    }

    @Override
    public Comparable getRowKey(int row) {
        return super.getRowKey(row(row));
    }

    @Override
    public Comparable getColumnKey(int column) {
        return super.getColumnKey(column(column));
    }

    @Override
    public int getRowIndex(Comparable key) {
        int index = super.getRowIndex(key);
        return index < 0 ? index : row(index);
    }

    @Override
    public int getColumnIndex(Comparable key) {
        int index = super.getColumnIndex(key);
        return index < 0 ? index : column(index);
    }

    @Override
    public List getRowKeys() {
        List keys = new ArrayList(super.getRowKeys());
        if(invertedRows) {
            Collections.reverse(keys);
        }
        return keys;
    }

    @Override
    public List getColumnKeys() {
        List keys = new ArrayList(super.getColumnKeys());
        if(invertedColumns) {
            Collections.reverse(keys);
        }
        return keys;
    }
}
