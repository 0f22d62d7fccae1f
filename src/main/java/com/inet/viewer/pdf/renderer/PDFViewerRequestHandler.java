/*
 * Serves the PDF viewer page and fills its template placeholders. A GET to /pdfviewer that carries
 * neither the reportProps attribute nor a PDF file is forwarded to /report; otherwise the parent
 * page handler runs. For report pages, addProperties writes the report key properties as a
 * JavaScript PROPS variable, plus prompt markup, into the replace map.
 */
package com.inet.viewer.pdf.renderer;

import com.inet.http.PluginDispatcherServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.JakartaServletBridge;
import com.inet.report.ReportKeyFactory;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.ReportKeyUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Request handler for the PDF viewer page; forwards to the report servlet if no report properties are present.
 */
public class PDFViewerRequestHandler extends com.inet.viewer.pdf.PDFViewerServlet {

    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "Redirect is created by custom code without user interaction.")
    public void handleGet(HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> replaceMap) throws IOException {
		Properties attribute = (Properties) req.getAttribute( "reportProps" );
        if( attribute == null && !hasPdfFile( req ) && "/pdfviewer".equals( req.getServletPath() ) ) {
        	// The forward ends handling here; a ServletException from it is wrapped in an
        	// IOException to fit the method signature.
        	try {
				PluginDispatcherServlet.forward("/report", JakartaServletBridge.unwrap( req ), JakartaServletBridge.unwrap( resp ));
				return;
			} catch (ServletException e) {
				throw new IOException(e);
			}
        }
        super.handleGet( req, resp, path, replaceMap );
    }
    
    @Override
    protected void addProperties( HttpServletRequest req, @Nonnull HashMap<String, String> replaceMap) 
    {
        // A PDF file request keeps the parent's placeholders, so PROPS and PROMPT are only set for
        // report pages.
        if(hasPdfFile( req )) {
            super.addProperties( req, replaceMap );
            return;
        }

		Properties attribute = (Properties) req.getAttribute( "reportProps" );
        // Without the attribute an empty set is used, and PROPS becomes an empty JSON object.
        if(attribute == null) {
        	attribute = new Properties();
        }

        ReportKeyFactory.decodeProps( attribute );

        // keep only properties that belong to the report key
        attribute.entrySet().removeIf( e -> ReportKeyUtils.isNotInKeys( e.getKey().toString() ));

        // Every slash is escaped, so a value a/b is written as a\/b, which JavaScript still reads
        // as a/b, and a value containing "</script>" cannot end an enclosing script element early.
        replaceMap.put("PROPS", "var PROPS" + " = " + new Json().toJson( attribute ).replace( "/", "\\/" ) + ";" );
        replaceMap.put("PROMPT", RenderDataUtils.getViewerPrompt( SessionStore.getHttpServletRequest() ) );
    }   
}
