/*
 * Lets an AI tool call add or change a data series of a chart, or remove one. call forwards to
 * setChartSeries, which reports the call to the session. When id is absent it removes the
 * component named by ref. Otherwise it parses a data field from id, summary and number format and
 * passes it to the session under the chart data fields key. The property map is not touched here;
 * the session does the storing.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.renderer.chart.ChartProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * add or change a chart element
 */
class ChangeChartSeriesTool implements AITool, BaseAITool {

    /**
     * Session that reports calls, removes components and stores data fields.
     */
    private final AdHocAiSession context;

    ChangeChartSeriesTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_chart_series";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "add/change a chart_series of a chart component";
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        // All four parameters are required and none are optional, so every series must carry a
        // summary and a number format.
        return List.of( refParameter, idParameter, summaryParameter, numberFormatParameter );
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        return List.of(
        // No optional parameters
        );
    }

    /**
     * add or change a chart series
     *
     * @param params the parameters: ref, id, sum, format
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setChartSeries( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );

        String id = (String)params.get( "id" );
        // A null id removes the whole component named by ref through the session, rather than
        // removing a property key.
        if( id == null ) {
            // remove the series
            context.removeComponent( ref );
            return null;
        }

        DataField dataField = BaseAITool.parseDataField( params );
        // The session receives ref, CHART_DATA_FIELDS and the parsed field, and decides whether to
        // add a new series or change an existing one.
        context.setDataField( ref, ChartProperties.CHART_DATA_FIELDS, dataField );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setChartSeries( parameters );
    }

}
