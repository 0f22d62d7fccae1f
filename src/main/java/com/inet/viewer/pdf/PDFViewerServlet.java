package com.inet.viewer.pdf;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * The servlet implementation to display a PDF file.
 */
public class PDFViewerServlet extends AngularApplicationServlet
{

    /**
     * Create a new Servlet
     */
    public PDFViewerServlet()
    {
        super( "/pdfviewer" );
        addServiceMethod( new DownloadServiceMethod() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "Redirect is created by custom code without user interaction." )
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath,
                              HashMap<String, String> addParameter ) throws IOException
    {
        ModuleMetaData metaData = new ModuleMetaData( getPath(),
                                                    PDFViewerServlet.class.getResource( "/com/inet/viewer/pdf/client/pdfviewer.angular.html" ) );
        metaData.setHtml5ModeURLS( true );
        metaData.addJsPath( "pdfviewer.worker.mjs" );
        metaData.addJsPath( "pdfviewer.dep.mjs" );
        metaData.addJsPath( "pdfviewer.viewer.mjs" );
        metaData.addJsPath( "pdfviewer.app.js" );

        if( addParameter == null )
        {
            addParameter = new HashMap<String, String>();
        }
        addProperties( request, addParameter );
        AngularContentService.serveTemplate( request, response, addParameter, metaData);
    }

    /**
     * Override this method to add additional properties to the client
     *
     * @param request The request of the client
     * @param replacement The replacement map
     */
    protected void addProperties( HttpServletRequest request, @Nonnull HashMap<String, String> replacement )
    {
        Properties props = new Properties();
        String filename = request.getParameter( "pdffile" );
        if( !StringFunctions.isEmpty( filename ) )
        {
            props.put( "pdffile", StringFunctions.decodeHTML( filename ) );
        }
        replacement.put( "PROPS", "var PROPS = " + new Json().toJson( props ) + ";" );
        replacement.put( "PROMPT", "var PROMPT = new Array();" );
    }

    /**
     * Check if the request is loading a PDF file.
     *
     * @param request to get from
     * @return true if a pdf file name is in the request
     */
    protected boolean hasPdfFile( HttpServletRequest request )
    {
        return !StringFunctions.isEmpty( request.getParameter( "pdffile" ) );
    }
}
