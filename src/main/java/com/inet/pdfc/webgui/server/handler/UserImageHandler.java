package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.webgui.server.InitialsImage;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * {@link ServiceMethod} to deliver a user specific image by the name of the user
 *
 *
 */
public class UserImageHandler extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "userimage";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * Serve an image created by {@link InitialsImage} for the requested user name
     *
     * @param request  the servlet request to serve the image
     * @param response the servlet response responsible to output the image
     * @param vd       unused
     * @return always null
     * @throws IOException if an I/O error occurs during sending the content
     */
    public Void serveUserImage( HttpServletRequest request, HttpServletResponse response, Void vd ) throws IOException
    {
        String username = request.getParameter( "username" );
        String sizeParam = request.getParameter( "size" );
        int size = 128;
        try
        {
            if( sizeParam != null && !sizeParam.isEmpty() )
            {
                size = Integer.parseInt( sizeParam );
            }
        }
        catch ( NumberFormatException e )
        {
            //keep default value
        }

        //render the initials image as PNG
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write( InitialsImage.createImageForFile( username, size), "PNG", baos );
        AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( baos.toByteArray() ), System.currentTimeMillis(), "image/png", true );
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Void o ) throws IOException
    {
        return serveUserImage( httpServletRequest, httpServletResponse, o );
    }

}
