/*
 * Serves the icon images the ad-hoc editor asks for by two request parameters, type and key. The
 * type picks where the image comes from: the renderer plugin named by key, a fixed bundled SVG, or
 * a chart-type SVG named by key. The resolved resource URL is streamed back through
 * AngularContentService, and any request that resolves to no URL ends in a FileNotFoundException.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Serves icons necessary for the ad-hoc editor
 */
public class IconHandler extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "adhoc.icon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data ) throws IOException
    {
        return serveIcon( request, response, data );
    }

    /**
     * Serve a requested icon
     *
     * @param request the http request
     * @param response the http response
     * @param data unused
     * @return null
     * @throws IOException if an I/O error occurs
     */
    public Void serveIcon( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data ) throws IOException
    {
        // The type parameter chooses the branch below; key only matters for "component" and
        // "chart.type".
        String type = request.getParameter( "type" );
        String key = request.getParameter( "key" );
        URL url = null;
        if( type != null )
        {
            switch( type )
            {
                case "component":
                    //get icon from plugin
                    AdHocRendererFactory byId =
                        ServerPluginManager.getInstance().getSingleInstanceByName( AdHocRendererFactory.class, key, false );
                    url = byId.getIconURL();
                    break;
                case "openadhocreport":
                    url = getClass().getResource( "/com/inet/report/adhoc/server/images/folder.svg" );
                    break;
                case "createwithai":
                    url = getClass().getResource( "/com/inet/report/adhoc/server/images/createwithai.svg" );
                    break;
                case "freedesign":
                    url = getClass().getResource( "/com/inet/report/adhoc/server/images/freedesign.svg" );
                    break;
                case "aiuser":
                    url = getClass().getResource( "/com/inet/report/adhoc/server/images/ai_user.svg" );
                    break;
                // The key is placed into the resource path, so key "bar" loads charttypes/bar.svg;
                // if no such resource exists, getResource returns null and the request fails
                // below.
                case "chart.type":
                    //chart type icons
                    if (key!=null) {
                        url = getClass().getResource( "/com/inet/report/adhoc/server/images/charttypes/"+key+".svg" );
                    }
            }
        }
        // The URL stays null for a null or unknown type, a null chart key, or a missing resource.
        if( url != null )
        {
            AngularContentService.serveStaticContent( request, response, url, "", true );
        }
        else
        {
            // The message holds both parameters, so a chart request without a key reports
            // "chart.type null".
            throw new FileNotFoundException( type + " " + key );
        }
        return null;
    }
}
