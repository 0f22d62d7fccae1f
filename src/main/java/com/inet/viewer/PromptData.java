package com.inet.viewer;

import java.io.Serializable;

/**
 * The description of one prompt of a report as the viewer stream sends it with token 80 (see Loader.readPrompts):
 * name, subreport, prompt text, default values with descriptions, value type, flags, edit mask, limits, cascading
 * parent and display name. A prompt that the report does not use is sent as a skipped entry.
 */
public class PromptData implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean   skipThisPrompt;

    private String    name;

    private String    displayName;

    private String    subreportName;

    private String    description;

    private String[]  defaultValues;

    private String[]  defaultDescs;

    private int       type;

    private boolean   discrete;

    private boolean   range;

    private boolean   multipleAllowed;

    private boolean   changeable;

    private boolean   descOnly;

    private boolean   informix;

    private String    editMask;

    private String    minValue;

    private String    maxValue;

    private String    cascadingParent;

    /**
     * Create an entry for a prompt that is not used.
     *
     * @param aSkipThisPrompt true if the prompt is not used and must not be asked
     */
    public PromptData( boolean aSkipThisPrompt ) {
        skipThisPrompt = aSkipThisPrompt;
    }

    /**
     * Create a prompt with the values of the stream, in stream order.
     */
    public PromptData( String aName, String aSubreportName, String aDescription, String[] aDefaultValues, String[] aDefaultDescs,
                       int aReturnType, boolean isDiscrete, boolean isRange, boolean aMultipleAllowed, boolean aChangeable,
                       boolean aDescOnly, boolean aInformix, String aEditMask, String aMinValue, String aMaxValue ) {
        name = aName;
        displayName = aName;
        subreportName = aSubreportName;
        description = aDescription;
        defaultValues = aDefaultValues;
        defaultDescs = aDefaultDescs;
        type = aReturnType;
        discrete = isDiscrete;
        range = isRange;
        multipleAllowed = aMultipleAllowed;
        changeable = aChangeable;
        descOnly = aDescOnly;
        informix = aInformix;
        editMask = aEditMask;
        minValue = aMinValue;
        maxValue = aMaxValue;
    }

    /**
     * Create a prompt with its display name, e.g. for the prompt request of the engine.
     */
    public PromptData( String aName, String aDisplayName, String aSubreportName, String aDescription, String[] aDefaultValues,
                       String[] aDefaultDescs, int aReturnType, boolean isDiscrete, boolean isRange, boolean aMultipleAllowed,
                       boolean aChangeable, boolean aDescOnly, boolean aInformix, String aEditMask, String aMinValue, String aMaxValue ) {
        this( aName, aSubreportName, aDescription, aDefaultValues, aDefaultDescs, aReturnType, isDiscrete, isRange, aMultipleAllowed,
              aChangeable, aDescOnly, aInformix, aEditMask, aMinValue, aMaxValue );
        setDisplayName( aDisplayName );
    }

    /**
     * @return true if the prompt is not used and must not be asked
     */
    public boolean isSkipThisPrompt() {
        return skipThisPrompt;
    }

    /**
     * @return the name of the prompt
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name shown to the user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set the name shown to the user; null keeps the prompt name.
     *
     * @param name the display name
     */
    public void setDisplayName( String name ) {
        if( name != null ) {
            displayName = name;
        }
    }

    /**
     * @return the name of the subreport of the prompt, empty or null for the main report
     */
    public String getSubreportName() {
        return subreportName;
    }

    /**
     * @return the prompt text
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the default values as sent by the server
     */
    public String[] getDefaultValues() {
        return defaultValues;
    }

    /**
     * @return the descriptions of the default values
     */
    public String[] getDefaultDescs() {
        return defaultDescs;
    }

    /**
     * @return the value type of the prompt
     */
    public int getType() {
        return type;
    }

    /**
     * @return true if discrete values are allowed
     */
    public boolean isDiscrete() {
        return discrete;
    }

    /**
     * @return true if range values are allowed
     */
    public boolean isRange() {
        return range;
    }

    /**
     * @return true if more than one value is allowed
     */
    public boolean isMultipleAllowed() {
        return multipleAllowed;
    }

    /**
     * @return true if values other than the defaults may be entered
     */
    public boolean isChangeable() {
        return changeable;
    }

    /**
     * @return true if only the descriptions of the default values are shown
     */
    public boolean isDescOnly() {
        return descOnly;
    }

    /**
     * @return true for an Informix stored procedure prompt
     */
    public boolean isInformix() {
        return informix;
    }

    /**
     * @return the edit mask or null
     */
    public String getEditMask() {
        return editMask;
    }

    /**
     * @return the minimum value or null
     */
    public String getMinValue() {
        return minValue;
    }

    /**
     * @return the maximum value or null
     */
    public String getMaxValue() {
        return maxValue;
    }

    /**
     * @return the name of the prompt whose value restricts the values of this prompt, or null
     */
    public String getCascadingParent() {
        return cascadingParent;
    }

    /**
     * Set the name of the prompt whose value restricts the values of this prompt.
     *
     * @param p the parent prompt name or null
     */
    public void setCascadingParent( String p ) {
        cascadingParent = p;
    }
}
