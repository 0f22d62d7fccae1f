/*
 * An XYDataset that also accepts whole XYSeries through addSeries.
 */
package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public interface ScatterPlotDataset extends XYDataset {

    void addSeries( XYSeries xyseries );

}
