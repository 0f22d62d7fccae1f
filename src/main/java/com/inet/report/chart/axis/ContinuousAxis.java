package com.inet.report.chart.axis;

/**
 * Marks a continuous axis.
 * 
 */
public interface ContinuousAxis
{
    // Nothing
}
