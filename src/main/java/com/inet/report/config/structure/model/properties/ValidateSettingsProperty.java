package com.inet.report.config.structure.model.properties;

/**
 * Property for validating settings.
 * 
 */
public class ValidateSettingsProperty extends ConfigProperty<String>
{
    /**
     * Type enumeration
     *
     */
    public enum TYPE
    {
        /**
         * Database settings
         */
        DATABASE,

        /**
         * Keystore settings
         */
        KEYSTORE,

        /**
         * Email settings
         */
        EMAIL;

    }

    /**
     * Fixed by the constructor and never changed afterwards; the no-argument constructor leaves it
     * null.
     */
    private TYPE type;

    protected ValidateSettingsProperty()
    {
    }

    /**
     * Standard constructor
     * 
     * @param type
     *            the property type
     */
    public ValidateSettingsProperty( TYPE type )
    {
        // No config key is passed to the parent, so the inherited key stays unset on this
        // property.
        this.type = type;
    }

    /**
     * @return the type
     */
    public TYPE getType()
    {
        return type;
    }

    /**
     * Any string passed here is discarded, and the value is never changed.
     */
    @Override
    public void setStringValue( String stringValue )
    {
        // not needed
    }

    /**
     * Always null, so this property never contributes a value to any stored configuration.
     */
    @Override
    public String getValueAsString()
    {
        // not needed
        return null;
    }

    @Override
    public String getDefaultValue()
    {
        // not needed
        return null;
    }

}
