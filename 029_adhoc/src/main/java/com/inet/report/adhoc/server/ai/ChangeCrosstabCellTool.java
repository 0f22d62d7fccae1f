/*
 * Lets an AI tool call add, change or remove a value cell of a crosstab. call forwards to
 * setCrosstabCell, which reports the call. When id is absent it removes the component named by
 * ref. Otherwise it parses a data field from id, format and summary and hands it to the session
 * under the crosstab data key. The storing is left to the session.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change a crosstab cell
 */
class ChangeCrosstabCellTool implements AITool, BaseAITool {

    /**
     * Session that reports calls, removes components and stores data fields.
     */
    private final AdHocAiSession context;

    ChangeCrosstabCellTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_crosstab_cell";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "add/change a cell of a crosstab component";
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
     * change the cell field of a crosstab
     * 
     * @param params the parameters: id, ref, format
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setCrosstabCell( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );

        String id = (String)params.get( "id" );
        // A null id removes the whole component named by ref through the session; no property is
        // edited.
        if( id == null ) {
            // remove the cell
            context.removeComponent( ref );
            return null;
        }

        DataField dataField = BaseAITool.parseDataField( params );
        // The session gets ref, CROSSTAB_DATA and the parsed field, and decides whether this adds
        // a cell or changes one.
        context.setDataField( ref, CrosstabProperties.CROSSTAB_DATA, dataField );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setCrosstabCell( parameters );
    }

}
