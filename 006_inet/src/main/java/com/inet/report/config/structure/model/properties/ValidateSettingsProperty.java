package com.inet.report.config.structure.model.properties;

/**
 * An predefined implementation of {@link ConfigProperty} of String, used for the validation
 */
public class ValidateSettingsProperty extends ConfigProperty<String>
{

    /**
     * type of the validation
     */
    public enum TYPE
    {
                      /** validate the connection */
                      DATABASE,
                      /** validate the keystore */
                      KEYSTORE
    }

    /**
     * Set only by constructor; null on the serialization constructor.
     */
    private TYPE type;

    /**
     * This constructor is only for the serialization..
     */
    protected ValidateSettingsProperty()
    {
        //
    }

    /**
     * Constructor for a validation property
     * 
     * @param type the type of the validation
     */
    public ValidateSettingsProperty( TYPE type )
    {
        // No config key is passed on to the base class here.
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
     * Input is ignored; this property carries no value of its own, only its type.
     */
    @Override
    public void setStringValue( String value )
    {
        // there is no String to parse
    }

    @Override
    public String getValueAsString()
    {
        // Always null, matching the ignored input in setStringValue.
        return null;
    }

    @Override
    public String getDefaultValue()
    {
        return null;
    }

}
