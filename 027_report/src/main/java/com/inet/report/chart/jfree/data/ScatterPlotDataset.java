package com.inet.report.chart.jfree.data;

import com.inet.jfree.data.xy.XYDataset;
import com.inet.jfree.data.xy.XYSeries;

/**
 * XY datasets that take whole series, used for scatter and bubble data.
 */
public interface ScatterPlotDataset extends XYDataset {

    void addSeries( XYSeries xyseries );

}
