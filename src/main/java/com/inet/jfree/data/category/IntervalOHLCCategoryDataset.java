package com.inet.jfree.data.category;

import org.jfree.data.category.IntervalCategoryDataset;

/**
 * A category dataset of stock prices: the start and end values of the intervals are the low and
 * the high prices, and each item can have an open and a close price.
 */
public interface IntervalOHLCCategoryDataset extends IntervalCategoryDataset {

    /**
     * Returns the open value of an item.
     *
     * @param series the series index
     * @param category the category index
     * @return the open value, or null if the dataset has none
     */
    public Number getOpenValue(int series, int category);

    /**
     * Returns the open value of an item.
     *
     * @param series the series key
     * @param category the category key
     * @return the open value, or null if the dataset has none
     */
    public Number getOpenValue(Comparable series, Comparable category);

    /**
     * Returns the close value of an item.
     *
     * @param series the series index
     * @param category the category index
     * @return the close value, or null if the dataset has none
     */
    public Number getCloseValue(int series, int category);

    /**
     * Returns the close value of an item.
     *
     * @param series the series key
     * @param category the category key
     * @return the close value, or null if the dataset has none
     */
    public Number getCloseValue(Comparable series, Comparable category);
}
