/*
 * Implements the AI tool "add_component". It checks the component "type" argument, which defaults
 * to "table", and an optional "chart_type" argument. It then asks the host assistant to add a
 * component of that type, to the page named by "page_ref" or to whatever the host picks when that
 * is null. For charts it writes the chart type into the returned definition's properties. Every
 * call is first reported through host.onToolCall, and bad arguments become AIToolException through
 * host.fail.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.chart.ChartType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add a new component to an existing page, requires that the report have at least one page.
 *
 */
class AddComponentTool implements AITool, BaseAITool {

    /**
     * Parameter used for the chart type.
     */
    @Nonnull
    private static final AITool.ParameterDescription chartTypeParameter = new AITool.ParameterDescription("chart_type",
                                                                                                         "Chart type (use if adding a chart)",
                                                                                                         AITool.ParameterType.string,
                                                                                                         com.inet.report.adhoc.server.renderer.chart.ChartType.values());

    /**
     * Owns the report being edited. All changes and error reporting go through it.
     */
    private final AdHocAiAssistant host;

    AddComponentTool(@Nonnull AdHocAiAssistant host) {
        this.host = host;
    }

    @Override
    public @Nonnull String getName() {
        return "add_component";
    }

    @Override
    public @Nonnull String getDescription() {
        return "add a new component to an existing page (only set page_ref parameter if working with multiple pages)";
    }

    @Override
    public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
        // Reuses ChangeTypeTool's type parameter, so the accepted values are the same as
        // ChangeTypeTool.TYPES.
        return List.of(ChangeTypeTool.TYPE_PARAMETER); // type of added component
    }

    @Override
    public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of(pageRefParameter, // add to specific page
                       chartTypeParameter); // chart type for charts
    }

    /**
     * The call is reported to the host before any argument checks, so rejected calls are reported
     * too.
     */
    public @Nullable String addComponent(@Nonnull Map<String, Object> map) throws AIToolException
    {
        host.onToolCall(this, map);
        String pageRef = (String)map.get("page_ref");
        String type = (String)map.get("type");
        String chartType = null;
        // A missing type falls back to "table". Any value outside ChangeTypeTool.TYPES is rejected
        // before the host is touched.
        if (type == null)
        {
            type = "table";
        }
        else if(!Set.of(ChangeTypeTool.TYPES).contains(type))
        {
            throw host.fail("Parameter type must contain " + Arrays.toString(ChangeTypeTool.TYPES));
        }
        Object obj = map.get("chart_type");
        // chart_type is considered only when type is "chart". For example, type "table" with
        // chart_type "PIE" raises no error and stores no chart type.
        if (obj != null && "chart".equals(type))
        {
            try
            {
                chartType = (String)obj;
                // valueOf is called only to validate the name; its result is discarded. A
                // non-String value throws ClassCastException, and an unknown name throws
                // IllegalArgumentException. Both end in the same failure message.
                ChartType.valueOf(chartType);
            }
            catch (Exception ex)
            {
                throw host.fail("Parameter chart_type must be one of " + Arrays.toString(ChartType.values()));
            }
        }
        // pageRef may be null here when the caller did not supply one.
        AdHocDefinition def = host.addComponent(pageRef, type);
        if (chartType != null)
        {
            // The chart type is stored as the validated enum name string.
            def.getProperties().put(ChartRendererFactory.chartTypeKey, chartType);
        }
        // The tool returns no data to the AI; its effect is the change to the report.
        return null;
    }

    @Override
    public @Nullable Object call( @Nonnull Map map ) throws AIToolException
    {
        // The raw map from the tool framework is passed on to the typed method.
        return addComponent(map);
    }
}
