/*
 * Lets an AI tool call set or clear the second grouping of a chart definition. call passes the
 * argument map to setChartCategory2, which first reports the call to the session and resolves the
 * definition named by ref. It then removes CHART_SECOND_CATEGORY when id is absent, or stores the
 * parsed group data under that key as JSON. The name, description and parameter lists describe the
 * tool to the caller, and the description limits it to charts using the two-groups grouping.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.chart.ChartGrouping;
import com.inet.report.adhoc.server.renderer.chart.ChartProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change the grouping of a chart component
 */
class ChangeChartCategory2Tool implements AITool, BaseAITool {

    /**
     * Session that reports each call, resolves the definition named by ref and hands out its
     * property map.
     */
    private final AdHocAiSession context;

    ChangeChartCategory2Tool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_chart_category2";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the chart_category2 (grouping) of a chart component for chart_grouping=" + ChartGrouping.twoGroups;
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of( refParameter, idParameter );
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        return List.of( ascParameter, timePeriodParameter, formatParameter );
    }

    /**
     * change the grouping of a chart component
     * 
     * @param params the parameters: id, ref, format
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setChartCategory2( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );
        Map<RendererPropertyKey<?>, String> properties = context.resolveDefinition( ref ).getProperties();

        // A missing or null id means "clear the grouping". The ref is resolved before this check,
        // so a bad ref fails even when only a removal was asked for.
        if( params.get( "id" ) == null ) {
            // remove the grouping
            properties.remove( ChartProperties.CHART_SECOND_CATEGORY );
            return null;
        }

        GroupData group = BaseAITool.parseGroupData( params );
        // The property map holds String values only, so the GroupData built from id, sort, time
        // period and format is stored as its JSON text.
        properties.put( ChartProperties.CHART_SECOND_CATEGORY, new Json().toJson( group ) );
        // The tool gives no result text on either path; the caller only sees the change in the
        // chart's properties.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setChartCategory2( parameters );
    }

}
