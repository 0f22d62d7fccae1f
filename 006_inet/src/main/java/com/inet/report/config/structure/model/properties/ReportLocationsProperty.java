package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.HasActiveRepoInfo;

/**
 * An predefined implementation of {@link ConfigProperty} of String, used for report locations
 */
public class ReportLocationsProperty extends ConfigProperty<String> implements HasActiveRepoInfo
{
    /**
     * Repository prefix set through HasActiveRepoInfo; null until setActiveRepo is called.
     */
    private String repo;

    /**
     * This constructor is only for the serialization..
     */
    protected ReportLocationsProperty()
    {
        //
    }

    /**
     * Constructor for a report locations property
     * 
     * @param configKey the config key
     */
    public ReportLocationsProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String value )
    {
        // The string is stored unchanged, so null and empty strings pass through as values.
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
        // The default is the raw string of the config key, with no parsing.
        return getConfigKey().getDefault();
    }

    @Override
    public void setActiveRepo( String repoPrefix )
    {
        // Only stored here; this class does not use the prefix to change its value.
        this.repo = repoPrefix;
    }

    @Override
    public String getActiveRepo()
    {
        return repo;
    }

}
