package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.FieldList;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Checks that the prompt values of a report and its subreports are set.
 */
public class PromptValidator {

    /**
     * Checks the parameter values for each {@link ReportRenderer}. If there is a
     * parameter value missing a PromptRequestWarning is thrown.
     *
     * @param renderer the renderer to check together with its subreport renderers
     * @param promptProperties user defined properties of parameters
     * @throws ReportException if one parameter is missing or disabled.
     */
    public static void checkPrompts( ReportRenderer renderer, Properties promptProperties ) throws ReportException {
        // disable prompting by NEVER_PROMPT
        String promptBehavior = EngineUtils.settings.get( "PromptBehavior" );
        // NEVER_PROMPT also skips the range checks below.
        if( promptBehavior != null && promptBehavior.equals( "NEVER_PROMPT" ) ) {
            return;
        }
        ArrayList<ReportRenderer> renderers = new ArrayList<ReportRenderer>();
        renderers.add( renderer );
        // Only the subreport renderers held directly by this renderer are checked.
        if( renderer.subreportRenderers != null ) {
            renderers.addAll( renderer.subreportRenderers );
        }
        for( int i = 0; i < renderers.size(); i++ ) {
            ReportRenderer tempRenderer = renderers.get( i );
            // on demand reports are skipped
            if( tempRenderer.isOnDemand() ) {
                continue;
            }
            if( tempRenderer.getPromptFields() == null || tempRenderer.getPromptFields().length == 0 ) {
                continue;
            }

            String promt = "false";
            if( promptProperties != null ) {
                promt = promptProperties.getProperty( "promptonrefresh", "false" );
            }

            // Only exactly "true" or "1" turns prompting on refresh on.
            boolean promptonRefresh = promt.equals( "true" ) || promt.equals( "1" );
            // keep only the parameters that are used
            if( promptonRefresh ) {
                // Replaces the renderer's prompt fields with the used ones before the checks.
                collectUsedPrompts( tempRenderer );
            }

            if( tempRenderer.promptFields != null ) {
                // Is there one parameter, of which we do not know the value?
                for( int j = 0; j < tempRenderer.promptFields.length; j++ ) {
                    PromptField promptField = tempRenderer.promptFields[ j ];
                    if( !promptField.isSubreportLink() ) { // prompt behaves different by linking subreport parameters.
                        // The first field without a value stops the check. With prompt on refresh,
                        // every non-linked field does, set or not. The warning lists the prompts
                        // of the top renderer.
                        if( (!promptField.valueSet && promptField.getValue() == null) || promptonRefresh ) {
                            if( !EngineUtils.getBooleanProperty( "allow.param.prompt", true ) ) {
                                throw ReportExceptionFactory.createReportException( ErrorCode.DisabledPrompts );
                            }
                            throw new PromptRequestWarning( "NeedPrompts", -601, Engine.buildPrompts( renderer ) );
                        }
                    }
                }

                // Are there any parameters, whose value range is checked?
                for( int j = 0; j < tempRenderer.promptFields.length; j++ ) {
                    PromptField promptField = tempRenderer.promptFields[ j ];
                    if( !promptField.isSubreportLink() ) { // prompt behaves different by linking subreport parameters.
                        // Range checks run only once every field has a value.
                        if( promptField.valueSet && tempRenderer.promptFields[ j ].range ) {
                            tempRenderer.promptFields[ j ].checkRangeValue( tempRenderer.promptFields[ j ].getValue() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only the prompt fields that are used or are parameters of a stored procedure.
     *
     * @param engine the renderer whose prompt fields are updated
     */
    static void collectUsedPrompts( ReportRenderer engine ) {
        if( engine.getPromptFields() == null ) {
            return;
        }
        // The order of the fields is kept, and the result may be empty when no field is used.
        FieldList promptFields = new FieldList();

        // collect all fields which are used
        for( int j = 0; j < engine.getPromptFields().length; j++ ) {
            PromptField promptField = engine.getPromptFields()[ j ];

            if( promptField.isUsed() || promptField.isParameterOfStoredProcedure() ) {
                promptFields.add( promptField );
            }
        }
        engine.promptFields = (PromptField[])promptFields.toArray( new PromptField[ promptFields.size() ] );
    }
}
