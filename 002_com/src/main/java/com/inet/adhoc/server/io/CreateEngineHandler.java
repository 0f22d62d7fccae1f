/*
 * Answers a request with a freshly created engine serialized to bytes. The engine creator builds
 * it from empty properties, and its datasource is excluded from saving unless the request comes
 * from the remote designer. RDC.saveEngine then writes it into a byte array, which is stored under
 * KEY_ENGINE_DATA in the response properties. Report and I/O failures come back as an
 * ErrorResponse rather than as an exception.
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
 * RequestHandler for the server which returns the current engine, created by the engine creator and serialized
 * into the response.
 */
public class CreateEngineHandler implements RequestHandler
{

    /**
     * Supplies the engine this handler serializes; set once in the constructor.
     */
    private final IEngineCreator engineCreator;


    /**
     * Create the handler.
     * 
     * @param engineCreator a provider for an engine.
     */
    public CreateEngineHandler( IEngineCreator engineCreator )
    {
        this.engineCreator = engineCreator;
    }

    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException
    {
        try
        {
            // The engine is created from an empty Properties, so no request parameters influence
            // it.
            Properties properties = new Properties();
            Engine engine = engineCreator.createEngine( properties );
            if( !request.isRemoteDesignerRequest() )
            {
                engine.getReportProperties().setSaveDatasource( false );
            }
            // The response carries the request's current page and empty lists; only its properties
            // map holds data.
            IResponse response = new Response( new ArrayList(), request.getCurrentPage(),
                                              new ArrayList(), new HashMap<String, XMLSerializable>() );

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            RDC.saveEngine( baos, engine );
            response.getProperties().put( "KEY_ENGINE_DATA", new XMLSerializableByteArray( baos.toByteArray() ) );

            return response;
        }
        catch( ReportException e )
        {
            return new ErrorResponse( request, e );
        }
        catch( IOException e )
        {
            return new ErrorResponse( request, e );
        }
    }

}
