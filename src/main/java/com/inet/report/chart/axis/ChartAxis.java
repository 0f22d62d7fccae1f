package com.inet.report.chart.axis;

/**
 * Marker interface for chart axes.
 */
public interface ChartAxis {

}
