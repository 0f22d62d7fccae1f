package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.condition.ConfigCondition;

import java.io.Serializable;

/**
 * An option which contains a value of a {@link SelectConfigProperty}
 * 
 * @param <T>
 *            the Generic type
 */
public class SelectOption<T> implements Serializable
{

    private boolean needPlusLicense;

    private String label;

    private String labelKey;

    private T value;

    private ConfigCondition condition;

    /**
     * Standard constructor
     * 
     * @param key
     *            of the label to display in the UI
     * @param value
     *            the internal value of this option
     */
    public SelectOption( String key, T value )
    {
        // Options made this way have no condition and do not need the Plus license.
        this( key, value, null, false );
    }

    /**
     * Standard constructor
     * 
     * @param key
     *            of the label to display in the UI
     * @param value
     *            the internal value of this option
     * @param needPlusLicense
     *            if true this option requires plus license
     */
    public SelectOption( String key, T value, boolean needPlusLicense )
    {
        this( key, value, null, needPlusLicense );
    }

    /**
     * Standard constructor
     * 
     * @param key
     *            of the label to display in the UI
     * @param value
     *            the internal value of this option
     * @param selectionCondition
     *            the condition of this option
     */
    public SelectOption( String key, T value, ConfigCondition selectionCondition )
    {
        // Options made this way carry a condition but do not need the Plus license.
        this( key, value, selectionCondition, false );
    }

    /**
     * Creates an option
     * 
     * @param labelKey
     *            of the label to display in the UI
     * @param value
     *            the internal value of this option
     * @param selectionCondition
     *            the condition of this option
     * @param needPlusLicense
     *            true for Plus feature config values
     */
    public SelectOption( String labelKey, T value, ConfigCondition selectionCondition, boolean needPlusLicense )
    {
        this.labelKey = labelKey;
        this.value = value;
        this.condition = selectionCondition;
        this.needPlusLicense = needPlusLicense;
    }

    /**
     * Leaves every field at its default: no label key, no value, no condition and no license need.
     */
    private SelectOption()
    {
    }

    /**
     * @return the labelKey
     */
    public String getLabelKey()
    {
        return labelKey;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the label, or the labelKey if no label is set
     */
    public String getLabel()
    {
        // Until a resolved label is set, the raw label key is shown instead; for example, an
        // option with key "a.b" displays "a.b".
        if( label == null )
            return labelKey;
        return label;
    }

    /**
     * @return the internal value
     */
    public T getValue()
    {
        return value;
    }

    /**
     * Returns the condition of this option.
     * 
     * @return the condition
     */
    public ConfigCondition getCondition()
    {
        return condition;
    }

    /**
     * @return needPlusLicense
     */
    public boolean isNeedPlusLicense()
    {
        return needPlusLicense;
    }

    /**
     * @param needPlusLicense
     *            the needPlusLicense to set
     */
    public void setNeedPlusLicense( boolean needPlusLicense )
    {
        this.needPlusLicense = needPlusLicense;
    }

    @Override
    public String toString()
    {
        // The display label is returned, which is why it falls back to the label key when no label
        // is set.
        return getLabel();
    }

}
