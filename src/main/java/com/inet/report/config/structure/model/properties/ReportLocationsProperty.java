/*
 * Stores a report-location string unchanged in both directions, and takes its default directly
 * from the config key. It also keeps the name of the active repository, which is set and read
 * separately from the value.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.HasActiveRepoInfo;
import com.inet.config.ConfigKey;

/**
 * A string property for report locations which knows the active repository.
 */
public class ReportLocationsProperty extends ConfigProperty<String> implements HasActiveRepoInfo
{

    /**
     * The value methods never read or change this field, so it holds whatever setActiveRepo last
     * received, or null.
     */
    private String repo;

    protected ReportLocationsProperty()
    {
    }

    /**
     * Standard constructor
     * 
     * @param configKey
     *            The config key
     */
    public ReportLocationsProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String stringValue )
    {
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
        return getConfigKey().getDefault();
    }

    @Override
    public void setActiveRepo( String repo )
    {
        this.repo = repo;
    }

    @Override
    public String getActiveRepo()
    {
        return repo;
    }

}
