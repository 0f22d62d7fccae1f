/*
 * Builds one scatter series, annotated for JSON serialization, from parallel x and y arrays and
 * their formatted texts. Passing radii turns the points into bubbles by appending a fifth element
 * to each point. Like the bar and line series, it gets a single color and gets reference-line
 * settings when any y value is negative. Its name can be read and replaced after construction.
 */
package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.renderer.chart.ChartOptionsBuilder;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class ScatterAndBubbleChartDataset {

    @Nonnull
    private String name;

    @Nonnull
    private Object[][] data;

    @Nonnull
    private String type = "scatter";

    @Nonnull
    private Map<String, Object> itemStyle = new HashMap<>();

    @Nonnull
    private Map<String, Object> markLine = new HashMap<>();

    public ScatterAndBubbleChartDataset(@Nonnull String name,
                                        @Nonnull Color color,
                                        @Nonnull Double[] x,
                                        @Nonnull Double[] y,
                                        @Nonnull String[] xFormatted,
                                        @Nonnull String[] yFormatted,
                                        @Nullable Double[] r,
                                        @Nonnull AdHocTheme theme) {

        this.name = name;

        // x.length sets the point count. y, xFormatted, yFormatted and r, when given, are indexed
        // by it and need at least that many entries. With r each point is [x, y, xText, yText, r];
        // without r each point has only the first four.
        this.data = new Object[x.length][];
        if( r != null ) {
            for( int i = 0; i < data.length; i++ ) {
                this.data[i] = new Object[]{x[i], y[i], xFormatted[i], yFormatted[i], r[i]};
            }
        } else {
            for( int i = 0; i < data.length; i++ ) {
                this.data[i] = new Object[]{x[i], y[i], xFormatted[i], yFormatted[i]};
            }
        }

        this.itemStyle.put("color", ChartOptionsBuilder.toRgbString(color));

        // Like the bar dataset, a null y value here is skipped.
        for( Double val : y ) {
            // The reference-line settings are copied only once, at the first negative y value.
            if( val != null && val < 0 ) {
                markLine.putAll( ChartOptionsBuilder.createReferenceLineSeries(theme));
                break;
            }
        }
    }

    public @Nonnull String getName() {
        return name;
    }

    public void setName(@Nonnull String name) {
        this.name = name;
    }
}
