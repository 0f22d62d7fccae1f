/*
 * Streams the icon of the plugin named by the request parameter "plugin" to the response. If the
 * plugin description has no icon, a fixed image resource loaded through ConfigStructure's class
 * loader is served in its place.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Gets the plugin image from the server. Falls back to a default icon if the plugin has none.
 */
public class PluginImageMethod extends ServiceMethod<Void, Void>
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
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException
    {
        String pluginId = request.getParameter( "plugin" );
        // getPluginDescription is called on the raw parameter value, and its result is used
        // directly.
        URL pluginIcon = ServerPluginManager.getInstance().getPluginDescription( pluginId ).getIcon();
        if( pluginIcon == null )
        {
            // The fallback is resolved through ConfigStructure's class loader because the image
            // sits in that library's package path.
            pluginIcon = ConfigStructure.class.getClassLoader().getResource( "com/inet/config/structure/core/plugin_48.png" );
        }
        // The image is written directly into the response, so invoke returns null and there is no
        // JSON result.
        AngularContentService.serveStaticContent( request, response, pluginIcon, "", true );
        return null;
    }

}
