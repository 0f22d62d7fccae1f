package com.inet.report.chart.plot;

/**
 *
 * This interface declare all plot type that can be combined with other continuous plot for build a CombinedPlot.
 *
 */
public interface CombinableContinuousPlot extends CombinableCategoryPlot {
}
