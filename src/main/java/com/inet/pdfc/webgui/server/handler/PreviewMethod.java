/*
 * Sends the preview image of the first or second document of a comparison. It chooses the preview
 * size from an optional request parameter, reads the stored preview from the comparison's
 * persistence and copies it to the response as JPEG. If no preview is stored, it serves a bundled
 * placeholder image instead.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieve a preview image.
 */
public class PreviewMethod extends ServiceMethod<Void, Void> {
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void payload ) throws IOException {
        return servePreview( request, response, payload );
    }

    public Void servePreview( HttpServletRequest request, HttpServletResponse response, Void payload ) throws IOException {
        boolean firstFile = Boolean.parseBoolean( request.getParameter( "first" ) );
        // Unlike in PageImageMethod, a malformed GUID here is not turned into a
        // ComparisonException.
        GUID guid = GUID.valueOf( request.getParameter( "guid" ) );
        String sizeName = request.getParameter( "size" );
        // XL is the default size. The parameter is matched case-insensitively, so "s" or "S"
        // selects S if that constant exists, and any unknown name keeps XL.
        ComparePersistence.PREVIEW_SIZE size = ComparePersistence.PREVIEW_SIZE.XL;
        if( sizeName != null ) {
            try {
                size = ComparePersistence.PREVIEW_SIZE.valueOf( sizeName.toUpperCase() );
            } catch( Exception e ) {
                // no valid size
            }
        }

        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence persistence = persistenceFactory.getPersistence( guid );
        // For an unknown comparison, nothing is written and the servlet's default response goes
        // out.
        if( persistence == null ) {
            return null;
        }
        // try-with-resources closes the preview stream after copying, and it also handles the case
        // where the stream is null.
        try (InputStream in = persistence.getPreviewImage( firstFile, size )) {
            // The content type is set before either branch, so the placeholder is labeled
            // image/jpeg as well.
            response.setContentType( "image/jpeg" );
            if( in != null ) {
                IOFunctions.copyData( in, response.getOutputStream() );
            } else {
                // The placeholder comes from the classpath.
                AngularContentService.serveStaticContent( request, response, getClass().getResource( "/com/inet/pdfc/webgui/client/images/nopreviewborderless.jpg" ), "", false);
            }
        }
        return null; // response set manually
    }

    @Override
    public String getMethodName() {
        return "preview";
    }

    @Override
    public short getMethodType() {
        return 2;
    }
}
