package com.inet.report.prompt;

import java.io.Serializable;

/**
 * Container for the data of a prompt.
 */
public class Prompt implements Serializable
{

    /**
     * RANGE and ARRAY are single bits (128 is bit 7, 256 is bit 8), so they can be combined with |
     * and tested with & without overlapping.
     */
    public static final int RANGE = 128;

    public static final int ARRAY = 256;


    private String name = null;

    private String displayName = null;

    /**
     * Unlike name and displayName, this starts as the empty string, so getSubreportName returns ""
     * and not null until it is set.
     */
    private String subreportName = "";

    private String promptText = null;

    private String value = null;

    /**
     * Stays null until set. The getter and setter pass the array reference through without
     * copying, so a caller's later changes to the array show up here.
     */
    private String[] defaultValues = null;

    private int valueType;

    /**
     * Kept apart from valueType; neither setter touches the other field.
     */
    private int valueTypeNewProt;

    /**
     * Prompts start out editable; every other flag here starts false.
     */
    private boolean isEditable = true;

    private boolean onlyDescs = false;

    /**
     * Starts as the empty string, not null.
     */
    private String editMask = "";

    /**
     * Both bounds are stored as text and are null until set; the setters enforce no ordering
     * between min and max.
     */
    private String minValue = null;

    private String maxValue = null;

    /**
     * Starts as an empty array, so callers can iterate without a null check unless setDescs(null)
     * is called.
     */
    private String[] descs = new String[0];

    /**
     * discrete, range and multi are independent; setting one never clears another.
     */
    private boolean discrete = false;

    private boolean range = false;

    private boolean multi = false;

    private boolean notUsed = false;

    private boolean informixPrompt = false;

    private String cascadingParent = null;

    private boolean valueSet = false;

    /** Prompt text. */
    public String getPromptText()
    {
        return promptText;
    }

    /** Prompt text. */
    public void setPromptText( String promptText )
    {
        this.promptText = promptText;
    }

    /** Value. */
    public String getValue()
    {
        return value;
    }

    /** Value. */
    public void setValue( String value )
    {
        this.value = value;
    }

    /** Default values. */
    public String[] getDefaultValues()
    {
        return defaultValues;
    }

    /** Default values. */
    public void setDefaultValues( String[] defaultValue )
    {
        this.defaultValues = defaultValue;
    }

    /** Type of the value. */
    public int getValueType()
    {
        return valueType;
    }

    /** Type of the value. */
    public void setValueType( int valueType )
    {
        this.valueType = valueType;
    }

    /** Type of the value. */
    public int getValueTypeNewProt()
    {
        return valueTypeNewProt;
    }

    /** Type of the value. */
    public void setValueTypeNewProt( int valueTypeNewProt )
    {
        this.valueTypeNewProt = valueTypeNewProt;
    }

    /** Flag for editable value. */
    public boolean isEditable()
    {
        return isEditable;
    }

    /** Flag for editable value. */
    public void setEditable( boolean isEditable )
    {
        this.isEditable = isEditable;
    }

    /** Flag if only predefined descriptions can be used. */
    public boolean isOnlyDescs()
    {
        return onlyDescs;
    }

    /** Flag if only predefined descriptions can be used. */
    public void setOnlyDescs( boolean onlyDescs )
    {
        this.onlyDescs = onlyDescs;
    }

    /** Edit mask. */
    public String getEditMask()
    {
        return editMask;
    }

    /** Edit mask. */
    public void setEditMask( String editMask )
    {
        this.editMask = editMask;
    }

    /** Minimum value of range prompt. */
    public String getMinValue()
    {
        return minValue;
    }

    /** Minimum value of range prompt. */
    public void setMinValue( String minValue )
    {
        this.minValue = minValue;
    }

    /** Maximum value of range prompt. */
    public String getMaxValue()
    {
        return maxValue;
    }

    /** Maximum value of range prompt. */
    public void setMaxValue( String maxValue )
    {
        this.maxValue = maxValue;
    }

    /** Descriptions of values. */
    public String[] getDescs()
    {
        return descs;
    }

    /** Descriptions of values. */
    public void setDescs( String[] descs )
    {
        this.descs = descs;
    }

    /** Flag about discrete prompt. */
    public boolean isDiscrete()
    {
        return discrete;
    }

    /** Flag about discrete prompt. */
    public void setDiscrete( boolean discrete )
    {
        this.discrete = discrete;
    }

    /** Flag about range prompt. */
    public boolean isRange()
    {
        return range;
    }

    /** Flag about range prompt. */
    public void setRange( boolean range )
    {
        this.range = range;
    }

    /** Flag if multiple values are possible for this prompt. */
    public boolean isMulti()
    {
        return multi;
    }

    /** Flag if multiple values are possible for this prompt. */
    public void setMulti( boolean multi )
    {
        this.multi = multi;
    }

    /** Flag if this prompt is not used. */
    public boolean isNotUsed()
    {
        return notUsed;
    }

    /** Flag if this prompt is not used. */
    public void setNotUsed( boolean notUsed )
    {
        this.notUsed = notUsed;
    }

    /** Flag for an Informix prompt. */
    public boolean isInformixPrompt()
    {
        return informixPrompt;
    }

    /** Flag for an Informix prompt. */
    public void setInformixPrompt( boolean informixPrompt )
    {
        this.informixPrompt = informixPrompt;
    }

    /** Name of cascading parent prompt. */
    public void setCascadingParent( String cascadingParent )
    {
        this.cascadingParent = cascadingParent;
    }

    /** Name of cascading parent prompt. */
    public String getCascadingParent()
    {
        return this.cascadingParent;
    }

    /**
     * set the Display Name
     */
    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    /**
     * @return the Display Name of the Prompt
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * set the Name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the Name of the Prompt
     */
    public String getName()
    {
        return name;
    }

    /**
     * set the subreport name
     */
    public void setSubreportName( String subreportName )
    {
        this.subreportName = subreportName;
    }

    /**
     * @return the subreport name
     */
    public String getSubreportName()
    {
        return subreportName;
    }

    /** Whether a value was set for the prompt, also a null value. */
    public void setValueSet( boolean valueSet )
    {
        this.valueSet = valueSet;
    }

    /** @return true if a value was set for the prompt, also a null value */
    public boolean isValueSet()
    {
        return valueSet;
    }
}
