package com.inet.jfree.data.xy;

import org.jfree.data.DomainInfo;
import org.jfree.data.Range;
import org.jfree.data.RangeInfo;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Optimized dataset for scatter diagrams. The method getRangeBounds is optimized and return the
 * min-max value.
 */
public class ScatterXYDataset extends AbstractXYDataset implements InetSeriesDataset, XYDataset, DomainInfo, RangeInfo {

    private XYSeriesCollection data = new XYSeriesCollection();

    /**
     * Starts at +infinity so the first y value always replaces it; with no data the range stays
     * inverted, min +inf and max -inf.
     */
    private double rangeMin = Double.POSITIVE_INFINITY;

    private double rangeMax = Double.NEGATIVE_INFINITY;

    /**
     * Create a new instance of the dataset.
     */
    public ScatterXYDataset() {
        super();
    }

    /**
     * Add a new series with x und y informations.
     * 
     * @param series {@link XYDataItem} elements with x and y values
     */
    public void addSeries(XYSeries series) {
        data.addSeries(series);
        // Range bounds are gathered only here, once per added series, so y values changed later in
        // a series are not picked up.
        for (int i = 0; i < series.getItemCount(); i++) {
            Number y = series.getY(i);
            // Null y values are skipped so they never widen the range.
            if (y != null) {
                double value = y.doubleValue();
                if (value < rangeMin) {
                    rangeMin = value;
                }
                if (value > rangeMax) {
                    rangeMax = value;
                }
            }
        }
    }

    /**
     * Remove the series at the given index.
     * 
     * @param series the series index
     */
    public void removeSeries(int series) {
        // The cached rangeMin and rangeMax are left as they are, so the range can still cover
        // values of a removed series.
        data.removeSeries(series);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSeriesCount() {
        return data.getSeriesCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparable getSeriesKey(int series) {
        return data.getSeriesKey(series);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount(int series) {
        return data.getItemCount(series);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getX(int series, int item) {
        return data.getX(series, item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getY(int series, int item) {
        return data.getY(series, item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Range getDomainBounds(boolean includeInterval) {
        return data.getDomainBounds(includeInterval);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDomainLowerBound(boolean includeInterval) {
        return data.getDomainLowerBound(includeInterval);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDomainUpperBound(boolean includeInterval) {
        return data.getDomainUpperBound(includeInterval);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Range getRangeBounds(boolean includeInterval) {
        // this is optimized for scatter charts
        if (rangeMin > rangeMax) {
            return null;
        }
        return new Range(rangeMin, rangeMax);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getRangeLowerBound(boolean includeInterval) {
        // this is optimized for scatter charts
        return rangeMin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getRangeUpperBound(boolean includeInterval) {
        // this is optimized for scatter charts
        return rangeMax;
    }

}
