package com.inet.plugin.help;

import com.inet.annotations.JsonData;

/**
 * Simple config file to share information about what the user should see in the configuration
 */
@JsonData
public class ConfigViewConfig
{

    /**
     * Defaults to false, so a stored JSON object without this property reads as the normal mode.
     */
    private boolean advanced;

    /**
     * @return true if the advanced config mode is set
     */
    public boolean isAdvanced()
    {
        return advanced;
    }

    /**
     * @param advanced The config mode
     */
    public void setAdvanced( boolean advanced )
    {
        this.advanced = advanced;
    }

}
