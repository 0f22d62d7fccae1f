package com.inet.shared.statistics.api.chart.plots;

import com.inet.annotations.JsonData;

/**
 * Marks the points of a plot, e.g. with their values.
 */
@JsonData
public class Markers {

    private boolean show = true;
}
