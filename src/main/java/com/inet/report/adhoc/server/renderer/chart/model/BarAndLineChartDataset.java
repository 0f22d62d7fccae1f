/*
 * Holds one bar or line series, annotated for JSON serialization, where each point is an index, a
 * value and its formatted text. The series gets a single color, and it gets reference-line
 * settings as soon as any value is negative.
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
public class BarAndLineChartDataset {

    @Nonnull
    private String name;

    @Nonnull
    private Object[][] data;

    @Nonnull
    private String type;

    @Nonnull
    private Map<String, Object> itemStyle = new HashMap<>();

    @Nonnull
    private Map<String, Object> markLine = new HashMap<>();

    public BarAndLineChartDataset(boolean isBar,
                                  @Nonnull String name,
                                  @Nullable Double[] values,
                                  @Nullable String[] formattedValues,
                                  @Nonnull Color color,
                                  @Nonnull AdHocTheme theme) {

        this.name = name;

        // values and formattedValues are read pairwise by index, so formattedValues needs at least
        // values.length entries. For example, values {5.0, -2.0} give points [0, 5.0, text] and
        // [1, -2.0, text].
        this.data = new Object[values.length][];
        for( int i = 0; i < values.length; i++ ) {
            Double value = values[i];
            String formattedValue = formattedValues[i];
            this.data[i] = new Object[]{i, value, formattedValue};
        }

        this.type = isBar ? "bar" : "line";
        this.itemStyle.put("color", ChartOptionsBuilder.toRgbString(color));

        // Null entries are skipped. At the first negative value the reference-line settings are
        // copied once and the loop stops.
        nextValue:
        for( Double val : values ) {
            if( val != null && val < 0 ) {
                markLine.putAll( ChartOptionsBuilder.createReferenceLineSeries(theme));
                break nextValue;
            }
        }
    }
}
