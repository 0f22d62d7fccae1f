package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

/**
 * Request object to duplicate a given comparison profile.
 */
@JsonData
public class DuplicateProfileRequest
{

    /**
     * Kept as a String, unlike the GUID fields of the other profile requests.
     */
    private String guid;

    private String configname;

    /**
     * Defaults to false when the client leaves the field out.
     */
    private boolean rename = false;

    /**
     * @return the guid
     */
    public String getGuid()
    {
        return guid;
    }

    /**
     * @return name for the configuration
     */
    public String getConfigname()
    {
        return configname;
    }

    /**
     * @return if the original file should be renamed
     */
    public boolean isRename()
    {
        return this.rename;
    }
}
