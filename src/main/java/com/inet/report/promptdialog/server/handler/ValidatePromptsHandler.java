/*
 * Answers "promptdialog_validateprompts" by passing the client's prompt values and engine
 * properties to PromptManager.validate and returning the resulting string map unchanged. Failures
 * are logged and sent to the client as a ClientMessageException with a user-friendly message.
 */
package com.inet.report.promptdialog.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.prompt.DefaultValuesQuery;
import com.inet.report.prompt.PromptManager;
import com.inet.report.promptdialog.server.data.ValidatePromptsRequestData;
import com.inet.report.promptdialog.server.data.ValidatePromptsResponseData;

import java.io.IOException;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to validate prompts
 *
 */
public class ValidatePromptsHandler extends ServiceMethod<ValidatePromptsRequestData, ValidatePromptsResponseData>
{

    @Override
    public ValidatePromptsResponseData invoke( HttpServletRequest req, HttpServletResponse res, ValidatePromptsRequestData data )
            throws IOException
    {
        try
        {
            // Only the prompt values and report properties are set; the prompt name, filter and
            // index range keep the query's initial values.
            DefaultValuesQuery query = new DefaultValuesQuery();
            query.promptValues = data.getPromptValues();
            query.reportProps = data.getEngineProperties();
            Map<String, String> serverModels = PromptManager.getInstance().validate( query );
            return new ValidatePromptsResponseData( serverModels );
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    @Override
    public String getMethodName()
    {
        return "promptdialog_validateprompts";
    }

    @Override
    public short getMethodType()
    {
        // Same method type value as the other prompt dialog handlers.
        return 1;
    }

}
