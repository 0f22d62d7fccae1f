package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.HasActiveRepoInfo;
import com.inet.config.ConfigKey;

/**
 * A string property for report permissions which knows the active repository.
 */
public class ReportPermissionsProperty extends PermissionsPropertyWithKnownUsers<String> implements HasActiveRepoInfo
{

    /**
     * Fixed at construction; there is no setter, so a property cannot change between include and
     * exclude later.
     */
    private boolean excludePattern;

    private String repo;

    protected ReportPermissionsProperty()
    {
    }

    /**
     * Standard constructor
     * 
     * @param configKey
     *            The config key
     */
    public ReportPermissionsProperty( ConfigKey configKey )
    {
        // Properties created without the flag are include patterns.
        this( configKey, false );
    }

    /**
     * Standard constructor
     * 
     * @param configKey
     *            The config key
     * @param excludePattern
     *            the exclude pattern flag
     */
    public ReportPermissionsProperty( ConfigKey configKey, boolean excludePattern )
    {
        super( configKey );
        this.excludePattern = excludePattern;
    }

    /**
     * Returns the exclude pattern flag
     * 
     * @return the excludePattern flag
     */
    public boolean isExcludePattern()
    {
        return excludePattern;
    }

    @Override
    public void setStringValue( String stringValue )
    {
        // The value is kept as plain text, so setting and reading the string form always
        // round-trip.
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
        // The active repository is held apart from the value and has no effect on the string form
        // or the default.
        this.repo = repo;
    }

    @Override
    public String getActiveRepo()
    {
        return repo;
    }

}
