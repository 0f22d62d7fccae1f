package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to copy a configuration to a new scope and name.
 */
@JsonData
public class DuplicateConfigurationRequestData extends AbstractPostRequestData
{

    /**
     * The scope of the copy.
     */
    private int newScope;

    /**
     * The name of the copy.
     */
    private String newName;

    /**
     * The scope of the copy.
     *
     * @return the scope of the copy
     */
    public int getNewScope()
    {
        return newScope;
    }

    /**
     * The name of the copy.
     *
     * @return the name of the copy
     */
    public String getNewName()
    {
        return newName;
    }
}
