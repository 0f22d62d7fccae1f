/*
 * Streams the icon of the category named by the request parameter "category" to the response
 * through AngularContentService, with no input object and no JSON result.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Gets the category image from the server.
 */
public class CategoryImageMethod extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_categoryimage";
    }

    @Override
    public short getMethodType()
    {
        // Differs from the type 1 that ConfigServiceMethod fixes for its handlers, because this
        // method reads plain request parameters instead of an input object.
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException
    {
        // ConfigStructure resolves the icon from the raw parameter value; the image is written
        // straight into the response, so invoke returns null.
        AngularContentService.serveStaticContent( request, response,
                                                  ConfigStructure.getCategoryIcon( request.getParameter( "category" ) ), "",
                                                  true );
        return null;
    }

}
