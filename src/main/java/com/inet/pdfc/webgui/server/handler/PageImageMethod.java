/*
 * Streams one rendered page of one of the two compared documents. It reads the comparison GUID,
 * the page index, which file is wanted and whether annotations are included from request
 * parameters. It then asks the comparison's persistence for the page graphics and writes the bytes
 * directly to the response with their MIME type and a last-modified time. The method returns null
 * because it has already filled the response itself.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.cache.internal.MemoryObserver;
import com.inet.id.GUID;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Retrieve a page image.
 */
public class PageImageMethod extends ServiceMethod<Void, Void> {
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void payload ) throws IOException {
        return servePageImage( request, response, payload );
    }

    public Void servePageImage( HttpServletRequest request, HttpServletResponse response, Void payload ) throws IOException {
        // Boolean.parseBoolean gives false for a missing value or anything other than "true" in
        // any case, so the second file is the default.
        boolean firstFile = Boolean.parseBoolean( request.getParameter( "first" ) );

        GUID guid;
        try {
            // An unparsable GUID is reported as an invalid comparison ID instead of a raw
            // IllegalArgumentException.
            guid = GUID.valueOf( request.getParameter( "guid" ) );
        } catch( IllegalArgumentException e ) {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDinvalid );
        }
        // A missing or non-numeric pageindex makes Integer.parseInt throw a NumberFormatException.
        int num = Integer.parseInt( request.getParameter( "pageindex" ) );
        boolean annotation = Boolean.parseBoolean( request.getParameter( "annotation" ) );

        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence persistence = persistenceFactory.getPersistence( guid );
        if( persistence == null ) {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, guid );
        }

        // check that enough memory is left before rendering the page
        MemoryObserver.checkMemory();

        // The page index, file choice and annotation flag are passed through unchanged. A null
        // result means the page is not available.
        PageGraphicsData data = persistence.getPageGraphicsData( num, firstFile, 2, annotation );

        // A missing page gives a bare 404 with no body, and it is logged only at debug level.
        if( data == null ) {
            if( PDFCWebGuiServerPlugin.LOGGER.isDebug() ) {
                PDFCWebGuiServerPlugin.LOGGER.debug( "Missing page #" + num + "," + ( firstFile ? "first" : "second" ) + " for GUID " + guid );
            }
            response.setStatus( 404 );
        } else {
            long lastModified = 0;
            // The last-modified time of the chosen file is kept as a meta property in
            // milliseconds. When the property is absent, 0 is passed on.
            String p = persistence.getMetaProperty( firstFile ? "first.lastmodified" : "second.lastmodified" );
            if( p != null ) {
                lastModified = Long.parseLong( p );
            }
            AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( data.getData() ), lastModified,
                    data.getMimeType(), false );
        }
        return null; // response set manually
    }

    @Override
    public String getMethodName() {
        return "pageimage";
    }

    @Override
    public short getMethodType() {
        // Type 2, like PreviewMethod, the other handler that writes its own response body.
        return 2;
    }

}
