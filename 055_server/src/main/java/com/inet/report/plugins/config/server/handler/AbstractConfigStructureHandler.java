package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.FilteredConfigStructure;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.AbstractPostRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class for service methods that already contain all
 * necessary information concerning configuration structure.
 *
 */
public abstract class AbstractConfigStructureHandler<INPUT extends AbstractPostRequestData, OUTPUT>
                                                             extends ServiceMethod<INPUT, OUTPUT>
{

    /**
     * Holds the request of the most recent process call; one handler instance that serves
     * concurrent calls would overwrite it between threads.
     */
    private HttpServletRequest request;

    private HttpServletResponse response;

    @Override
    public final short getMethodType()
    {
        return 1;
    }

    /**
     * Fails with a ClientMessageException when the scope and name in the post data select no
     * configuration; otherwise passes the built structure to execute.
     */
    public final OUTPUT process(HttpServletRequest request, HttpServletResponse response, INPUT postData)
                                                                                                          throws IOException
    {
        this.request = request;
        this.response = response;
        ConfigurationProvider configurationProvider = findConfigurationProvider(request);
        Configuration configuration = configurationProvider.getConfigurationManager()
                                                           .get(postData.getConfigScope(), postData.getConfigName());
        // Read on the request thread so the structure is labelled in the client's language.
        Locale threadLocale = ClientLocale.getThreadLocale();
        if (configuration == null)
        {
            throw new ClientMessageException(ConfigServerPlugin.MSG.getMsg("config.error.configurationDoesNotExists"));
        }
        ConfigStructure configStructure = null;
        // A null or empty search term gives the full structure; any other term gives a
        // FilteredConfigStructure limited to that term.
        if (StringFunctions.isEmpty(postData.getSearchTerm()))
        {
            configStructure = new ConfigStructure(configuration, threadLocale, postData.isAdvanced(),
                                                  postData.getProperties(), configurationProvider);
        }
        else
        {
            configStructure = new FilteredConfigStructure(configuration, threadLocale, postData.isAdvanced(),
                                                          postData.getProperties(), postData.getSearchTerm(),
                                                          configurationProvider);
        }

        return execute(configStructure, postData);
    }

    /**
     * Looks for the configuration provider whose context path matches the servlet path
     * of the request (or the path spec of the root servlet if the servlet path is "/").
     *
     * @param request a request for which we look a provider
     * @return configuration provider for a method or {@link DefaultConfigurationProvider}
     */
    protected static ConfigurationProvider findConfigurationProvider(HttpServletRequest request)
    {
        List<ConfigurationProvider> providers = ServerPluginManager.getInstance().get(ConfigurationProvider.class);
        ConfigurationProvider provider = null;
        String servletPath = request.getServletPath();
        if (servletPath == null)
        {
            servletPath = "";
        }

        // A bare "/" means the request reached the root servlet, so that servlet's path spec is
        // used for matching in its place.
        if ("/".equals(servletPath))
        {
            PluginServlet rootServlet = PluginDispatcherServlet.getRootServlet(request);
            if (rootServlet != null)
            {
                servletPath = rootServlet.getPathSpec();
            }
        }

        // Only one trailing slash is dropped, so "/config/" matches a provider with context path
        // "/config".
        if (servletPath.endsWith("/"))
        {
            servletPath = servletPath.substring(0, servletPath.length() - 1);
        }

        // The first provider in plugin-manager order with an equal context path wins; duplicate
        // context paths are never reached.
        for (ConfigurationProvider current : providers)
        {
            if (servletPath.equals(current.getContextPath()))
            {
                provider = current;
                break;
            }
        }

        // With no match, a new DefaultConfigurationProvider is built on every call.
        if (provider == null)
        {
            provider = new DefaultConfigurationProvider();
        }

        return provider;
    }

    /**
     *
     * @return current request of the service method execution.
     */
    public HttpServletRequest getRequest()
    {
        return request;
    }

    /**
     * Executes the service method with the configuration structure built for the request.
     *
     * @param configStructure parsed configuration structure
     * @param postData        post request's data
     * @return response data
     * @throws IOException if the execution fails
     */
    public abstract OUTPUT execute(ConfigStructure configStructure, INPUT postData) throws IOException;

    /**
     * The cast is unchecked; a post data object of the wrong type fails later, at its first use as
     * INPUT.
     */
    @SuppressWarnings("unchecked")
    @Override
    public OUTPUT invoke(HttpServletRequest request, HttpServletResponse response, INPUT postData) throws IOException
    {
        return process(request, response, (INPUT)postData);
    }

}
