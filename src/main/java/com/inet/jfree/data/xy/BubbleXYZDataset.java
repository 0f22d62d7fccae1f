package com.inet.jfree.data.xy;

import org.jfree.data.xy.AbstractXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * Data container for JFreeChart XY y bubble charts without separated x and z information.
 */
public class BubbleXYZDataset extends AbstractXYZDataset implements InetSeriesDataset, XYZDataset {

    /**
     * All x, y and item lookups go through this collection; z is read straight from the stored
     * series.
     */
    private XYSeriesCollection data = new XYSeriesCollection();

    public BubbleXYZDataset() {
        super();
    }

    /**
     * Add a new series with x, y and z informations.
     * 
     * @param series {@link XYZDataItem} elements with x, y and z values
     */
    public void addSeries(XYSeries series) {
        // The series is kept as given, so the z lookup in getZ only works if it is an XYZSeries.
        data.addSeries(series);
    }

    /**
     * Remove the series at the given index.
     * 
     * @param series the series index
     */
    public void removeSeries(int series) {
        data.removeSeries(series);
    }

    @Override
    public int getSeriesCount() {
        return data.getSeriesCount();
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return data.getSeriesKey(series);
    }

    @Override
    public Number getZ(int series, int item) {
        // Every series must be an XYZSeries holding XYZDataItem entries; a plain XYSeries makes
        // this cast throw ClassCastException.
        XYZSeries xyzSeries = (XYZSeries)data.getSeries(series);
        XYZDataItem xyz = (XYZDataItem)xyzSeries.getDataItem(item);
        return xyz.getZ();
    }

    @Override
    public int getItemCount(int series) {
        return data.getItemCount(series);
    }

    @Override
    public Number getX(int series, int item) {
        return data.getX(series, item);
    }

    @Override
    public Number getY(int series, int item) {
        return data.getY(series, item);
    }

}
