package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.report.plugins.config.server.data.ExecuteActionRequestData;
import com.inet.report.plugins.config.server.data.ExecuteActionResponseData;

import java.util.List;

/**
 * Executes an action. An action is a button for the user to do something (e.g. perform a connect).
 */
public class ExecuteActionMethod extends ConfigServiceMethod<ExecuteActionRequestData, ExecuteActionResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_executeaction";
    }

    /**
     * The action result list is passed to the client unchanged and without generic types; its
     * content depends on the action.
     */
    @Override
    public ExecuteActionResponseData handle( ConfigStructure configStructure, ExecuteActionRequestData input )
    {
        List result = configStructure.action( input.getActionKey() );
        ExecuteActionResponseData responseData = new ExecuteActionResponseData();
        responseData.setExecutionResult( result );
        return responseData;
    }

}
