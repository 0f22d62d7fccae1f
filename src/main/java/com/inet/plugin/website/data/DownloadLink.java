package com.inet.plugin.website.data;

import com.inet.annotations.JsonData;

/**
 * One download link with a description
 */
@JsonData
public class DownloadLink
{
    /**
     * Both fields are filled only by JSON deserialization; there are no setters.
     */
    private String systemType;
    private String link;

    /**
     * @return the description
     */
    public String getSystemType()
    {
        return systemType;
    }

    /**
     * @return the link
     */
    public String getLink()
    {
        return link;
    }

}
