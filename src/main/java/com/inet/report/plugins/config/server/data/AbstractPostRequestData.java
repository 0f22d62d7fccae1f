package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

import java.util.Properties;

/**
 * Base of the request data that names a configuration: its scope and name, and the view the client shows of it
 * (advanced mode, search term, values the user changed but did not save yet).
 */
@JsonData
public abstract class AbstractPostRequestData
{

    /**
     * The scope of the configuration, one of the scope constants of the configuration manager.
     */
    private int configScope;

    /**
     * The name of the configuration within its scope.
     */
    private String configName;

    /**
     * True if the client shows the properties of the advanced mode too.
     */
    private boolean advanced;

    /**
     * The text the client searches for, null or empty for no search.
     */
    private String searchTerm;

    /**
     * The values the user entered and that are not saved yet, null for none.
     */
    private Properties properties;

    /**
     * The scope of the configuration.
     *
     * @return the scope of the configuration
     */
    public int getConfigScope()
    {
        return configScope;
    }

    /**
     * The name of the configuration.
     *
     * @return the name of the configuration
     */
    public String getConfigName()
    {
        return configName;
    }

    /**
     * True if the properties of the advanced mode are shown too.
     *
     * @return true if the properties of the advanced mode are shown too
     */
    public boolean isAdvanced()
    {
        return advanced;
    }

    /**
     * The search term, null or empty for none.
     *
     * @return the search term, null or empty for none
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * The values that the user entered and that differ from the stored ones, can be null.
     *
     * @return the values that the user entered and that differ from the stored ones, can be null
     */
    public Properties getProperties()
    {
        return properties;
    }
}
