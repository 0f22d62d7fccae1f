package com.inet.jfree.data.category;

/**
 * The dataset of stacked line charts: the value of a series in a category is the sum of its value
 * and the values of the series before it, so each line lies on top of the previous one. As
 * percentages each sum is given as a share of the category total, from 0 to 1. Missing values
 * count as 0 in the sums but stay missing themselves.
 */
public class StackedCategoryDataset extends InetCategoryDataset {

    private final boolean percent;

    /**
     * Creates an empty dataset.
     *
     * @param percent true for shares of the category totals, false for the sums
     */
    public StackedCategoryDataset(boolean percent) {
        this.percent = percent;
    }

    @Override
    public Number getValue(int row, int column) {
        Number own = super.getValue(row, column);
        if(own == null) {
            return null;
        }
        double sum = 0;
        for(int r = 0; r <= row; r++) {
            Number value = super.getValue(r, column);
            if(value != null) {
                sum += value.doubleValue();
            }
        }
        if(percent) {
            double total = 0;
            for(int r = 0; r < getRowCount(); r++) {
                Number value = super.getValue(r, column);
                if(value != null) {
                    total += value.doubleValue();
                }
            }
            return Double.valueOf(total == 0 ? 0 : sum / total);
        }
        return Double.valueOf(sum);
    }

    @Override
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        int row = getRowIndex(rowKey);
        int column = getColumnIndex(columnKey);
        if(row < 0 || column < 0) {
            return super.getValue(rowKey, columnKey);
        }
        return getValue(row, column);
    }
}
