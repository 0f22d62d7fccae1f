/*
 * Saves the session's current pages under a name the client chooses. The name comes from the
 * "KEY_STORE_NAME" request property and an optional "KEY_STORE_OVERWRITE" flag, and both go with
 * the session's page list to the layout store's saveLayout. A StorageException becomes one of
 * three error responses, depending on isError and on whether it has a cause. Success gives a
 * response with no content, and a missing property map, key or name gives the "Missing store name"
 * error.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.impl.userstore.StorageException;

import java.util.HashMap;

/**
 * SaveKeyStoreHandler is a {@link RequestHandler2} that stores the current pages of the session under a name given by
 * the client.
 */
public class SaveKeyStoreHandler implements RequestHandler2
{

    private final LayoutCache.LayoutSession sessionStore;

    private final ServerSession reportSession;

    /**
     * Constructor
     *
     * @param sessionStore
     *            the stored session
     * @param reportSession
     *            The latest session.
     */
    public SaveKeyStoreHandler( LayoutCache.LayoutSession sessionStore, ServerSession reportSession )
    {
        this.sessionStore = sessionStore;
        this.reportSession = reportSession;
    }

    /**
     * {@inheritDoc}
     */
    public IResponse handleRequest( IRequest request ) throws ResponseException
    {
        HashMap map = request.getProperties();
        if ( map != null && map.containsKey( "KEY_STORE_NAME" ) )
        {
            // The value must be an XMLSerializableString; any other type raises a
            // ClassCastException, which is not caught here.
            String storeName = ( (XMLSerializableString)map.get( "KEY_STORE_NAME" ) ).getValue();
            if ( storeName != null )
            {
                // Overwrite stays false unless the property holds an XMLSerializableBoolean; an
                // absent key or a value of another type is ignored.
                boolean overwrite = false;
                Object o = map.get( "KEY_STORE_OVERWRITE" );
                if ( o instanceof XMLSerializableBoolean )
                {
                    overwrite = ( (XMLSerializableBoolean)o ).getValue();
                }
                try
                {
                    sessionStore.saveLayout( storeName, reportSession.getPages(), overwrite );
                }
                catch ( StorageException ex )
                {
                    // An error with a cause keeps the exception and a generic text. One without a
                    // cause passes only its message with true, and a non-error condition passes
                    // its message with false.
                    if ( ex.isError() )
                    {
                        if ( ex.getCause() != null )
                        {
                            return new ErrorResponse( request, ex, "Could not save..." );
                        }
                        return new ErrorResponse( request, ex.getMessage(), true );
                    }
                    else
                    {
                        return new ErrorResponse( request, ex.getMessage(), false );
                    }
                }
                return new Response( null, null, null, null );
            }
        }
        return new ErrorResponse( request, "Missing store name" );
    }

}
