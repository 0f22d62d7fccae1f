package com.inet.report.renderer.html.viewer;

import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.WebUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates the html viewer as byte array that can be written to the {@link OutputStream} of a {@link HttpServletResponse}.
 */
public class HTMLViewerImpl implements HTMLViewer {

    @Override
    public void sendHtmlViewer( HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties viewerSettings )
            throws IOException {
        byte[] htmldata = RenderDataUtils.getHtmlViewerData( request, response );
        // Without data nothing is touched: no content type, no status and no body are written.
        if (htmldata == null)
        {
            return;
        }

        String contentType = "text/html; charset=utf-8";
        response.setContentType( contentType );

        // The response is prepared with the exact byte count before any data is written to out.
        WebUtils.prepareResponse( request, response, viewerSettings, HttpServletResponse.SC_OK, htmldata.length, contentType );
        WebUtils.writeData( out, htmldata, 0, htmldata.length );
    }

    /**
     * The shared instance.
     */
    private static HTMLViewer instance;

    /**
     * Return the shared {@link HTMLViewer}, created on first call.
     *
     * @return the {@link HTMLViewer}.
     */
    public synchronized static HTMLViewer getInstance() {
        // Lazy creation inside a synchronized method, so concurrent first calls still share one
        // instance.
        if( instance == null )
        {
            instance = new HTMLViewerImpl();
        }
        return instance;
    }
}
