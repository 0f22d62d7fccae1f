/*
 * Lets an AI tool call set or clear the data field that drives bubble size in a chart definition.
 * call forwards to setChartDataR, which reports the call, resolves the definition named by ref,
 * and then removes CHART_DATA_R when id is absent or stores the parsed data field there as JSON.
 * Format and summary are optional and feed the data field parsing.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.chart.ChartProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change the radius of bubble charts
 */
class ChangeChartDataRTool implements AITool, BaseAITool {

    /**
     * Session that reports each call and resolves the definition named by ref.
     */
    private final AdHocAiSession context;

    ChangeChartDataRTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_chart_data_r";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Set the chart_data_r (radius/size) of a chart component of type bubble.";
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of( refParameter, idParameter );
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        return List.of( formatParameter, summaryParameter );
    }

    /**
     * @param params the parameters: id, ref, format
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setChartDataR( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );
        Map<RendererPropertyKey<?>, String> properties = context.resolveDefinition( ref ).getProperties();

        // A missing or null id clears the radius field. The ref is still resolved first, so it
        // must name a definition even for a removal.
        if( params.get( "id" ) == null ) {
            // remove the data field
            properties.remove( ChartProperties.CHART_DATA_R );
        } else {
            DataField x = BaseAITool.parseDataField( params );
            // The DataField is stored as its JSON text because property values are Strings. A
            // later call with an id overwrites it.
            properties.put( ChartProperties.CHART_DATA_R, new Json().toJson( x ) );
        }
        // Both branches return null, so the tool reports no result text.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setChartDataR( parameters );
    }

}
