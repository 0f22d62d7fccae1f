package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.util.List;

/**
 * Response data of an action: the messages the action reported.
 */
@JsonData
public class ExecuteActionResponseData
{

    /**
     * The messages of the action, empty if it reported none.
     */
    private List<ConfigValidationMsg> executionResult;

    /**
     * Sets the messages of the action.
     *
     * @param executionResult the messages of the action
     */
    public void setExecutionResult( List<ConfigValidationMsg> executionResult )
    {
        this.executionResult = executionResult;
    }
}
