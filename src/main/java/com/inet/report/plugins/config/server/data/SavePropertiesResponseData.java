package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Response data of saving a configuration.
 */
@JsonData
public class SavePropertiesResponseData
{

    /**
     * True if the saved values take effect only after a restart.
     */
    private boolean needsRestart;

    /**
     * Creates the response.
     *
     * @param needsRestart true if the saved values take effect only after a restart
     */
    public SavePropertiesResponseData( boolean needsRestart )
    {
        this.needsRestart = needsRestart;
    }
}
