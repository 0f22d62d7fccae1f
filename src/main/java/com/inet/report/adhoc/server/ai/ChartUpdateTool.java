/*
 * Implements the "chart_update" AI tool, which merges requested changes into the chart properties
 * of an existing ad-hoc component. call passes the arguments to updateChart. updateChart records
 * the call with the host, converts the component to a chart, resolves it, and then handles each
 * optional argument on its own, writing plain values and JSON-serialized group and data field
 * values into the component's property map. Stored JSON is read back by the read helpers and
 * merged with the supplied fields by buildGroupData and buildDataField; an object without an id
 * removes the stored value instead. Column ids are matched case-insensitively against the host's
 * field options, and filter changes are handed to ChangeFilterTool.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.SummaryField.SummaryOperations;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn.ValueFormat;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.chart.ChartType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Updates chart-specific properties on an existing chart component.
 */
class ChartUpdateTool implements AITool, BaseAITool {

    /**
     * Offers every ChartType constant as an allowed value; updateChart checks the string with
     * ChartType.valueOf, so it must match a constant name exactly, including case.
     */
    @Nonnull
    private static final ParameterDescription chartTypeParameter = new ParameterDescription("type",
                                                                                           "Chart type (set only when changing)", ParameterType.string,
                                                                                           ChartType.values());

    /**
     * Inside the object, id is required and asc, timePeriod and format are optional. Because
     * buildGroupData returns null without an id, a category object that omits id removes the
     * stored category rather than leaving it unchanged.
     */
    @Nonnull
    private static final ParameterDescription categoryParameter = new ParameterDescription(
                                                                                           "category", "Primary grouping. Provide only fields you want to change.", AITool.ParameterType.object,
                                                                                           List.of(new ParameterDescription("id", "Column id", ParameterType.string)),
                                                                                           List.of(new ParameterDescription("asc", "Ascending sort order", ParameterType.bool),
                                                                                                   new ParameterDescription("timePeriod", "Time period for date/time columns",
                                                                                                                            AITool.ParameterType.string, GroupData.TimePeriod.values()),
                                                                                                   new ParameterDescription("format", "Format for the values",
                                                                                                                            AITool.ParameterType.string, ValueFormat.values())));

    /**
     * Same shape as category but stored under the second category key; the same removal happens
     * when id is omitted.
     */
    @Nonnull
    private static final ParameterDescription category2Parameter = new ParameterDescription("category2",
                                                                                           "Secondary grouping for two-group charts. Provide only fields you want to change.",
                                                                                           ParameterType.object,
                                                                                           List.of(new ParameterDescription("id", "Column id", ParameterType.string)),
                                                                                           List.of(new ParameterDescription("asc", "Ascending sort order", ParameterType.bool),
                                                                                                   new ParameterDescription("timePeriod", "Time period for date/time columns",
                                                                                                                            AITool.ParameterType.string,
                                                                                                                            GroupData.TimePeriod.values()),
                                                                                                   new ParameterDescription("format", "Format for the values",
                                                                                                                            AITool.ParameterType.string, ValueFormat.values())));

    /**
     * Each array entry is merged with the existing data field whose column key matches its id, or
     * appended as a new field. The format list here names only numeric formats, but buildDataField
     * accepts any ValueFormat constant name. The nested summary object is converted by
     * BaseAITool.parseSummary.
     */
    @Nonnull
    private static final ParameterDescription seriesParameter = new ParameterDescription(
                                                                                        "series", "Add or modify one or more series to group on. Merge per-series by id. Don't forget which summary operation you want!",
                                                                                        AITool.ParameterType.objectarray,
                                                                                        List.of(new ParameterDescription("id", "Column id for the series", ParameterType.string)),
                                                                                        List.of(new ParameterDescription("format", "Format for numeric values", ParameterType.string,
                                                                                                                         new Object[] { ValueFormat.NUMBER_FORMAT_INTEGER, ValueFormat.NUMBER_FORMAT_INTEGER_PLAIN, ValueFormat.NUMBER_FORMAT_FRACTIONAL,
                                                                                                                         ValueFormat.NUMBER_FORMAT_CURRENCY, ValueFormat.NUMBER_FORMAT_PERCENT_INTEGER,
                                                                                                                         ValueFormat.NUMBER_FORMAT_PERCENT_FRACTIONAL }),
                                                                                                new ParameterDescription("summary", "Summary operation", ParameterType.object,
                                                                                                                         List.of(new ParameterDescription("sumOp", "Summary operation", ParameterType.string,
                                                                                                                                                          SummaryOperations.values())),
                                                                                                                         List.of(new ParameterDescription("sumNth",
                                                                                                                                                          "Nth value relevant for some of the summary operations", ParameterType.integer),
                                                                                                                                 new ParameterDescription("sum2nd", "Second column name relevant for some of the summary operations",
                                                                                                                                                          ParameterType.string)))));

    /**
     * A single data field rather than a list, built by buildDataField like a series entry; unlike
     * series, it allows every ValueFormat value.
     */
    @Nonnull
    private static final ParameterDescription dataXParameter = new ParameterDescription("data_x",
                                                                                        "X axis column (ONLY for scatter/bubble charts). Provide only fields to change.", ParameterType.object,
                                                                                        List.of(new ParameterDescription("id", "Column id", ParameterType.string)),
                                                                                        List.of(new ParameterDescription("format", "Format for the values", ParameterType.string,
                                                                                                                         ValueFormat.values()),
                                                                                                new ParameterDescription("summary", "Summary operation", ParameterType.object,
                                                                                                                         List.of(new ParameterDescription("sumOp", "Summary operation", ParameterType.string,
                                                                                                                                                          SummaryOperations.values())),
                                                                                                                         List.of(new ParameterDescription("sumNth",
                                                                                                                                                          "Nth value relevant for some of the summary operations", ParameterType.integer),
                                                                                                                                 new ParameterDescription("sum2nd", "Second column name relevant for some of the summary operations",
                                                                                                                                                          ParameterType.string)))));

    /**
     * Same shape and merge rules as data_x, stored under the Y key.
     */
    @Nonnull
    private static final ParameterDescription dataYParameter = new ParameterDescription("data_y",
                                                                                        "Y axis column (ONLY for scatter/bubble charts). Provide only fields to change.", ParameterType.object,
                                                                                        List.of(new ParameterDescription("id", "Column id", ParameterType.string)),
                                                                                        List.of(new ParameterDescription("format", "Format for the values", ParameterType.string,
                                                                                                                         ValueFormat.values()),
                                                                                                new ParameterDescription("summary", "Summary operation", ParameterType.object,
                                                                                                                         List.of(new ParameterDescription("sumOp", "Summary operation", ParameterType.string,
                                                                                                                                                          SummaryOperations.values())),
                                                                                                                         List.of(new ParameterDescription("sumNth",
                                                                                                                                                          "Nth value relevant for some of the summary operations", ParameterType.integer),
                                                                                                                                 new ParameterDescription("sum2nd", "Second column name relevant for some of the summary operations",
                                                                                                                                                          ParameterType.string)))));

    /**
     * Same shape and merge rules as data_x, stored under the radius key.
     */
    @Nonnull
    private static final ParameterDescription dataRParameter = new ParameterDescription("data_r",
                                                                                        "Radius/size (ONLY for bubble charts). Provide only fields to change.", ParameterType.object,
                                                                                        List.of(new ParameterDescription("id", "Column id", ParameterType.string)),
                                                                                        List.of(new ParameterDescription("format", "Format for the values", ParameterType.string,
                                                                                                                         ValueFormat.values()),
                                                                                                new ParameterDescription("summary", "Summary operation", ParameterType.object,
                                                                                                                         List.of(new ParameterDescription("sumOp", "Summary operation", ParameterType.string,
                                                                                                                                                          SummaryOperations.values())),
                                                                                                                         List.of(new ParameterDescription("sumNth",
                                                                                                                                                          "Nth value relevant for some of the summary operations", ParameterType.integer),
                                                                                                                                 new ParameterDescription("sum2nd", "Second column name relevant for some of the summary operations",
                                                                                                                                                          ParameterType.string)))));

    /**
     * No required fields. updateChart checks each of the three keys separately, so any combination
     * present in one call is applied, whatever the wording of the description.
     */
    @Nonnull
    private static final ParameterDescription optionsParameter = new ParameterDescription("options",
                                                                                          "Set chart title OR radar fill option OR bubble size factor", ParameterType.object,
                                                                                          List.of(),
                                                                                          List.of(new ParameterDescription("chart_title", "Chart title", ParameterType.string),
                                                                                                  new ParameterDescription("chart_radar_fill", "Enable or disable radar fill (for radar charts)",
                                                                                                                           ParameterType.bool),
                                                                                                  new ParameterDescription("chart_bubble_size_modifier", "Factor for bubble size in range (0,1)",
                                                                                                                           AITool.ParameterType.number)));

    /**
     * Requires id, op and val, with val2 and join optional. updateChart does not read these
     * itself; the whole object goes unchanged to ChangeFilterTool.applyFilter.
     */
    @Nonnull
    private static final ParameterDescription filterParameter2 = new ParameterDescription("filter", "Set or change filter on the chart", ParameterType.object,
                                                                                          List.of(new ParameterDescription("id", "Column id to filter", ParameterType.string),
                                                                                                  new ParameterDescription("op", "Filter operation", ParameterType.string,
                                                                                                                           DataFilter.Operation.values()),
                                                                                                  new ParameterDescription("val", "The value to filter by", ParameterType.string)),
                                                                                          List.of(new ParameterDescription("val2", "The second value for operations with 2 values",
                                                                                                                           ParameterType.string),
                                                                                                  new ParameterDescription("join", "How to combine with existing filter expression",
                                                                                                                           ParameterType.string, new String[] { "and", "or" })));

    /**
     * Assistant that records tool calls, changes and resolves components, supplies field options
     * and builds failure exceptions; every step of updateChart goes through it.
     */
    @Nonnull
    private final AdHocAiAssistant host;

    /**
     * Creates the chart update ad-hoc tool.
     *
     * @param host the owning AI assistant
     */
    ChartUpdateTool(@Nonnull AdHocAiAssistant host) {
        this.host = host;
    }

    @Override
    @Nonnull
    public String getName() {
        // Name the model uses to call this tool.
        return "chart_update";
    }

    @Override
    @Nonnull
    public String getDescription() {
        // Text shown to the model; the merge semantics it promises are carried out by updateChart,
        // which touches only properties whose argument is present.
        return "Update structural or visual properties of a chart. Merge semantics: only provided fields are changed; omitted fields stay as-is. Only these properties are provided, do not invent new ones.";
    }

    @Override
    @Nonnull
    public List<ParameterDescription> getRequiredParameters() {
        // Only the component reference is required. refParameter is not declared in this class, so
        // it is inherited from one of the implemented interfaces.
        return List.of(refParameter);
    }

    @Override
    @Nonnull
    public List<ParameterDescription> getOptionalParameters() {
        // Every parameter listed here is read by updateChart; adding one without handling it there
        // means the model can send it and nothing happens.
        return List.of(chartTypeParameter, categoryParameter, category2Parameter, seriesParameter, dataXParameter,
                       dataYParameter, dataRParameter,
                       optionsParameter, filterParameter2);
    }

    /**
     * Applies requested changes to the target chart.
     */
    @Nullable
    public String updateChart(@Nonnull Map<String, Object> arguments) throws AIToolException {
        // The call is recorded before any change, so it is logged even if a later step fails.
        host.onToolCall(this, arguments);
        // Null when the model omits ref. A non-string value makes the cast throw
        // ClassCastException before any change is made.
        String ref = (String)arguments.get("ref");

        // The component is converted to a chart before it is resolved, so the definition edited
        // below is fetched after the conversion.
        host.changeComponentType(ref, "chart");
        AdHocDefinition component = host.resolveComponent(ref);
        // Property values are strings keyed by renderer key; all writes below go into this map,
        // with structured values stored as JSON text.
        Map<RendererPropertyKey<?>, String> beforeProps = component.getProperties();
        // One Json instance serializes every value written below.
        Json json = new Json();

        Object typeObj = arguments.get("type");
        if (typeObj != null) {
            String typeStr = (String)typeObj;
            try {
                // valueOf only validates the name; the raw string, not the constant, is what gets
                // stored.
                ChartType.valueOf(typeStr);
                beforeProps.put(ChartRendererFactory.chartTypeKey, typeStr);
            } catch (Exception e) {
                // Any failure of valueOf becomes the host's failure exception listing the allowed
                // names. The type is the first argument handled, so nothing else from this call
                // has been applied yet.
                throw host.fail("Parameter type must be one of " + Arrays.toString(ChartType.values()));
            }
        }

        // Unchecked cast: a category that is not a JSON object throws ClassCastException here.
        Map<String, Object> category = (Map<String, Object>)arguments.get("category");
        if (category != null) {
            // The current category is read so that fields omitted from the request keep their
            // previous values.
            GroupData before = readGroupData(beforeProps, ChartRendererFactory.categoryKey);
            GroupData updated = buildGroupData(component, before, category);
            // Null means the request gave no id, so the category is dropped rather than kept.
            if (updated != null) {
                beforeProps.put(ChartRendererFactory.categoryKey, json.toJson(updated));
            } else {
                beforeProps.remove(ChartRendererFactory.categoryKey);
            }
        }
        // Handled exactly like category, using the second category key.
        Map<String, Object> category2 = (Map<String, Object>)arguments.get("category2");
        if (category2 != null) {
            GroupData before = readGroupData(beforeProps, ChartRendererFactory.secondCategoryKey);
            GroupData updated = buildGroupData(component, before, category2);
            if (updated != null) {
                beforeProps.put(ChartRendererFactory.secondCategoryKey, json.toJson(updated));
            } else {
                beforeProps.remove(ChartRendererFactory.secondCategoryKey);
            }
        }

        List<Map<String, Object>> series = (List<Map<String, Object>>)arguments.get("series");
        if (series != null) {
            // Empty when no series are stored or the stored JSON cannot be parsed, so new entries
            // are then simply appended.
            List<DataField> before = readDataFieldList(beforeProps, ChartRendererFactory.dataFieldsKey);
            for (Map<String, Object> spec : series) {
                String id = (String)spec.get("id");
                if (id == null) {
                    // Entries without an id are skipped, unlike category and data_x, where a
                    // missing id removes the stored value.
                    continue;
                }
                // The id is mapped to the option value first, so a request for "amount" finds a
                // stored field keyed "Amount" (findDataField also compares case-insensitively).
                DataField existingField = findDataField(before, resolveOptionValue(component, id));
                // Since id is non-null at this point, buildDataField returns a field here.
                DataField updated = buildDataField(component, existingField, spec);
                if (updated != null) {
                    if (existingField != null) {
                        // Replacing at the old index keeps the order of existing series; indexOf
                        // finds the position of the instance returned by findDataField.
                        before.set(before.indexOf(existingField), updated);
                    } else {
                        // Ids with no matching field are appended, so new series come after
                        // existing ones.
                        before.add(updated);
                    }
                }
            }
            // The list is written back even if every entry was skipped. If the stored JSON could
            // not be parsed, the result holds only the entries from this request.
            beforeProps.put(ChartRendererFactory.dataFieldsKey, json.toJson(before));
        }

        Map<String, Object> dataX = (Map<String, Object>)arguments.get("data_x");
        if (dataX != null) {
            // The previous X field supplies defaults for format and summary when the request omits
            // them.
            DataField before = readDataField(beforeProps, ChartRendererFactory.dataXKey);
            DataField updated = buildDataField(component, before, dataX);
            // A missing id yields null and removes the X field.
            if (updated != null) {
                beforeProps.put(ChartRendererFactory.dataXKey, json.toJson(updated));
            } else {
                beforeProps.remove(ChartRendererFactory.dataXKey);
            }
        }
        Map<String, Object> dataY = (Map<String, Object>)arguments.get("data_y");
        if (dataY != null) {
            // Same merge and removal rules as data_x, using the Y key.
            DataField before = readDataField(beforeProps, ChartRendererFactory.dataYKey);
            DataField updated = buildDataField(component, before, dataY);
            if (updated != null) {
                beforeProps.put(ChartRendererFactory.dataYKey, json.toJson(updated));
            } else {
                beforeProps.remove(ChartRendererFactory.dataYKey);
            }
        }
        Map<String, Object> dataR = (Map<String, Object>)arguments.get("data_r");
        if (dataR != null) {
            // Same merge and removal rules as data_x, using the radius key.
            DataField before = readDataField(beforeProps, ChartRendererFactory.dataRKey);
            DataField after = buildDataField(component, before, dataR);
            if (after != null) {
                beforeProps.put(ChartRendererFactory.dataRKey, json.toJson(after));
            } else {
                beforeProps.remove(ChartRendererFactory.dataRKey);
            }
        }

        Map<String, Object> options = (Map<String, Object>)arguments.get("options");
        // Each option is applied only when present; the others stay as they are.
        if (options != null) {
            Object title = options.get("chart_title");
            if (title != null) {
                // Stored as the value's text, so a non-string title is kept as its string form.
                beforeProps.put(ChartRendererFactory.titleKey, title.toString());

            }
            Object fill = options.get("chart_radar_fill");
            if (fill != null) {
                // parseBoolean may return null for values it cannot read, in which case the fill
                // setting is left unchanged.
                Boolean fillBool = BaseAITool.parseBoolean(fill);
                if (fillBool != null) {
                    beforeProps.put(ChartRendererFactory.radarFillKey, fillBool.toString());
                }
            }
            Object bubbleSize = options.get("chart_bubble_size_modifier");
            if (bubbleSize != null) {
                // Stored as the number's text; the (0,1) range in the parameter description is not
                // checked here.
                beforeProps.put(ChartRendererFactory.bubbleSizeModifierKey, bubbleSize.toString());

            }
        }
        Map<String, Object> filter = (Map<String, Object>)arguments.get("filter");
        // The filter does not go through beforeProps; ChangeFilterTool applies it to the component
        // named by ref, and only when ref was given.
        if (filter != null && ref != null) {
            ChangeFilterTool.applyFilter(host, ref, filter);
        }
        // Success returns null; failures reach the caller only as thrown exceptions.
        return null;
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed, so buildGroupData
     * falls back to defaults instead of failing.
     */
    @Nullable
    private GroupData readGroupData(@Nonnull Map<RendererPropertyKey<?>, String> props, @Nonnull RendererPropertyKey<GroupData> key) {
        String raw = props.get(key);
        if (raw == null) {
            return null;
        }
        try {
            return new Json().fromJson(raw, GroupData.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same contract as readGroupData, for a single data field: null when absent or unparseable.
     */
    @Nullable
    private DataField readDataField(@Nonnull Map<RendererPropertyKey<?>, String> props, @Nonnull RendererPropertyKey<DataField> key) {
        String raw = props.get(key);
        if (raw == null) {
            return null;
        }
        try {
            return new Json().fromJson(raw, DataField.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Never returns null. The fallback results are new ArrayLists, so updateChart can add entries
     * to them.
     */
    @Nonnull
    private List<DataField> readDataFieldList(@Nonnull Map<RendererPropertyKey<?>, String> props, @Nonnull RendererPropertyKey<DataField[]> key) {
        String raw = props.get(key);
        if (raw == null) {
            return new ArrayList<>();
        }
        try {
            // The Type array gives the element class for the generic List, so the entries are
            // parsed as DataField.
            List<DataField> list = (List<DataField>)new Json().fromJson(raw, List.class, new Type[] { DataField.class });
            return list != null ? list : new ArrayList<>();
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the first field whose column key equals columnKey ignoring case, skipping fields
     * without a key, or null if none matches.
     */
    @Nullable
    private DataField findDataField(@Nonnull List<DataField> fields, @Nonnull String columnKey) {
        for (DataField f : fields) {
            String key = f.getColumnKey();
            if (key != null && key.equalsIgnoreCase(columnKey)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Resolves an id to the canonical option value or returns the raw value if no option matches.
     */
    @Nonnull
    private String resolveOptionValue(@Nonnull AdHocDefinition component, @Nonnull String id) {
        // Returns the first option value equal to id ignoring case; for example, "region" becomes
        // "Region" when an option has that value. Ids without a match pass through unchanged, so
        // unknown columns are not rejected here.
        for (SelectOption option : host.getFieldOptions(component)) {
            String value = option.getValue();
            if (value != null && value.equalsIgnoreCase(id)) {
                return value;
            }
        }
        return id;
    }

    /**
     * Builds a new GroupData from the request, taking the previous group's values for omitted
     * fields; returns null only when the request has no id.
     */
    @Nullable
    private GroupData buildGroupData(@Nonnull AdHocDefinition component, @Nullable GroupData before, @Nonnull Map<String, Object> group) {
        String id = (String)group.get("id");
        if (id == null) {
            return null;
        }
        String resolvedId = resolveOptionValue(component, id);
        Boolean asc = BaseAITool.parseBoolean(group.get("asc"));
        // asc true gives ASCENDING and false gives DESCENDING. A missing or unreadable value keeps
        // the previous order, or ASCENDING when there is no previous group.
        SortOrder sortOrder = asc != null ? (asc ? SortOrder.ASCENDING : SortOrder.DESCENDING)
                                          : (before != null ? before.getSortOrder() : SortOrder.ASCENDING);
        GroupData.TimePeriod timePeriod = null;
        Object timePeriodObj = group.get("timePeriod");
        if (timePeriodObj != null) {
            try {
                // A timePeriod name that does not match a constant leaves the period null, which
                // drops any previous period, while a bad format name below keeps the previous
                // format.
                timePeriod = GroupData.TimePeriod.valueOf((String)timePeriodObj);
            } catch (Exception ignored) {
                //ok
            }
        } else if (before != null) {
            timePeriod = before.getTimePeriod();
        }

        // Format precedence: a valid requested name, then the previous format, then UNFORMATTED.
        ValueFormat valueFormat;
        Object formatObj = group.get("format");
        if (formatObj != null) {
            try {
                valueFormat = ValueFormat.valueOf((String)formatObj);
            } catch (Exception ignored) {
                valueFormat = before != null ? before.getValueFormat() : ValueFormat.UNFORMATTED;
            }
        } else if (before != null) {
            valueFormat = before.getValueFormat();
        } else {
            valueFormat = ValueFormat.UNFORMATTED;
        }
        // The id is always replaced by the resolved id, even when only sort or format was meant to
        // change.
        return new GroupData(resolvedId, sortOrder, timePeriod, valueFormat);
    }

    /**
     * Merges a data field request with the previous field; returns null only when the request has
     * no id.
     */
    @Nullable
    private DataField buildDataField(@Nonnull AdHocDefinition component, @Nullable DataField before, @Nonnull Map<String, Object> spec) {
        String id = (String)spec.get("id");
        if (id == null) {
            return null;
        }
        String resolvedId = resolveOptionValue(component, id);
        // Same precedence as for groups: a valid requested name, then the previous format, then
        // UNFORMATTED.
        ValueFormat format;
        Object formatObj = spec.get("format");
        if (formatObj != null) {
            try {
                format = ValueFormat.valueOf((String)formatObj);
            } catch (Exception ignored) {
                format = before != null ? before.getValueFormat() : ValueFormat.UNFORMATTED;
            }
        } else if (before != null) {
            format = before.getValueFormat();
        } else {
            format = ValueFormat.UNFORMATTED;
        }
        SummaryOperation summaryOp = null;
        // Raw Map: the summary object is passed untyped to parseSummary.
        Map summaryObj = (Map)spec.get("summary");
        if (summaryObj != null) {
            // If the summary cannot be parsed, the previous field's operation is kept when there
            // is one.
            summaryOp = BaseAITool.parseSummary(summaryObj);
            if (summaryOp == null && before != null) {
                summaryOp = before.getSummaryOperation();
            }
        } else {
            if (before != null) {
                summaryOp = before.getSummaryOperation();
            }
        }
        if (summaryOp == null) {
            // When neither the request nor a previous field supplies an operation, a fixed default
            // summary operation is used, so the field always has one.
            summaryOp = new SummaryOperation(6, 0, null);
        }
        return new DataField(resolvedId, summaryOp, format);
    }

    /**
     * AITool entry point; the untyped argument map goes straight to updateChart.
     */
    @Override
    @Nullable
    public Object call(@Nonnull Map map) throws AIToolException {
        return updateChart(map);
    }
}
