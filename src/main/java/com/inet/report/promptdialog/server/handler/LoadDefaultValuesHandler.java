/*
 * Answers the service call "promptdialog_loaddefaultvalues" with the default values of one prompt.
 * The request's engine properties, current prompt values, prompt name, filter and index range are
 * copied into a DefaultValuesQuery. PromptManager returns the matching LocalizedKey list, and each
 * entry becomes a PromptValue flagged as a default. Any failure is logged and reported to the
 * client as a ClientMessageException with a user-friendly message.
 */
package com.inet.report.promptdialog.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.prompt.DefaultValuesQuery;
import com.inet.report.prompt.PromptManager;
import com.inet.report.promptdialog.server.data.LoadDefaultValuesRequestData;
import com.inet.report.promptdialog.server.data.LoadDefaultValuesResponseData;
import com.inet.report.promptdialog.server.model.PromptModelFactory;
import com.inet.report.promptdialog.server.model.PromptValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Loads the default values of a prompt, filtered and paged by the request.
 *
 */
public class LoadDefaultValuesHandler extends ServiceMethod<LoadDefaultValuesRequestData, LoadDefaultValuesResponseData>
{

    @Override
    public LoadDefaultValuesResponseData invoke( HttpServletRequest req, HttpServletResponse res,
                                                 LoadDefaultValuesRequestData data )
            throws IOException
    {
        try
        {
            // Every field of the query is filled from the request data; the range bounds are
            // passed on unchanged, with no checks here.
            DefaultValuesQuery query = new DefaultValuesQuery();
            query.reportProps = data.getEngineProperties();
            query.promptValues = data.getPromptValues();
            query.promptName = data.getPromptName();
            query.filter = data.getFilter();
            query.fromIndex = data.getFromIndex();
            query.toIndex = data.getToIndex();

            List<PromptValue> result = new ArrayList<>();
            List<LocalizedKey> defaultValues = PromptManager.getInstance().getDefaultValues( query );
            for( LocalizedKey defValue : defaultValues )
            {
                String name = defValue.getDisplayName();
                String value = defValue.getKey();
                // The key is passed as the value and the display name as the label, in that
                // argument order; the response keeps the order of PromptManager's list.
                PromptValue promptValue = PromptModelFactory.createPromptValue( value, name );
                promptValue.setDefaultValue( true );
                result.add( promptValue );
            }
            return new LoadDefaultValuesResponseData( result );
        }
        catch( Throwable e )
        {
            // Catching Throwable makes errors as well as exceptions reach the client as a message
            // instead of a raw failure.
            LogManager.getApplicationLogger().error( e );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    @Override
    public String getMethodName()
    {
        return "promptdialog_loaddefaultvalues";
    }

    @Override
    public short getMethodType()
    {
        // Same method type value as the other two prompt dialog handlers.
        return 1;
    }

}
