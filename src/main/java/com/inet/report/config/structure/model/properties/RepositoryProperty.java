package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * A repository configuration stored as a string.
 * 
 */
public class RepositoryProperty extends ConfigProperty<String>
{
    /**
     * The delimiter between entries
     */
    public static final String ENTRY_DELIMITER = "|"; //$NON-NLS-1$

    /**
     * The param delimiter
     */
    public static final char PARAM_DELIMITER = ';';

    protected RepositoryProperty()
    {
    }

    /**
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     */
    public RepositoryProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String stringValue )
    {
        // The whole repository string is stored unparsed; splitting on the delimiters happens
        // elsewhere.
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
        // The key's default text is returned unchanged, so a key without a default gives null.
        return getConfigKey().getDefault();
    }

}
