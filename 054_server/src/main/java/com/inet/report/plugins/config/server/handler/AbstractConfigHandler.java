package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.FilteredConfigStructure;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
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
 * Basic handler functionality for config dependant handler.
 *
 * @param <INPUT> the type of the request data.
 * @param <OUTPUT> the type of the response data.
 */
public abstract class AbstractConfigHandler<INPUT extends AbstractPostRequestData, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    private HttpServletRequest request;

    private HttpServletResponse response;

    /**
     * constructor of {@link AbstractConfigHandler}.
     */
    public AbstractConfigHandler() {

    }

    /**
     * Final so every config handler reports the same method type, 1.
     */
    @Override
    public final short getMethodType() {
        return 1;
    }

    /**
     * Execute the ajax call.
     *
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @param data the input request data for this method.
     * @return the response data.
     * @throws IOException if anything goes wrong
     */
    public final OUTPUT handle( HttpServletRequest request, HttpServletResponse response, INPUT data ) throws IOException {
        // Kept in fields so subclasses can read the current request during execute; this makes one
        // instance unsuitable for concurrent calls.
        this.request = request;
        this.response = response;
        ConfigurationProvider configProvider = getConfigurationProvider( request );
        Configuration configuration = configProvider.getConfigurationManager().get( data.getConfigScope(), data.getConfigName() );
        Locale clientLocale = ClientLocale.getThreadLocale();

        // Checked after the lookup because an unknown scope or name yields null; the client then
        // sees a localised message instead of a failure.
        if( configuration == null ) {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationDoesNotExists" ) );
        }

        ConfigStructure structure = null;
        // A null search term builds the full structure; any term, even empty, builds the filtered
        // one.
        if( data.getSearchTerm() == null ) {
            structure = new ConfigStructure( configuration, clientLocale, data.isAdvanced(), data.getProperties(), configProvider );
        } else {
            structure =
                new FilteredConfigStructure( configuration, clientLocale, data.isAdvanced(), data.getProperties(), data.getSearchTerm(), configProvider );
        }

        return execute( structure, data );
    }

    /**
     * @param request the servlet request.
     * @return the configuration provider, with the right config path
     */
    protected static ConfigurationProvider getConfigurationProvider( HttpServletRequest request ) {
        // Picks the provider whose context path equals the servlet path, ignoring one trailing
        // slash, for example "/config/" matches "/config".
        List<ConfigurationProvider> providerList = ServerPluginManager.getInstance().get( ConfigurationProvider.class );
        ConfigurationProvider provider = null;
        String servletPath = request.getServletPath();
        if( servletPath == null ) {
            servletPath = "";
        }
        if( servletPath.endsWith( "/" ) ) {
            servletPath = servletPath.substring( 0, servletPath.length() - 1 );
        }
        for( ConfigurationProvider configurationProvider : providerList ) {
            String contextPath = configurationProvider.getContextPath();
            if( servletPath.equals( contextPath ) ) {
                provider = configurationProvider;
                break;
            }
        }
        // With no registered or matching provider, a fresh default provider is created on each
        // call.
        if( provider == null ) {
            // if no context provider is registered or none was found - use default path
            DefaultConfigurationProvider defProvider = new DefaultConfigurationProvider();
            provider = defProvider;
        }
        return provider;
    }

    /**
     * @return the request
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * The execute method to handle the {@link ConfigStructure}.
     * 
     * @param structure the config structure of the specific configuration.
     * @param requestData the request data, which was already read with the standard deserializer.
     * @return the result object OUTPUT, which will be used by the standard serializer.
     * @throws IOException if the method execution fails
     */
    public abstract OUTPUT execute( ConfigStructure structure, INPUT requestData ) throws IOException;

    /**
     * The cast is unchecked; data of the wrong type only fails inside execute when it is used as
     * INPUT.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT data ) throws IOException {
        return handle( request, response, (INPUT) data );
    }
}
