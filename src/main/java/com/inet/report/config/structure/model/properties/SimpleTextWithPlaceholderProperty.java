package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * A text property with a client placeholder.
 * 
 */
public class SimpleTextWithPlaceholderProperty extends ConfigProperty<String>
{

    /**
     * The label key is fixed by the constructor; the resolved label is set later and stays null
     * until then.
     */
    private String placeholderLabelKey, placeholderLabel;

    protected SimpleTextWithPlaceholderProperty()
    {
    }

    /**
     * Standard constructor
     * 
     * @param configKey
     *            The config key
     * @param placeholderLabelKey
     *            The label key
     */
    public SimpleTextWithPlaceholderProperty( ConfigKey configKey, String placeholderLabelKey )
    {
        super( configKey );
        // The placeholder is stored only as a key; setPlaceholderLabel supplies the resolved text.
        this.placeholderLabelKey = placeholderLabelKey;
    }

    @Override
    public void setStringValue( String stringValue )
    {
        // The placeholder plays no part in the value, which is stored as given.
        setValue( stringValue );
    }

    @Override
    public String getValueAsString()
    {
        return getValue();
    }

    @Override
    public String getDefaultValue()
    {
        // The placeholder is not a default; the default comes only from the key.
        return getConfigKey().getDefault();
    }

    /**
     * The key of the placeholder label.
     * 
     * @return the placeholderLabelKey
     */
    public String getPlaceholderLabelKey()
    {
        return placeholderLabelKey;
    }

    /**
     * @param placeholderLabel
     *            the placeholderLabel to set
     */
    public void setPlaceholderLabel( String placeholderLabel )
    {
        this.placeholderLabel = placeholderLabel;
    }

    /**
     * @return the placeholderLabel
     */
    public String getPlaceholderLabel()
    {
        return placeholderLabel;
    }
}
