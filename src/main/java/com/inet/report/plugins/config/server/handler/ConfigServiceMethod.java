/*
 * Shared base for configuration handlers that work on a ConfigStructure. The final invoke picks
 * the configuration provider from the servlet path, loads the configuration named by the input's
 * scope and name, builds a structure for it, and hands that structure to the subclass's handle. An
 * empty search term gives a plain ConfigStructure and a non-empty one gives a
 * FilteredConfigStructure, which subclasses can test for. The static getConfigurationProvider is
 * also used by handlers that extend ServiceMethod directly.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base class for remote methods of the configuration api that work on a config structure.
 *
 * @param <INPUT> the DTO input type
 * @param <OUTPUT> the DTO output type
 */
public abstract class ConfigServiceMethod<INPUT extends AbstractPostRequestData, OUTPUT> extends ServiceMethod<INPUT, OUTPUT>
{

    /**
     * Set at the start of each invoke, before handle runs, so handle can reach the current request
     * through getRequest.
     */
    private HttpServletRequest request;

    private HttpServletResponse response;

    /**
     * Final, so every subclass shares type 1 and the JSON input object that comes with it.
     */
    @Override
    public final short getMethodType()
    {
        return 1;
    }

    @Override
    public final OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT input ) throws IOException
    {
        this.request = request;
        this.response = response;
        ConfigurationProvider configProvider = getConfigurationProvider( request );
        // The lookup comes before the null check, so a missing scope and name pair ends in a
        // ClientMessageException carrying the localized message, and handle is never called.
        Configuration configuration = configProvider.getConfigurationManager().get( input.getConfigScope(), input.getConfigName() );
        Locale threadLocale = ClientLocale.getThreadLocale();
        if( configuration == null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationDoesNotExists" ) );
        }
        ConfigStructure configStructure = null;
        // With a non-empty term the structure is filtered by that term; in both cases the advanced
        // flag and the input properties are passed through unchanged.
        if( StringFunctions.isEmpty( input.getSearchTerm() ) )
        {
            configStructure = new ConfigStructure( configuration, threadLocale, input.isAdvanced(), input.getProperties(),
                                                   configProvider );
        }
        else
        {
            configStructure = new FilteredConfigStructure( configuration, threadLocale, input.isAdvanced(), input.getProperties(),
                                                           input.getSearchTerm(), configProvider );
        }
        return handle( configStructure, input );
    }

    /**
     * Gets the configuration provider for the triggered request. 
     *
     * @param request the request
     * @return the configuration provider
     */
    protected static ConfigurationProvider getConfigurationProvider( HttpServletRequest request )
    {
        List<ConfigurationProvider> providers = ServerPluginManager.getInstance().get( ConfigurationProvider.class );
        ConfigurationProvider configProvider = null;
        // The servlet path is normalized before it is compared: null becomes "" and one trailing
        // slash is cut, so "/config/" and "/config" both match a provider whose context path is
        // "/config".
        String contextPath = request.getServletPath();
        if( contextPath == null )
        {
            contextPath = "";
        }
        if( contextPath.endsWith( "/" ) )
        {
            contextPath = contextPath.substring( 0, contextPath.length() - 1 );
        }

        // The first provider whose context path equals the path wins; if none matches, a new
        // DefaultConfigurationProvider is returned, so this method never returns null.
        for( ConfigurationProvider p : providers )
        {
            if( contextPath.equals( p.getContextPath() ) )
            {
                configProvider = p;
                break;
            }
        }
        if( configProvider == null )
        {
            configProvider = new DefaultConfigurationProvider();
        }
        return configProvider;
    }
    
    /**
     * Gets the actual http request.
     *
     * @return the request
     */
    public HttpServletRequest getRequest()
    {
        return request;
    }

    /**
     * Implementation of the request method.
     *
     * @param configStructure the requested config-structure
     * @param input the DTO input
     * @return the DTO output
     * @throws IOException if io goes wrong
     */
    public abstract OUTPUT handle( ConfigStructure configStructure, INPUT input ) throws IOException;
}
