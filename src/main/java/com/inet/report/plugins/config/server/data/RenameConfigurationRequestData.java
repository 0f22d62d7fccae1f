package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to rename a configuration within its scope.
 */
@JsonData
public class RenameConfigurationRequestData extends AbstractPostRequestData
{

    /**
     * The new name.
     */
    private String newName;

    /**
     * The new name.
     *
     * @return the new name
     */
    public String getNewName()
    {
        return newName;
    }
}
