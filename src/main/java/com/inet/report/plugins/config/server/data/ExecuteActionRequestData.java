package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to run an action of a configuration, for example a test button.
 */
@JsonData
public class ExecuteActionRequestData extends AbstractPostRequestData
{

    /**
     * The key of the action.
     */
    private String actionKey;

    /**
     * The key of the action.
     *
     * @return the key of the action
     */
    public String getActionKey()
    {
        return actionKey;
    }
}
