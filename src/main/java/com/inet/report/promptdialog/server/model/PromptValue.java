package com.inet.report.promptdialog.server.model;

import com.inet.annotations.JsonData;

/**
 * A value of a prompt as the prompt dialog shows it: the value in the engine's prompt syntax and its label.
 */
@JsonData
public class PromptValue
{
    private String value;

    private String label;

    private boolean defaultValue;

    /**
     * Creates a value.
     *
     * @param value the value in the prompt syntax of the engine
     * @param label the text shown to the user
     */
    PromptValue( String value, String label )
    {
        this.value = value;
        this.label = label;
    }

    /**
     * Marks the value as one of the default values of the prompt.
     *
     * @param defaultValue true for a default value
     */
    public void setDefaultValue( boolean defaultValue )
    {
        this.defaultValue = defaultValue;
    }
}
