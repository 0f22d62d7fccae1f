/*
 * Builds a single radar series, annotated for JSON serialization, with one data entry per value
 * array. Each entry keeps its raw values and formatted values as whole arrays, and colors cycle
 * through the supplied list. The area fill opacity is 0.3 when filled and 0 otherwise.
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
public class RadarChartDataset {

    @Nonnull
    private String type = "radar";

    private List<Object> data = new ArrayList<>();

    private Map<String, Object> areaStyle = new HashMap<>();

    public RadarChartDataset(@Nonnull List<@Nonnull String> names,
                             @Nonnull List<@Nullable Double[]> values,
                             @Nonnull List<@Nullable String[]> formattedValues,
                             @Nonnull List<@Nonnull Color> colors,
                             boolean filled) {

        // names and formattedValues are read at each index of values, so each must have at least
        // values.size() entries. colors wraps by modulo, for example index 5 with 2 colors takes
        // colors.get(1).
        for( int i = 0; i < values.size(); i++ ) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", names.get(i));
            map.put("value", values.get(i));
            map.put("formattedValue", formattedValues.get(i));
            map.put("itemStyle", Map.of("color", ChartOptionsBuilder.toRgbString(colors.get(i % colors.size()))));
            data.add(map);
        }

        double opacity = filled ? 0.3 : 0;
        areaStyle.put("opacity", opacity);
    }
}
