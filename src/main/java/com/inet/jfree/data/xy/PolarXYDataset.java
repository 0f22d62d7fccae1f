package com.inet.jfree.data.xy;

import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The series of a polar chart: x is the angle in degrees, y the radius. The items of the series
 * stand for categories, whose names label the angle axis. A stacked dataset returns for each item
 * the sum of the radii of the series up to and including the asked one, so every series lies on
 * top of the ones before it.
 */
public class PolarXYDataset extends XYSeriesCollection {

    private final boolean stacked;

    private String[] categories;

    /**
     * Creates an empty dataset.
     *
     * @param stacked whether the radii of the series are stacked
     */
    public PolarXYDataset(boolean stacked) {
        this.stacked = stacked;
    }

    /**
     * Returns whether the radii of the series are stacked.
     *
     * @return true if stacked
     */
    public boolean isStacked() {
        return stacked;
    }

    /**
     * Sets the names of the categories, in the order of the items of the series, and notifies
     * the listeners.
     *
     * @param categories the category names
     */
    public void setCategories(String[] categories) {
        this.categories = categories;
        fireDatasetChanged();
    }

    /**
     * Returns the names of the categories.
     *
     * @return the names, or null if none were set
     */
    public String[] getCategories() {
        return categories;
    }

    /**
     * Returns the radius of an item; for a stacked dataset the sum of the radii of the item in
     * this and all previous series. Missing values count as 0.
     */
    @Override
    public Number getY(int series, int item) {
        if(!stacked) {
            return super.getY(series, item);
        }
        Number own = super.getY(series, item);
        if(own == null) {
            return null;
        }
        double sum = 0;
        for(int s = 0; s <= series; s++) {
            XYSeries xySeries = getSeries(s);
            if(item < xySeries.getItemCount()) {
                Number y = xySeries.getY(item);
                if(y != null && !Double.isNaN(y.doubleValue())) {
                    sum += y.doubleValue();
                }
            }
        }
        return Double.valueOf(sum);
    }

    @Override
    public Range getRangeBounds(boolean includeInterval) {
        if(!stacked) {
            return super.getRangeBounds(includeInterval);
        }
        return DatasetUtilities.iterateRangeBounds(this, includeInterval);
    }

    @Override
    public double getRangeLowerBound(boolean includeInterval) {
        Range range = getRangeBounds(includeInterval);
        return range == null ? Double.NaN : range.getLowerBound();
    }

    @Override
    public double getRangeUpperBound(boolean includeInterval) {
        Range range = getRangeBounds(includeInterval);
        return range == null ? Double.NaN : range.getUpperBound();
    }
}
