/*
 * Wraps an XYSeriesCollection as an XYZ dataset. The x values, y values, series counts and keys
 * pass straight through, while z is the extra value stored on each item. Series are added through
 * addSeries and read back by index in the order they were added.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.AbstractXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

public final class BubbleDataset extends AbstractXYZDataset implements ScatterPlotDataset, XYZDataset {

    private XYSeriesCollection seriesCollection;

    public BubbleDataset()
    {
        seriesCollection = new XYSeriesCollection();
    }

    public final void addSeries( final XYSeries series )
    {
        seriesCollection.addSeries( series );
    }

    public final int getSeriesCount() {
        return seriesCollection.getSeriesCount();
    }

    public final Comparable getSeriesKey( final int series ) {
        return seriesCollection.getSeriesKey( series );
    }

    /**
     * This works only when the series is a BubbleSeries whose items are AuxXYDataItem objects, as
     * BubbleSeries.addItem creates; a plain XYSeries fails the cast.
     */
    public final Number getZ( final int series, final int item ) {
        BubbleSeries bubbleserie = (BubbleSeries) seriesCollection.getSeries( series );
        AuxXYDataItem xyauxdataitem = (AuxXYDataItem) bubbleserie.getDataItem( item );
        return xyauxdataitem.getAuxValue();
    }

    public final int getItemCount( final int series ) {
        return seriesCollection.getItemCount( series );
    }

    public final Number getX( final int series, final int item ) {
        return seriesCollection.getX( series, item );
    }

    public final Number getY( final int series, final int item ) {
        return seriesCollection.getY( series, item );
    }
}
