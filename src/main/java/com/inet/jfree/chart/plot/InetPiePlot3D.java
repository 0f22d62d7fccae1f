package com.inet.jfree.chart.plot;

import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.PieDataset;

/**
 * The 3D pie plot of the report charts. A multiple pie chart uses it with a null dataset as the
 * template of its pies.
 */
public class InetPiePlot3D extends PiePlot3D {

    /**
     * Creates a new plot.
     *
     * @param dataset the dataset, null permitted
     */
    public InetPiePlot3D(PieDataset dataset) {
        super(dataset);
    }
}
