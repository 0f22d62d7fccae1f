package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.HasActiveRepoInfo;

/**
 * An predefined implementation of {@link ConfigProperty} of String, used for permissions
 */
public class ReportPermissionsProperty extends PermissionsPropertyWithKnownUsers<String> implements HasActiveRepoInfo
{

    /**
     * Fixed at construction; there is no setter, and the one-argument constructor leaves it false.
     */
    private boolean excludePattern;

    /**
     * Repository prefix from HasActiveRepoInfo; null until setActiveRepo is called.
     */
    private String repo;

    /**
     * This constructor is only for the serialization..
     */
    protected ReportPermissionsProperty()
    {
        //
    }

    /**
     * Constructor for a permission property
     * 
     * @param configKey the config key
     */
    public ReportPermissionsProperty( ConfigKey configKey )
    {
        // Delegates with false, so the exclude pattern is not hidden by default.
        this( configKey, false );
    }

    /**
     * Constructor for a permission property
     * 
     * @param configKey the config key
     * @param excludePattern true if the exclude pattern should not be visible. The pattern is #xxxx. For Example #RVISUSER
     */
    public ReportPermissionsProperty( ConfigKey configKey, boolean excludePattern )
    {
        super( configKey );
        this.excludePattern = excludePattern;
    }

    /**
     * @return true if the exclude pattern should not be visible. The pattern is #xxxx. For Example #RVISUSER
     */
    public boolean isExcludePattern()
    {
        return excludePattern;
    }

    @Override
    public void setStringValue( String value )
    {
        // The value is stored without parsing, so any string including null is accepted.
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
        // The default is the raw string of the config key.
        return getConfigKey().getDefault();
    }

    @Override
    public void setActiveRepo( String repoPrefix )
    {
        this.repo = repoPrefix;
    }

    @Override
    public String getActiveRepo()
    {
        return repo;
    }

}
