/*
 * Lets an AI tool call change one or more chart options in a single call: title, radar fill and
 * bubble size factor. call forwards to setChartOptions, which reports the call and resolves the
 * definition named by ref. It then writes only the options that are present as Strings into its
 * property map. Options that are absent keep their current values, so a call with only ref changes
 * nothing, and this tool cannot remove an option.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.chart.ChartProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change the options of a chart component
 */
class ChangeChartOptionsTool implements AITool, BaseAITool {

    /**
     * Session that reports each call and resolves the definition named by ref.
     */
    private final AdHocAiSession context;

    ChangeChartOptionsTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_chart_options";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Change chart options.";
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of( refParameter );
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        // These three names are the keys setChartOptions reads. The (0,1) range for the bubble
        // factor is only told to the caller; setChartOptions stores the value as given.
        return List.of(
            new ParameterDescription( "chart_title", "Set the chart title", ParameterType.string ),
            new ParameterDescription( "chart_radar_fill", "Enable or disable radar fill (for radar charts)", ParameterType.bool ),
            new ParameterDescription( "chart_bubble_size_modifier", "Factor for bubble size in range (0,1)", ParameterType.number )
        );
    }

    /**
     * change the options of a chart
     *
     * @param params the parameters: ref
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setChartOptions( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );
        Map<RendererPropertyKey<?>, String> properties = context.resolveDefinition( ref ).getProperties();

        // Any non-null value is stored through toString, so a non-string title is kept as its text
        // form.
        Object title = params.get( "chart_title" );
        if( title != null ) {
            properties.put( ChartProperties.CHART_TITLE, title.toString() );
        }

        // The flag is written only when toBoolean gives a non-null result; otherwise the stored
        // radar fill setting is left as it was.
        Boolean radarFill = BaseAITool.toBoolean( params.get( "chart_radar_fill" ) );
        if( radarFill != null ) {
            properties.put( ChartProperties.CHART_RADAR_FILL, radarFill.toString() );
        }

        // The factor is stored as its text, for example a Double 0.5 becomes "0.5". No parsing or
        // range check happens here.
        Object bubbleSizeModifier = params.get( "chart_bubble_size_modifier" );
        if( bubbleSizeModifier != null ) {
            properties.put( ChartProperties.CHART_BUBBLE_SIZE_MODIFIER, bubbleSizeModifier.toString() );
        }

        // Returns null whether or not any option was present.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setChartOptions( parameters );
    }

}
