package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * A text field base property which can hold multiple text values and is displayed as a multiline textarea.
 */
public class MultiLineTextProperty extends SimpleTextProperty
{

    private boolean multiValue = false;

    /**
     * GWT
     */
    protected MultiLineTextProperty()
    {
        super();
    }

    public MultiLineTextProperty( ConfigKey key, boolean multiValue )
    {
        super( key );
        // Defaults to false for the no-arg constructor.
        this.multiValue = multiValue;
    }

    /**
     * A text field base property which can hold multiple text values and is displayed as a multiline textarea.
     *
     * @return the multiValue
     */
    public boolean isMultiValue()
    {
        // True means the field holds several values.
        return multiValue;
    }

}
