package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The ActionHandler to serve the icon of a config page, for the page tree of the client. The request names the page with
 * the parameter <code>page</code>. Child pages, which are made from the configuration, are looked up in the configuration
 * of the parameters <code>configScope</code> and <code>configName</code>, or in the current configuration if they are
 * missing.
 */
public class ConfigPageIconHandler extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_pageicon";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void inputObject ) throws IOException
    {
        String pageKey = request.getParameter( "page" );
        URL icon = null;
        if( pageKey != null )
        {
            List<ConfigPage> pages = ServerPluginManager.getInstance().get( ConfigPage.class );
            ConfigPage page = findPage( pages, pageKey, null );
            if( page == null )
            {
                ConfigStructure structure = createStructure( request );
                if( structure != null )
                {
                    page = findPage( pages, pageKey, structure );
                }
            }
            if( page != null && page.isAccessAllowed() )
            {
                try
                {
                    icon = page.getIconURL();
                }
                catch( IllegalStateException e )
                {
                    // the page has no icon
                }
            }
        }
        AngularContentService.serveStaticContent( request, response, icon, "", true );
        return null;
    }

    /**
     * Searches a page by its key.
     *
     * @param pages the pages to search
     * @param pageKey the key of the page
     * @param structure the structure of the configuration to search the child pages in, null to search only the given pages
     * @return the page, null if not found
     */
    @Nullable
    private static ConfigPage findPage( @Nullable List<ConfigPage> pages, String pageKey, @Nullable ConfigStructure structure )
    {
        if( pages == null )
        {
            return null;
        }
        for( ConfigPage page : pages )
        {
            if( pageKey.equals( page.getPageKey() ) )
            {
                return page;
            }
            if( structure != null )
            {
                ConfigPage child = findPage( page.getChildren( structure ), pageKey, structure );
                if( child != null )
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Creates the structure of the configuration that the request names.
     *
     * @param request the request
     * @return the structure, null if the configuration does not exist
     */
    @Nullable
    private static ConfigStructure createStructure( HttpServletRequest request )
    {
        ConfigurationProvider provider = ConfigServiceMethod.getConfigurationProvider( request );
        ConfigurationManager manager = provider.getConfigurationManager();
        String scope = request.getParameter( "configScope" );
        String name = request.getParameter( "configName" );
        Configuration config;
        try
        {
            config = scope != null && name != null ? manager.get( Integer.parseInt( scope ), name ) : manager.getCurrent();
        }
        catch( NumberFormatException e )
        {
            return null;
        }
        if( config == null )
        {
            return null;
        }
        return new ConfigStructure( config, ClientLocale.getThreadLocale(), true, null, provider );
    }
}
