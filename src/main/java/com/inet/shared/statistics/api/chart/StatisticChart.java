package com.inet.shared.statistics.api.chart;

import com.inet.shared.statistics.api.DataContainer;

/**
 * A data container that shows a chart.
 */
public abstract class StatisticChart implements DataContainer<ChartData> {
}
