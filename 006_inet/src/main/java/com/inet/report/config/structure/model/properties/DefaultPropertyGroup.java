package com.inet.report.config.structure.model.properties;

/**
 * Default {@link ConfigPropertyGroup} where a string value is storred directly in the property.
 */
public class DefaultPropertyGroup extends ConfigPropertyGroup<String>
{

    /**
     * @param key of this group
     */
    public DefaultPropertyGroup( String key )
    {
        super( key );
    }

    /**
     * GWT
     */
    @SuppressWarnings("unused")
    private DefaultPropertyGroup()
    {
        // The group starts with no key.
        super( null );
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#setStringValue(java.lang.String)
     */
    @Override
    public void setStringValue( String newValue )
    {
        // Any string is accepted; no parsing can fail.
        setValue( newValue );
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#getValueAsString()
     */
    @Override
    public String getValueAsString()
    {
        // Returns the default when no value has been set.
        return getValue();
    }

}
