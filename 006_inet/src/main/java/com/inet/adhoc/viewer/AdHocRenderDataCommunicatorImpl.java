/*
 * Sends viewer method calls to a request handler as requests tagged with this instance's id, and
 * turns the responses into Java values. Each call builds a request through the factory and passes
 * it to the handler. It then checks the response's properties for an error message before reading
 * any return value. The typed getters share sendRequest and map a missing return value to a
 * default, while getCopy takes a fresh id and asks the handler to copy the state held under the
 * current id to it.
 */
package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of a {@link AdHocRenderDataCommunicator}.
 */
public class AdHocRenderDataCommunicatorImpl implements AdHocRenderDataCommunicator
{
    /**
     * Shared by all instances so each communicator draws its own id; incrementAndGet makes the
     * first id 1, the next 2, and so on, also across threads.
     */
    private static final AtomicInteger callCounter = new AtomicInteger( );

    private final IRequestHandler requestHandler;

    private final IRequestFactory requestFactory;

    /**
     * The id sent with every request from this instance, set once in the constructor; getCopy
     * reads it from the new instance to name the copy's target.
     */
    private int communicatorId;

    /**
     * Standard Constructor
     *
     * @param requestHandler the request handler
     * @param requestFactory the request factory
     */
    public AdHocRenderDataCommunicatorImpl( IRequestHandler requestHandler, IRequestFactory requestFactory )
    {
        super( );
        this.requestHandler = requestHandler;
        this.requestFactory = requestFactory;
        communicatorId = callCounter.incrementAndGet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( String method, XMLSerializable... parameters ) throws ResponseException
    {
        // Same request path as sendRequest, but any return value in the response is ignored; only
        // an error message in it matters.
        final IRequest request = requestFactory.createViewerRequest( method, communicatorId, parameters );
        final IResponse response = requestHandler.handleRequest( request, false );
        checkResponse( request, response );
    }

    /**
     * A response whose properties hold a "KEY_ERROR_MESSAGE" entry becomes a ResponseException
     * built from an ErrorResponse for the same request; a response without that entry passes
     * silently. The entry must be an XMLSerializableString, or the cast throws ClassCastException.
     */
    private static void checkResponse( IRequest request, IResponse response ) throws ResponseException
    {
        final XMLSerializableString error = (XMLSerializableString)response.getProperties()
            .get( "KEY_ERROR_MESSAGE" );
        if( error != null )
        {
            throw ResponseException.create( new ErrorResponse( request, error.getValue() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBooleanResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        final XMLSerializableBoolean result = (XMLSerializableBoolean)sendRequest( method, parameters );
        // A response without a return value gives false rather than an exception; the getters
        // below use 0 or null the same way.
        if( result == null )
        {
            return false;
        }
        return result.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getByteArrayResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        final XMLSerializableByteArray result = (XMLSerializableByteArray)sendRequest( method, parameters );
        if( result == null )
        {
            return null;
        }
        return result.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        final XMLSerializableInteger result = (XMLSerializableInteger)sendRequest( method, parameters );
        if( result == null )
        {
            return 0;
        }
        return result.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getPropertiesResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        final XMLSerializableProperties result = (XMLSerializableProperties)sendRequest( method, parameters );
        if( result == null )
        {
            return null;
        }
        return result.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        final XMLSerializableString result = (XMLSerializableString)sendRequest( method, parameters );
        if( result == null )
        {
            return null;
        }
        return result.getValue();
    }

    private XMLSerializable sendRequest( String method, XMLSerializable... parameters ) throws ResponseException
    {
        final IRequest request = requestFactory.createViewerRequest( method, communicatorId, parameters );
        final IResponse response = requestHandler.handleRequest( request, false );
        checkResponse( request, response );
        // The value under "KEY_VIEWER_METHOD_RETURN_VALUE" may be absent, which gives null; each
        // caller casts it to the type it expects, so a value of another type fails there with
        // ClassCastException.
        return (XMLSerializable)response.getProperties().get( "KEY_VIEWER_METHOD_RETURN_VALUE" );
    }

    @Override
    public AdHocRenderDataCommunicator getCopy() throws ResponseException
    {
        // The new communicator is created first so it already holds its own id, e.g. 7 while this
        // one has 3; the request below is sent under id 3 and carries 7 as its parameter.
        AdHocRenderDataCommunicatorImpl newCommunicator = new AdHocRenderDataCommunicatorImpl( requestHandler, requestFactory );
        final IRequest request = requestFactory.createViewerRequest( "getCopy", communicatorId, new XMLSerializableInteger(
                                                                         newCommunicator.communicatorId + "" ) );
        // Unlike the other calls in this class, this one passes true as the handler's second
        // argument.
        final IResponse response = requestHandler.handleRequest( request, true );
        checkResponse( request, response );
        // The copy is returned only after its response was checked; if the copy request fails, an
        // exception is thrown, and the counter keeps the increment used for the unused id.
        return newCommunicator;
    }

}
