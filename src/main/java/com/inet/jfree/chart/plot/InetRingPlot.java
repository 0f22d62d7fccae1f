package com.inet.jfree.chart.plot;

import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;

/**
 * The 2D ring (doughnut) plot of the report charts.
 */
public class InetRingPlot extends RingPlot {

    /**
     * Creates a new plot.
     *
     * @param dataset the dataset, null permitted
     */
    public InetRingPlot(PieDataset dataset) {
        super(dataset);
    }
}
