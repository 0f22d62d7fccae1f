package com.inet.report.adhoc.server.renderer.chart;

/**
 * The chart types of the ad hoc chart component. The name is stored in the component properties and is the key of the
 * localized label.
 */
public enum ChartType
{
    /** Bar chart. */
    bar,
    /** Line chart. */
    line,
    /** Radar chart. */
    radar,
    /** Doughnut chart. */
    doughnut,
    /** Pie chart. */
    pie,
    /** Bubble chart. */
    bubble,
    /** Scatter chart. */
    scatter
}
