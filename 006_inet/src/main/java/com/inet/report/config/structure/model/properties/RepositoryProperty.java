package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * An predefined implementation of {@link ConfigProperty} of String, used for the repository property
 */
public class RepositoryProperty extends ConfigProperty<String>
{
    /**
     * Separator between entries of the repository value string, kept public for code that splits
     * or joins entries.
     */
    public static final String ENTRY_DELIMITER = "|";

    /**
     * Separator for the parameters inside one entry; it differs from the entry separator so both
     * levels can be split apart.
     */
    public static final char PARAM_DELIMITER = ';';

    /**
     * This constructor is only for the serialization..
     */
    protected RepositoryProperty()
    {
        //
    }

    /**
     * Constructor for a repository property
     * 
     * @param configKey the config key
     */
    public RepositoryProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String value )
    {
        // Stored without splitting or checking the delimiters.
        setValue( value );
    }

    @Override
    public String getValueAsString()
    {
        return getValue();
    }

    @Override
    public String getDefaultValue()
    {
        return getConfigKey().getDefault();
    }

}
