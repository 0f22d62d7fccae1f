package com.inet.config;

import com.inet.annotations.PublicApi;

/**
 * This event informs {@link ConfigurationChangeListener} about a change in the ConfigurationManager.
 *
 */
@PublicApi
public class ConfigurationChangeEvent
{
    /** Constant to determine the current configuration changed */
    public final static int TYPE_CHANGE = 0;

    /** A configuration was created */
    public final static int TYPE_CREATE = 1;

    /** A configuration was modified, property changed */
    public final static int TYPE_MODIFY = 2;

    /** A configuration was deleted */
    public final static int TYPE_DELETE = 3;

    /** A configuration was imported */
    public final static int TYPE_IMPORT = 4;

    /** A configuration was copied */
    public final static int TYPE_COPY = 5;

    /** All configurations of one scope was deleted. */
    public final static int TYPE_CLEAR = 6;

    /** A configuration was added, same as {@link #TYPE_CREATE} */
    public final static int TYPE_ADD = TYPE_CREATE;

    /** The current configuration was set, same as {@link #TYPE_CHANGE} */
    public final static int TYPE_CHANGED_CURRENT = TYPE_CHANGE;

    /**
     * May be any configuration, not only the current one; see isCurrentConfiguration.
     */
    private final Configuration configuration;

    private final boolean currentConfiguration;

    private final int type;

    ConfigurationChangeEvent( Configuration cfg, boolean isCurrent, int type )
    {
        this.configuration = cfg;
        this.currentConfiguration = isCurrent;
        this.type = type;
        // Validates the type up front so getType always returns one of the TYPE constants.
        if( this.type != TYPE_CHANGE && this.type != TYPE_MODIFY && this.type != TYPE_IMPORT && this.type != TYPE_DELETE
            && this.type != TYPE_CREATE && this.type != TYPE_COPY && this.type != TYPE_CLEAR )
        {
            throw new IllegalArgumentException( "illegal type, must be one of the TYPE constants: " + this.type );
        }
    }

    /**
     * Getter for the changed configuration.
     *
     * @return the changed configuration
     */
    public Configuration getChangedConfiguration()
    {
        return configuration;
    }

    /**
     * Getter for the name of the changed configuration.
     *
     * @return the name
     */
    public String getChangedConfigurationName()
    {
        // Both getters call into the configuration, so a null configuration fails here.
        return configuration.getName();
    }

    /**
     * Getter for the scope of the changed configuration.
     *
     * @return the scope
     */
    public int getChangedConfigurationScope()
    {
        return configuration.getScope();
    }

    /**
     * Indicates the direct connection to the changed configuration. If this return true the changed configuration is
     * the configuration used by the system at this moment.<br>
     * On the contrary if this method returns false the changed configuration is not used. But that implies there is
     * already a indirect change that must also be propagated. The old current configuration was changed but the user has
     * another configuration. The application should retrieve the new current configuration from
     * {@link ConfigurationManager#getCurrent()}.
     *
     * @return true if the changed configuration is used by the application, false otherwise
     */
    public boolean isCurrentConfiguration()
    {
        return currentConfiguration;
    }

    /**
     * Get the type of the event.
     *
     * @return one of the TYPE values
     */
    public int getType()
    {
        return type;
    }
}
