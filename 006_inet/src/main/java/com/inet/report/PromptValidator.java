/*
 * Decides whether a report engine and its direct child engines can run with their current prompt
 * field values. If the configured prompt behavior is NEVER_PROMPT, it does nothing. Otherwise it
 * scans each engine that is not on demand, one engine at a time. Each required field without a
 * value is filled from its matching prompt when that prompt has exactly one default value and is
 * not editable. The names of any fields still open are reported in a PromptRequestWarning. If an
 * engine passes, its set range fields then get their range value.
 */
package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.Prompt;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Class for prompt related validations of a report engine and its child engines.
 */
public class PromptValidator
{

    /**
     * If this key is set, no validation is done.
     *
     */
    private static final ConfigValue<Boolean> neverPrompt = new ConfigValue<Boolean>( ConfigKey.PROMPT_BEHAVIOR )
    {

        @Override
        protected Boolean convert( @Nonnull
        String strValue ) throws IllegalArgumentException
        {
            // Exact, case-sensitive match, unlike the case-insensitive check in takeDefaultValues.
            return Boolean.valueOf( strValue.equals( "NEVER_PROMPT" ) );
        }
    };

    static final ConfigValue<Boolean> takeDefaultValues = new ConfigValue<Boolean>( ConfigKey.PROMPT_BEHAVIOR )
    {

        @Override
        protected Boolean convert( @Nonnull
        String strValue ) throws IllegalArgumentException
        {
            return Boolean.valueOf( strValue.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" ) );
        }
    };

    private static final ConfigValue<Boolean> allowParamPrompt = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_PROMPT );

    /**
     * do prompt validation on the engine and its child engines
     *
     * @param node The engine to test.
     * @param props the refresh properties, may be null
     * @param searchPrompts if the prompts should be passed to the thrown warning
     * @throws ReportException if prompting is disabled but a prompt value is required.
     * @throws PromptRequestWarning if the engine has still prompt fields without values filled.
     */
    public static void validatePrompts( AbstractReportEngine node, Properties props, boolean searchPrompts )
        throws ReportException, PromptRequestWarning
    {
        // This skips every check, including the range value step at the end.
        if( neverPrompt.get() )
        {
            return;
        }

        String promptonrefresh = "false";
        if( props != null )
        {
            promptonrefresh = props.getProperty( "promptonrefresh", "false" );
        }

        // When forced, every required field counts as missing even if it already has a value. For
        // example, promptonrefresh=1 asks again for fields that are already filled.
        boolean both = promptonrefresh.equals( "true" ) || promptonrefresh.equals( "1" );

        ArrayList<AbstractReportEngine> nodes = new ArrayList<AbstractReportEngine>();
        nodes.add( node );
        // Only direct children are added, so engines nested below them are not visited.
        if( node.childEngines != null )
        {
            nodes.addAll( node.childEngines );
        }

        Prompt[] prompts = null;
        for( int j = 0; j < nodes.size(); j++ )
        {
            AbstractReportEngine current = nodes.get( j );
            if( !current.isOnDemand() )
            {
                PromptField[] promptFields = current.getPromptFields();
                if( promptFields == null )
                {
                    continue;
                }
                // Reset for each engine, so a warning names only the fields of the first engine
                // that fails.
                String error = "";
                for( int i = 0; i < promptFields.length; i++ )
                {
                    PromptField field = promptFields[i];
                    // A field is required when it is used or is a stored procedure parameter and
                    // is not a subreport link. It then counts as missing if it has no set flag and
                    // no value, or if prompting is forced.
                    if( ( field.isUsed() || field.isParameterOfStoredProcedure() ) && !field.isSubreportLink()
                        && ( ( !field.valueSet && field.getValue() == null ) || both ) )
                    {
                        // This fails as soon as one field is missing, before any default value is
                        // tried.
                        if( !allowParamPrompt.get() )
                        {
                            throw ReportExceptionFactory.createReportException( ReportErrorCode.DisabledPrompts );
                        }
                        if( prompts == null )
                        {
                            // Loaded once, from the top-level engine, and reused by name for the
                            // fields of child engines.
                            prompts = Engine.getPrompts( node );
                        }
                        boolean autmaticSet = false;
                        for( Prompt prompt : prompts )
                        {
                            if( Objects.equals( prompt.getName(), field.getName() ) )
                            {
                                String[] val = prompt.getDefaultValues();
                                // Only a single, fixed default is applied automatically. A prompt
                                // with two defaults, or an editable one, leaves the field name in
                                // the error.
                                if( !prompt.isEditable() && val.length == 1 )
                                {
                                    field.setPromptValueAsFormula( val[0] );
                                    prompt.setValue( val[0] );
                                    prompt.setIsValueSet( true );
                                    autmaticSet = true;
                                    break;
                                }
                            }
                        }
                        if( !autmaticSet )
                        {
                            if( !StringFunctions.isEmpty( error ) )
                            {
                                // The names build up as a comma-separated list, for example "A,B".
                                error += ',';
                            }
                            error += field.getName();
                        }
                    }
                }
                if( !StringFunctions.isEmpty( error ) )
                {
                    // prompts cannot be null here, because a name is added to the error only after
                    // prompts have been loaded.
                    throw new PromptRequestWarning( error, -601,
                                                    searchPrompts
                                                                  ? prompts
                                                                  : new Prompt[0] );
                }

                // Runs only after every required field of this engine has a value.
                for( int i = 0; i < promptFields.length; i++ )
                {
                    PromptField field = promptFields[i];
                    if( ( field.isUsed() || field.isParameterOfStoredProcedure() ) && !field.isSubreportLink()
                        && field.valueSet && field.range )
                    {
                        field.setRangeValue( field.getValue() );
                    }
                }
            }
        }
    }
}
