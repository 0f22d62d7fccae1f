package com.inet.shared.statistics.api.chart;

import com.inet.annotations.JsonData;
import com.inet.shared.statistics.api.chart.options.ChartOptions;
import com.inet.shared.statistics.api.chart.plots.Plot;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a chart: its options and its plots.
 */
@JsonData
public class ChartData {

    private ChartOptions options;

    private List<Plot>   plots = new ArrayList<>();

    /**
     * Creates the data.
     *
     * @param options the options of the chart
     */
    public ChartData( ChartOptions options ) {
        this.options = options;
    }

    /**
     * Adds a plot.
     *
     * @param plot the plot
     */
    public void addPlot( Plot plot ) {
        plots.add( plot );
    }

    /**
     * Returns the options of the chart.
     *
     * @return the options
     */
    public ChartOptions getOptions() {
        return options;
    }

    /**
     * Returns the plots.
     *
     * @return the plots
     */
    public List<Plot> getPlots() {
        return plots;
    }
}
