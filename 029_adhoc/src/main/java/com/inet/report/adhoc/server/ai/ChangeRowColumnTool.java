/*
 * Lets an AI tool call add, change or remove a row grouping of a crosstab. call forwards to
 * setRowColumn, which reports the call. When id is absent it removes the component named by ref.
 * Otherwise it parses group data from id, sort order, time period and format and hands it to the
 * session under the crosstab rows key.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change a crosstab row (field)
 */
class ChangeRowColumnTool implements AITool, BaseAITool {

    /**
     * Session that reports calls, removes components and stores group data.
     */
    private final AdHocAiSession context;

    ChangeRowColumnTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_row_column";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "add/change a row of a crosstab component";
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
     * change the row field of a crosstab
     * 
     * @param params the parameters: id, ref, sort, format
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setRowColumn( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );

        // A missing or null id removes the component named by ref through the session, not a
        // single property.
        if( params.get( "id" ) == null ) {
            // remove the row
            context.removeComponent( ref );
            return null;
        }

        GroupData column = BaseAITool.parseGroupData( params );
        // The parsed group goes to the session under CROSSTAB_ROWS, and the session decides
        // whether this adds a row or changes one.
        context.setGroupData( ref, CrosstabProperties.CROSSTAB_ROWS, column );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setRowColumn( parameters );
    }

}
