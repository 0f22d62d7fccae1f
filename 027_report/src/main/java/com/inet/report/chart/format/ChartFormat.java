package com.inet.report.chart.format;

/**
 * Marker interface for the chart formats.
 */
public interface ChartFormat {

}
