/*
 * Lets an AI tool call set the chart type of a component. call forwards to setChartType, which
 * reports the call and checks the type name against the ChartType constants. It then has the
 * session make the component a chart, and only after that writes the type into the resolved
 * definition's properties. The allowed values offered to the caller come from the same enum used
 * for the check, so the two cannot differ.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.chart.ChartProperties;
import com.inet.report.adhoc.server.renderer.chart.ChartType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change the chart type of a chart component
 */
class ChangeChartTypeTool implements AITool, BaseAITool {

    /**
     * Lists every ChartType constant as an allowed value, so the caller is offered exactly the
     * names that valueOf later accepts.
     */
    private static final @Nonnull ParameterDescription chartTypeParameter = new ParameterDescription("type", "The chart_type of a component", ParameterType.string, ChartType.values());

    /**
     * Session that reports calls, converts component types and resolves definitions.
     */
    private final AdHocAiSession context;

    ChangeChartTypeTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_chart_type";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Sets the `chart_type` of a chart component. Applicable only to components with `type: chart`.";
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of( refParameter, chartTypeParameter );
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        return List.of(
        // No optional parameters
        );
    }

    /**
     * change the chart type (bar, column, etc.) of a chart component
     * 
     * @param params the parameters: ref, type
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setChartType( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );
        String type = (String)params.get( "type" );

        // check that the type is a valid chart type
        try {
            // Used only to validate the name. Enum.valueOf is case-sensitive; an unknown name
            // throws IllegalArgumentException and a null type throws NullPointerException, and the
            // catch handles both.
            ChartType.valueOf( type );
        } catch( Exception e ) {
            // context.error builds the exception and it is thrown here, so nothing is changed when
            // the type is invalid.
            throw context.error( "Parameter type must contains " + Arrays.toString( ChartType.values() ) );
        }

        // The component is switched to "chart" before its definition is resolved. The type is then
        // written into the definition that exists after the switch.
        context.changeComponentType( ref, "chart" );

        Map<RendererPropertyKey<?>, String> properties = context.resolveDefinition( ref ).getProperties();
        // Stores the exact name that passed validation.
        properties.put( ChartProperties.CHART_TYPE, type );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setChartType( parameters );
    }

}
