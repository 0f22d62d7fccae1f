/*
 * Service method "cleardocument" removes one of the two documents of an existing comparison.
 * invoke only delegates to handleClearDocument, which looks up the comparison's persistence
 * through the PersistenceFactory registered with the plugin manager and passes the request's side
 * flag to it. An unknown comparison ID ends the call with a ComparisonException instead of a
 * silent no-op.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.ClearDocumentRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Remove current displayed document
 * 
 *
 */
public class ClearDocumentHandler extends ServiceMethod<ClearDocumentRequest, Void>
{

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cleardocument";
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Removes the current displayed document.
     * 
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param clearRequest the data send with the request
     * @return NULL
     * @throws IOException if any case of an IOException
     * 
     * @see ComparePersistence#clearDocument(boolean)
     */
    public Void handleClearDocument( HttpServletRequest request, HttpServletResponse response,
                                     ClearDocumentRequest clearRequest )
            throws IOException
    {
        PersistenceFactory factory =
                ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );

        // getPersistence yields null when no comparison matches the GUID, which the next check
        // turns into an error.
        ComparePersistence persistence = factory.getPersistence( clearRequest.getGuid() );
        if( persistence == null )
        {
            // The GUID is passed to the error so the client message can name the missing
            // comparison.
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, clearRequest.getGuid() );
        }
        // The request's boolean is passed through unchanged and selects which of the two documents
        // is cleared.
        persistence.clearDocument( clearRequest.isFirst() );
        // The return type is Void, so null is the only possible value and the client gets no
        // payload.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ClearDocumentRequest requestData )
            throws IOException
    {
        return handleClearDocument( request, response, requestData );
    }
}
