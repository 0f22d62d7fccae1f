package com.inet.report;

import java.io.Serializable;

/**
 * This class contains all information about a parameter prompt, which is
 * necessary for processing prompts
 * 
 */
class Prompt implements Serializable
{
    private static final long serialVersionUID = 2443124459602174958L;

    /**
     * Prompting range
     */
    static final int RANGE = 128;

    /**
     * Prompting array
     */
    static final int ARRAY = 256;

    private String name;
    private String displayName;

    private String subreportName = "";

    /**
     * Text of the prompt
     */
    String promptText;

    /**
     * Current value
     */
    String value;
    
    /**
     * Default values to select from.
     */
    String[] defaultValues;
    /**
     * Type of the value
     */
    int valueType;
    
    /**
     * Type displayed on screen
     */
    int valueTypeNewProt;
    
    /**
     * True if the value is editable
     */
    boolean isEditable = true;
    
    /**
     * True if you have to choose from static values, this values are
     * in descs.
     */
    boolean onlyDescs;
    
    /**
     * Edit mask for this value
     */
    String editMask = "";

    /**
     * The minimal value
     */
    String minValue;

    /**
     * The maximal value
     */
    String maxValue;
    
    /**
     * Static values
     */
    String[] descs = new String[0];
    
    /**
     * True if discrete
     */
    boolean discrete;
    
    /**
     * True if range
     */
    boolean range;
    
    /**
     * True if prompt is a multi value prompt
     */
    boolean multi;
    boolean notUsed;

    /**
     * True if field of Informix
     */
    boolean informixPrompt;
    private String cascadingParent;

    public void setCascadingParent( String parent )
    {
        cascadingParent = parent;
    }

    public String getCascadingParent()
    {
        return cascadingParent;
    }

    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setSubreportName( String subreportName )
    {
        this.subreportName = subreportName;
    }

    public String getSubreportName()
    {
        return subreportName;
    }
}
