/*
 * Asks an IEngineCreator for a new engine, serializes it with RDC.saveEngine into an in-memory
 * byte array and returns those bytes under the property key "KEY_ENGINE_DATA" in a response that
 * keeps the request's current page. A ReportException or IOException from building or saving is
 * returned as an ErrorResponse for the same request rather than thrown.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Function object which creates an engine from the server session object and return the serialized engine byte data.
 *
 */
public class EngineDataHandler implements RequestHandler2 {

    private final IEngineCreator engineCreator;

    /**
     * @param engineCreator {@link IEngineCreator}
     */
    public EngineDataHandler( IEngineCreator engineCreator ) {
        super();
        this.engineCreator = engineCreator;
    }

    /**
     * Create an engine object from the server infos and serialize the engine object.
     */
    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException {

        try {
            // An empty Properties object is passed, so the creator receives no request-specific
            // settings such as an export format or print time.
            Engine engine = engineCreator.createEngine( new Properties() );

            IResponse response = new Response( new ArrayList(), request.getCurrentPage(),
                    new ArrayList(), new HashMap<String, XMLSerializable>() );

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The whole engine is written into memory before sending, so the response grows with
            // the size of the layout.
            RDC.saveEngine( os, engine );
            response.getProperties().put( "KEY_ENGINE_DATA",
                    new XMLSerializableByteArray( os.toByteArray() ) );

            return response;

        } catch( ReportException ex ) {
            // Creation failures are reported to the client as a response, so handleRequest does
            // not throw here.
            return new ErrorResponse( request, ex );
        } catch( IOException ex ) {
            return new ErrorResponse( request, ex );
        }
    }
}
