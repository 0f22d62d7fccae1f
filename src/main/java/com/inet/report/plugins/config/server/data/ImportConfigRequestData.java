package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to create a configuration from the content of an exported configuration.
 */
@JsonData
public class ImportConfigRequestData extends AbstractPostRequestData
{

    /**
     * The content of the properties file, one char per byte (ISO-8859-1).
     */
    private String content;

    /**
     * The content of the properties file, one char per byte.
     *
     * @return the content of the properties file, one char per byte
     */
    public String getContent()
    {
        return content;
    }
}
