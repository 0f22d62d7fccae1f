/*
 * Answers "promptdialog_loadprompts" with the prompt models of a report, ordered so that cascading
 * prompts follow their parents. PromptManager is reset with the request's engine properties before
 * prompts are created from them. PromptModelFactory then builds the models from those prompts, the
 * plain values and the properties. The list is sorted by a key made from each prompt's original
 * position and the positions of its cascading parents. Failures are logged and returned as a
 * ClientMessageException.
 */
package com.inet.report.promptdialog.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.prompt.PromptManager;
import com.inet.report.promptdialog.server.data.LoadPromptsRequestData;
import com.inet.report.promptdialog.server.data.LoadPromptsResponseData;
import com.inet.report.promptdialog.server.model.PromptModel;
import com.inet.report.promptdialog.server.model.PromptModelFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Should be used to load the prompts of a report file.
 *
 */
public class LoadPromptsHandler extends ServiceMethod<LoadPromptsRequestData, LoadPromptsResponseData>
{

    @Override
    public LoadPromptsResponseData invoke( HttpServletRequest req, HttpServletResponse res, LoadPromptsRequestData data )
            throws IOException
    {
        try
        {
            HashMap<String, String> engineProperties = data.getEngineProperties();

            PromptManager pm = PromptManager.getInstance();
            // The reset runs before createSerializablePrompts and uses the same engine properties.
            pm.reset( engineProperties );

            List<PromptModel> result = PromptModelFactory.createPromptModels( pm.createSerializablePrompts( engineProperties ), data.getPlainValues(), data.getEngineProperties() );

            // now sort the prompts by the cascade children / parent info
            final HashMap<String, String> prompt2parent = new HashMap<>();
            final HashMap<String, Integer> promptPosition = new HashMap<>();
            // The weight is the digit count of the prompt count; for example 12 prompts give 2, so
            // every index is padded to 2 digits and string order matches index order.
            final int weight = String.valueOf( result.size() ).length();
            // Positions are recorded before sorting, so every key uses the original list index.
            for( int i = 0; i < result.size(); i++ )
            {
                String cp = result.get( i ).getCascadingParent();
                prompt2parent.put( result.get( i ).getName(), cp );
                promptPosition.put( result.get( i ).getName(), i );
            }
            // Example with weight 1: roots at index 0 and 2 get "0" and "2", and a child at index
            // 1 of the root at 0 gets "0_1". The sorted order is "0", "0_1", "2", so children come
            // right after their parent, in their own index order.
            Collections.sort( result, new Comparator<PromptModel>()
            {
                @Override
                public int compare( PromptModel o1, PromptModel o2 )
                {
                    // build the key till root as concatenation of all parent
                    // or node position
                    String key1 = buildSortKey( o1.getName(), prompt2parent, promptPosition, weight );
                    String key2 = buildSortKey( o2.getName(), prompt2parent, promptPosition, weight );

                    // we can use now the string to order the prompts
                    return key1.compareTo( key2 );
                }
            } );

            return new LoadPromptsResponseData( result );
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    /**
     * A prompt without a cascading parent gets only its padded position; otherwise its parent's
     * key is built recursively and its own position is appended after an underscore.
     */
    private String buildSortKey( String name, HashMap<String, String> prompt2parent, HashMap<String, Integer> promptPosition, int weight )
    {
        String parent = prompt2parent.get( name );
        if( parent == null )
        {
            return padIndex( promptPosition.get( name ), weight );
        }
        return buildSortKey( parent, prompt2parent, promptPosition, weight ) + "_" + padIndex( promptPosition.get( name ), weight );
    }

    /**
     * Pads to weight digits with leading zeros, for example 7 with weight 3 gives "007"; a number
     * already as long as weight gets no zeros.
     */
    private String padIndex( Integer pos, int weight )
    {
        String result = "";
        int posLength = String.valueOf( pos ).length();
        for( int i = weight; i > posLength; i-- )
        {
            result += "0";
        }
        result += String.valueOf( pos );
        return result;
    }

    @Override
    public String getMethodName()
    {
        return "promptdialog_loadprompts";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

}
