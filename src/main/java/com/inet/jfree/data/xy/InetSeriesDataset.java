package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeries;

/**
 * An XY dataset that is filled series by series, as the scatter and bubble datasets are.
 */
public interface InetSeriesDataset {

    /**
     * Adds a series to the dataset.
     *
     * @param series the series
     */
    public void addSeries(XYSeries series);
}
