/*
 * Sends the rendered HTML viewer page as a UTF-8 HTML response, and provides one lazily created
 * viewer instance shared by all callers.
 */
package com.inet.report.renderer.html.viewer;

import com.inet.report.util.ViewerResources;
import com.inet.report.util.WebUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default HTML Viewer
 *
 */
public class DefaultHTMLViewer implements HTMLViewer
{

    private static HTMLViewer instance;

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendHtmlViewer( HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties properties )
        throws IOException
    {
        byte[] data = ViewerResources.renderViewerPage( request, response );
        // A null page means nothing is sent: no content type, no headers and no body.
        if( data == null )
        {
            return;
        }
        response.setContentType( "text/html; charset=utf-8" );
        // Sends status 200 with the page's byte length as the content length.
        WebUtils.sendHeaders( request, response, properties, 200, data.length, "text/html; charset=utf-8" );
        WebUtils.writeData( out, data, 0, data.length );
    }

    /**
     * Get the default viewer.
     *
     * @return the default viewer
     */
    public static synchronized HTMLViewer getInstance()
    {
        // Because the accessor is synchronized, concurrent first calls create only one instance.
        if( instance == null )
        {
            instance = new DefaultHTMLViewer();
        }
        return instance;
    }
}
