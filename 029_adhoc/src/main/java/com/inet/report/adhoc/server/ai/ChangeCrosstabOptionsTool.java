/*
 * Lets an AI tool call change crosstab layout options in one call. call forwards to
 * setCrosstabOptions, which reports the call and resolves the definition named by ref. It then
 * writes three boolean flags through putBooleanOption. Next it turns the two grand-total placement
 * words into pairs of suppress and on-top properties. Options that are absent or not recognised
 * leave the stored values as they were.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * change crosstab options
 */
class ChangeCrosstabOptionsTool implements AITool, BaseAITool {

    /**
     * Session that reports each call and resolves the definition named by ref.
     */
    private final AdHocAiSession context;

    ChangeCrosstabOptionsTool( @Nonnull AdHocAiSession context ) {
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_crosstab_options";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Change crosstab options";
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of( refParameter );
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getOptionalParameters() {
        // The two grand-total parameters accept fixed words, which setCrosstabOptions turns into
        // two properties each instead of storing the words.
        return List.of(
            new ParameterDescription( "cells_horizontal_alignment", "Set horizontal alignment for crosstab cells", ParameterType.bool ),
            new ParameterDescription( "columns_suppress_if_empty", "Suppress columns if empty", ParameterType.bool ),
            new ParameterDescription( "column_grand_totals", "Defines the placement of the row showing the column grand totals. This is a row", ParameterType.string, new String[]{ "top", "bottom", "suppress" } ),
            new ParameterDescription( "rows_suppress_if_empty", "Suppress rows if empty", ParameterType.bool ),
            new ParameterDescription( "row_grand_totals", "Defines the placement of the column showing the row grand totals. This is a column", ParameterType.string, new String[]{ "left", "right", "suppress" } )
        );
    }

    /**
     * change the options of a crosstab
     *
     * @param params the parameters: ref
     * @return null
     * @throws AIToolException if anything fails
     */
    @Nullable
    public String setCrosstabOptions( @Nonnull Map<String, Object> params ) throws AIToolException
    {
        context.onToolCall( this, params );

        String ref = (String)params.get( "ref" );
        Map<RendererPropertyKey<?>, String> properties = context.resolveDefinition( ref ).getProperties();


        // Each flag is written only when the argument converts to a Boolean, so absent flags keep
        // their current values.
        putBooleanOption( properties, params, "cells_horizontal_alignment", CrosstabProperties.CELLS_HORIZONTAL_ALIGNMENT );
        putBooleanOption( properties, params, "columns_suppress_if_empty", CrosstabProperties.COLUMNS_SUPPRESS_IF_EMPTY );
        putBooleanOption( properties, params, "rows_suppress_if_empty", CrosstabProperties.ROWS_SUPPRESS_IF_EMPTY );

        // "suppress" sets the suppress flag and leaves the on-top flag as it was. "top" and
        // "bottom" clear suppression and set on-top to "true" or "false". Any other word matches
        // no case and changes nothing.
        Object columnGrandTotals = params.get( "column_grand_totals" );
        if( columnGrandTotals != null ) {
            switch( columnGrandTotals.toString() ) {
                case "suppress":
                    properties.put( CrosstabProperties.COLUMNS_SUPPRESS_GRAND_TOTAL, "true" );
                    break;
                case "top":
                    properties.remove( CrosstabProperties.COLUMNS_SUPPRESS_GRAND_TOTAL );
                    properties.put( CrosstabProperties.COLUMNS_SHOW_TOTALS_ON_TOP, "true" );
                    break;
                case "bottom":
                    properties.remove( CrosstabProperties.COLUMNS_SUPPRESS_GRAND_TOTAL );
                    properties.put( CrosstabProperties.COLUMNS_SHOW_TOTALS_ON_TOP, "false" );
                    break;

            }
        }

        // Same scheme for the row grand totals, with "left" mapped to on-top "true" and "right" to
        // "false". Any other word is ignored.
        Object rowGrandTotals = params.get( "row_grand_totals" );
        if( rowGrandTotals != null ) {
            switch( rowGrandTotals.toString() ) {
                case "suppress":
                    properties.put( CrosstabProperties.ROWS_SUPPRESS_GRAND_TOTAL, "true" );
                    break;
                case "left":
                    properties.remove( CrosstabProperties.ROWS_SUPPRESS_GRAND_TOTAL );
                    properties.put( CrosstabProperties.ROWS_SHOW_TOTALS_ON_TOP, "true" );
                    break;
                case "right":
                    properties.remove( CrosstabProperties.ROWS_SUPPRESS_GRAND_TOTAL );
                    properties.put( CrosstabProperties.ROWS_SHOW_TOTALS_ON_TOP, "false" );
                    break;
            }
        }

        // Returns null whether or not any option was applied.
        return null;
    }

    /**
     * Stores the Boolean named by name under key as "true" or "false". When toBoolean gives null,
     * nothing is written, so a flag is never removed here.
     */
    private void putBooleanOption( @Nonnull Map<RendererPropertyKey<?>, String> properties, @Nonnull Map<String, Object> params, @Nonnull String name, @Nonnull RendererPropertyKey<Boolean> key )
    {
        Boolean value = BaseAITool.toBoolean( params.get( name ) );
        if( value != null ) {
            properties.put( key, value.toString() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
        return setCrosstabOptions( parameters );
    }

}
