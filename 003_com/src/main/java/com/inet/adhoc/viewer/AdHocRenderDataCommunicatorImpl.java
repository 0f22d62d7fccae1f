/*
 * Turns each call into a viewer request built by the request factory, tags it with this instance's
 * id and sends it through the request handler. checkError runs on every reply and throws a
 * ResponseException when an error message is present. Only after that is the return value read and
 * cast to the type the caller asked for. getCopy creates a second instance with a fresh id and
 * asks the server, under the current id, to copy into that new id.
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
 * Implementation of the {@link AdHocRenderDataCommunicator} based on requests and responses
 */
public class AdHocRenderDataCommunicatorImpl implements AdHocRenderDataCommunicator {

    /**
     * Shared by all instances, so ids are unique among them and increase: the first instance gets
     * 1, the next gets 2. An id is used up even when the getCopy that created it later fails.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();
    
    private final IRequestHandler requestHandler;
    private final IRequestFactory requestFactory;
    /**
     * Fixed at construction; every request from this instance carries it.
     */
    private int requestId;

    /**
     * Create a new instance to communicate with the server
     * @param requestHandler handler that sends the requests
     * @param requestFactory factory that creates the requests
     */
    public AdHocRenderDataCommunicatorImpl(IRequestHandler requestHandler, IRequestFactory requestFactory) {
        this.requestHandler = requestHandler;
        this.requestFactory = requestFactory;
        this.requestId = idCounter.incrementAndGet();
    }

    public void execute(String name, XMLSerializable... parameters) throws ResponseException {
        IRequest request = requestFactory.createViewerRequest(name, requestId, parameters);
        IResponse response = requestHandler.handleRequest( request, false);
        // Follows the same path as sendRequest, except that any return value is dropped.
        checkError(request, response);
    }

    private static void checkError( IRequest request, IResponse response) throws ResponseException {
        // The error entry must be an XMLSerializableString, because any other type fails this cast
        // with a ClassCastException.
        XMLSerializableString errorMsg = (XMLSerializableString)response.getProperties().get( "KEY_ERROR_MESSAGE" );
        if( errorMsg != null){
            throw ResponseException.create( new ErrorResponse( request, errorMsg.getValue() ));
        }
    }

    public boolean getBooleanResult(String name, XMLSerializable... parameters) throws ResponseException {
        XMLSerializableBoolean result = (XMLSerializableBoolean)sendRequest( name, parameters );
        // A reply without a return value maps to a neutral value: false here, 0 for ints, and null
        // for arrays, strings and properties.
        if( result == null) {
            return false;
        } else {
            return result.getValue();
        }
    }

    public byte[] getByteArrayResult(String name, XMLSerializable... parameters) throws ResponseException {
        XMLSerializableByteArray result = (XMLSerializableByteArray)sendRequest( name, parameters );
        if( result == null) {
            return null;
        } else {
            return result.getValue();
        }
    }

    public int getIntResult(String name, XMLSerializable... parameters) throws ResponseException {
        XMLSerializableInteger result = (XMLSerializableInteger)sendRequest( name, parameters );
        if( result == null) {
            return 0;
        } else {
            return result.getValue();
        }
    }

    public Properties getPropertiesResult(String name, XMLSerializable... parameters) throws ResponseException {
        XMLSerializableProperties result = (XMLSerializableProperties)sendRequest( name, parameters );
        if( result == null) {
            return null;
        } else {
            return result.getValue();
        }
    }

    public String getStringResult(String name, XMLSerializable... parameters) throws ResponseException {
        XMLSerializableString result = (XMLSerializableString)sendRequest( name, parameters );
        if( result == null) {
            return null;
        } else {
            return result.getValue();
        }
    }

    private XMLSerializable sendRequest(String name, XMLSerializable... parameters) throws ResponseException {
        IRequest request = requestFactory.createViewerRequest(name, requestId, parameters);
        IResponse response = requestHandler.handleRequest( request, false);
        checkError(request, response);
        // The calling method's cast sets the expected type, so a return value of another type ends
        // in a ClassCastException there.
        return (XMLSerializable) response.getProperties().get( "KEY_VIEWER_METHOD_RETURN_VALUE" );
    }

    public AdHocRenderDataCommunicator getCopy() throws ResponseException{
        AdHocRenderDataCommunicatorImpl ret = new AdHocRenderDataCommunicatorImpl( requestHandler, requestFactory );
        // The request is sent under the current id and names the new id as its only parameter; for
        // example, instance 3 copying into instance 4 sends "4".
        IRequest request = requestFactory.createViewerRequest("getCopy", requestId, new XMLSerializableInteger[] {
            new XMLSerializableInteger(ret.requestId+"")
        });
        // This is the only call that passes true to the handler; every other request passes false.
        IResponse response = requestHandler.handleRequest( request, true );
        checkError( request, response );
        // The new instance is returned only when the reply has no error; otherwise checkError has
        // already thrown.
        return ret;
    }
}
