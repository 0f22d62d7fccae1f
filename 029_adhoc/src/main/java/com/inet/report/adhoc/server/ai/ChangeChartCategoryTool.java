/*
 * Lets an AI tool call set or clear the first grouping of a chart definition. call forwards the
 * argument map to setChartCategory, which reports the call to the session and resolves the
 * definition named by ref. It then removes CHART_CATEGORY when id is absent, or stores the parsed
 * group data under that key as JSON. The description offers the tool for charts with one group and
 * for charts with two groups, where the second group is set by a separate tool.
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
class ChangeChartCategoryTool implements AITool, BaseAITool {

    /**
     * Session that reports each call, resolves the definition named by ref and hands out its
     * property map.
     */
    private final AdHocAiSession context;

    ChangeChartCategoryTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_chart_category";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the chart_category (grouping) of a chart component for chart_grouping:" + ChartGrouping.oneGroup + " and chart_grouping:" + ChartGrouping.twoGroups;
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
    public String setChartCategory( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );
        Map<RendererPropertyKey<?>, String> properties = context.resolveDefinition( ref ).getProperties();

        // A missing or null id clears the grouping. The ref is resolved before this check, so an
        // unknown ref fails on removals too.
        if( params.get( "id" ) == null ) {
            // remove the grouping
            properties.remove( ChartProperties.CHART_CATEGORY );
        } else {
            GroupData group = BaseAITool.parseGroupData( params );
            // The grouping is written as JSON text because the property map only keeps String
            // values; a later call with a new id replaces it.
            properties.put( ChartProperties.CHART_CATEGORY, new Json().toJson( group ) );
        }
        // Both branches reach this single return, so the tool never produces result text.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setChartCategory( parameters );
    }

}
