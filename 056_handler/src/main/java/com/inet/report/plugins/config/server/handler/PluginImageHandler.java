/*
 * Serves the icon of the plugin named by the "plugin" request parameter as static content. When
 * the plugin has no icon, it falls back to a generic plugin image bundled with the config
 * structure classes.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ActionHandler to serve the images of a plugin
 */
public class PluginImageHandler extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_pluginimage";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Void inputObject )
        throws IOException
    {
        String pluginId = httpServletRequest.getParameter( "plugin" );

        // Expects the id to name a known plugin, since the description's icon is read directly.
        URL icon = ServerPluginManager.getInstance().getPluginDescription( pluginId ).getIcon();

        if( icon == null )
        {
            // The fallback is loaded through ConfigStructure's class loader, so the resource path
            // resolves where that class is found.
            icon = ConfigStructure.class.getClassLoader().getResource( "com/inet/config/structure/core/plugin_48.png" );
        }
        AngularContentService.serveStaticContent( httpServletRequest, httpServletResponse, icon, "", true );
        return null;
    }
}
