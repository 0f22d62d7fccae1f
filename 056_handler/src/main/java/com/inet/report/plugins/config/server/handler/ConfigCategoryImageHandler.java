/*
 * Serves the icon of a config category. ConfigStructure resolves the category named by the
 * "category" request parameter to an icon URL, and that resource is written to the response as
 * static content with no JSON result.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ActionHandler to serve the images of a config category
 */
public class ConfigCategoryImageHandler extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_categoryimage";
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
        // The parameter is passed on as given, which is null when the request lacks it.
        URL icon = ConfigStructure.getCategoryIcon( httpServletRequest.getParameter( "category" ) );
        AngularContentService.serveStaticContent( httpServletRequest, httpServletResponse, icon, "", true );
        return null;
    }
}
