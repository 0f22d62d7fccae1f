package com.inet.report.promptdialog.server.model;

import com.inet.lib.util.StringFunctions;
import com.inet.report.prompt.Prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates the models of the prompt dialog from the serializable prompts of the engine.
 */
public class PromptModelFactory
{
    /**
     * Creates the models of the used prompts, in the order of the prompts.
     *
     * @param prompts the prompts of the report
     * @param plainValues values the client already has, keyed by prompt name; they take the place of the prompt's value; may
     *            be null
     * @param engineProperties the properties of the report request the prompts were created with
     * @return the models
     */
    public static List<PromptModel> createPromptModels( Prompt[] prompts, Map<String, String> plainValues, Map<String, String> engineProperties )
    {
        List<PromptModel> models = new ArrayList<>();
        for( Prompt prompt : prompts )
        {
            if( prompt.isNotUsed() )
            {
                continue;
            }
            PromptModel model = new PromptModel( prompt.getName() );
            model.setTexts( prompt.getDisplayName(), prompt.getPromptText(), prompt.getSubreportName() );
            model.setKind( prompt.getValueTypeNewProt(), prompt.isMulti(), prompt.isDiscrete(), prompt.isRange(), prompt.isEditable(),
                           prompt.isOnlyDescs(), "password".equals( prompt.getEditMask() ) );

            List<PromptValue> defaults = new ArrayList<>();
            String[] values = prompt.getDefaultValues();
            String[] descs = prompt.getDescs();
            if( values != null )
            {
                for( int i = 0; i < values.length; i++ )
                {
                    String desc = descs != null && i < descs.length ? descs[i] : null;
                    String label;
                    if( StringFunctions.isEmpty( desc ) )
                    {
                        label = values[i];
                    }
                    else
                    {
                        label = prompt.isOnlyDescs() ? desc : values[i] + " - " + desc;
                    }
                    PromptValue value = createPromptValue( values[i], label );
                    value.setDefaultValue( true );
                    defaults.add( value );
                }
            }
            String value = prompt.getValue();
            if( plainValues != null && plainValues.containsKey( prompt.getName() ) )
            {
                value = plainValues.get( prompt.getName() );
            }
            model.setValues( prompt.getMinValue(), prompt.getMaxValue(), prompt.getCascadingParent(), value, defaults );
            models.add( model );
        }
        return models;
    }

    /**
     * Creates a value of a prompt.
     *
     * @param value the value in the prompt syntax of the engine
     * @param label the text shown to the user
     * @return the value, not marked as default value
     */
    public static PromptValue createPromptValue( String value, String label )
    {
        return new PromptValue( value, label );
    }
}
