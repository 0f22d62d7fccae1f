/*
 * Builds one pie-type series, annotated for JSON serialization. A doughnut differs from a pie only
 * by having an inner and an outer radius instead of a single radius. Each slice pairs a label with
 * its value and formatted text, and slice colors cycle through the supplied list. Labels and label
 * lines are hidden, and the emphasis style adds a shadow.
 */
package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.renderer.chart.ChartOptionsBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class DoughnutAndPieChartDataset {

    @Nonnull
    private String name;

    @Nonnull
    private String type = "pie";

    private Map<String, Object> label = Map.of("show", false);

    private Map<String, Object> labelLine = Map.of("show", false);

    private List<String> radius = new ArrayList<>();

    private Map<String, Object> emphasis = new HashMap<>();

    private List<Object> data = new ArrayList<>();

    public DoughnutAndPieChartDataset(boolean isDoughnut,
                                      @Nonnull String name,
                                      @Nonnull List<@Nonnull String> labels,
                                      @Nullable Double[] values,
                                      @Nullable String[] formattedValues,
                                      @Nonnull List<@Nonnull Color> colors) {

        this.name = name;

        // Two entries, 40% and 70%, form a ring; the single entry 70% forms a full pie.
        if( isDoughnut ) {
            radius.add("40%");
            radius.add("70%");
        } else {
            radius.add("70%");
        }

        // labels and formattedValues are indexed with the values, so each needs at least
        // values.length entries. Colors wrap by i % colors.size(): with 3 colors, slice 4 takes
        // colors.get(1). An empty list throws ArithmeticException.
        for( int i = 0; i < values.length; i++ ) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", labels.get(i));
            map.put("value", new Object[]{values[i], formattedValues[i]});
            map.put("itemStyle", Map.of("color", ChartOptionsBuilder.toRgbString(colors.get(i % colors.size()))));
            data.add(map);
        }

        Map<String, Object> shadowBlur = new HashMap<>();
        shadowBlur.put("shadowBlur", 10);
        shadowBlur.put("shadowOffsetX", 0);
        shadowBlur.put("shadowColor", "rgba(0, 0, 0, 0.5)");

        emphasis.put("itemStyle", shadowBlur);
    }
}
