package com.inet.report.chart.plot;

/**
 * The interface for all style plot objects that can be combined as one
 * common chart with another {@link CombinableCategoryPlot}.
 */
public interface CombinableCategoryPlot
{
    // Just a marker interface.

}
