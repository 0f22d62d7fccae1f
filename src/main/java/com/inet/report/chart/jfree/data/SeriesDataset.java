package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * A dataset that can store multiple series, all based on the same xy- or
 * xyz-value
 * 
 */
public interface SeriesDataset extends XYDataset
{
    /**
     * Adds a series
     * 
     * @param series the series
     */
    public void addSeries( XYSeries series );
}
