/*
 * Shared request flow for config handlers that answer from a ConfigStructure. invoke picks a
 * configuration provider by the request's servlet path and loads the configuration named by the
 * scope and name in the request data. It wraps that configuration in a plain or search-filtered
 * structure and hands it to the subclass's buildResponse. The request of the call is kept in a
 * field, so subclasses can reach it through getRequest while they build the response.
 * getConfigurationProvider is static, so handlers outside this hierarchy can resolve the same
 * provider for a request.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.FilteredConfigStructure;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.AbstractPostRequestData;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for all config angular handlers which need to create a ConfigStructure.
 *
 * @param <INPUT> the type of the request data
 * @param <OUTPUT> the type of the response data
 */
public abstract class AbstractConfigHandler<INPUT extends AbstractPostRequestData, OUTPUT> extends ServiceMethod<INPUT, OUTPUT>
{

    /**
     * Set at the start of each invoke and read back through getRequest, so it holds the request of
     * the latest call on this instance.
     */
    private HttpServletRequest req;

    private HttpServletResponse response;

    /**
     * {@inheritDoc}
     */
    @Override
    public final short getMethodType()
    {
        // Final, so every handler built on this class reports the same method type.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final OUTPUT invoke( HttpServletRequest req, HttpServletResponse response, INPUT requestData )
        throws IOException
    {
        this.req = req;
        this.response = response;

        // The provider depends on the servlet path, so the same scope and name can resolve against
        // different configuration managers.
        ConfigurationProvider configProvider = getConfigurationProvider( req );
        ConfigurationManager configManager = configProvider.getConfigurationManager();
        Configuration config = configManager.get( requestData.getConfigScope(), requestData.getConfigName() );
        Locale local = ClientLocale.getThreadLocale();

        // A missing configuration ends the call with a localized client message before any
        // structure is built.
        if( config == null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationDoesNotExists" ) );
        }

        ConfigStructure configStructure = null;

        // An empty search term gives the full structure, and any other term gives a
        // FilteredConfigStructure narrowed by that term.
        if( StringFunctions.isEmpty( requestData.getSearchTerm() ) )
        {
            configStructure = new ConfigStructure( config, local, requestData.isAdvanced(), requestData.getProperties(), configProvider );
        }
        else
        {
            configStructure = new FilteredConfigStructure( config, local, requestData.isAdvanced(), requestData.getProperties(),
                                                           requestData.getSearchTerm(), configProvider );
        }

        // The subclass builds the output from the structure, and the request data is passed along
        // for the fields it needs.
        return buildResponse( configStructure, requestData );
    }

    @SuppressWarnings("ConstantConditions")
    protected static ConfigurationProvider getConfigurationProvider(HttpServletRequest req)
    {
        ConfigurationProvider result = null;
        List<ConfigurationProvider> configurationProviders = ServerPluginManager.getInstance().get( ConfigurationProvider.class );
        String servletPath = req.getServletPath();
        // A null path is treated as empty so the string checks below cannot fail, and it then
        // matches only a provider whose context path is empty.
        if( servletPath == null )
        {
            servletPath = "";
        }
        // One trailing slash is removed, so "/config/" and "/config" both match a provider with
        // context path "/config".
        if( servletPath.endsWith( "/" ) ){
            servletPath = servletPath.substring( 0, servletPath.length() - 1 );
        }
        for( ConfigurationProvider configurationProvider : configurationProviders )
        {
            // The first provider in plugin order whose context path equals the normalised path
            // wins.
            if(servletPath.equals( configurationProvider.getContextPath() )){
                result = configurationProvider;
                break;
            }
        }
        // With no match a new default provider is used, so the method never returns null.
        if( result == null ){
            result = new DefaultConfigurationProvider();
        }
        return result;
    }

    /**
     * Returns the request stored by the latest invoke on this instance, or null before any call.
     */
    public HttpServletRequest getRequest()
    {
        return req;
    }

    /**
     * Build the response-object for the client
     *
     * @param configStructure the configStructure created by the structure provider
     * @param requestData the data of the request
     * @return An object with the data to send to the client
     * @throws IOException if the response could not be built
     */
    public abstract OUTPUT buildResponse( ConfigStructure configStructure, INPUT requestData ) throws IOException;

}
