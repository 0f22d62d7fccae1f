package com.inet.report.promptdialog.server.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A prompt of a report as the prompt dialog gets it: its texts, its kind and current value and its static default values.
 */
@JsonData
public class PromptModel
{
    private String name;

    private String displayName;

    private String promptText;

    private String subreportName;

    /** the value type without the range and array flags, for example 6 number, 9 date, 11 string */
    private int valueType;

    private boolean multi;

    private boolean discrete;

    private boolean range;

    private boolean editable;

    private boolean descriptionOnly;

    private boolean password;

    private String minValue;

    private String maxValue;

    private String cascadingParent;

    /** the current value in the prompt syntax of the engine, null if none */
    private String value;

    private List<PromptValue> defaultValues;

    /**
     * Creates the model; the factory fills it.
     *
     * @param name the name of the prompt
     */
    PromptModel( String name )
    {
        this.name = name;
    }

    /**
     * @return the name of the prompt, with the subreport prefix "#n#" for a prompt of a subreport
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name of the prompt whose value the default values of this prompt depend on, or null
     */
    public String getCascadingParent()
    {
        return cascadingParent;
    }

    /**
     * Sets the texts of the prompt.
     */
    void setTexts( String displayName, String promptText, String subreportName )
    {
        this.displayName = displayName;
        this.promptText = promptText;
        this.subreportName = subreportName;
    }

    /**
     * Sets the kind of the prompt.
     */
    void setKind( int valueType, boolean multi, boolean discrete, boolean range, boolean editable, boolean descriptionOnly, boolean password )
    {
        this.valueType = valueType;
        this.multi = multi;
        this.discrete = discrete;
        this.range = range;
        this.editable = editable;
        this.descriptionOnly = descriptionOnly;
        this.password = password;
    }

    /**
     * Sets the limits, the parent, the current value and the default values.
     */
    void setValues( String minValue, String maxValue, String cascadingParent, String value, List<PromptValue> defaultValues )
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.cascadingParent = cascadingParent;
        this.value = value;
        this.defaultValues = defaultValues;
    }
}
