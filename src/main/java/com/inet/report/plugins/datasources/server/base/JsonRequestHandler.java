/*
 * Reads an HTTP request body into a typed INPUT object for the datasource handlers. The
 * constructor finds the INPUT type by reflection, and readRequest decodes JSON into it. Multipart
 * requests supply the JSON in the part named json; other requests supply it as the whole body.
 */
package com.inet.report.plugins.datasources.server.base;

import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Common base class for the definitions of the datasource actions.
 */
public abstract class JsonRequestHandler<INPUT, OUTPUT>
{

    /**
     * This stays null unless the constructor finds a type argument.
     */
    private Type requestType;


    /**
     * Default constructor.
     */
    public JsonRequestHandler()
    {
        // Only the direct superclass is inspected, so a class extending a concrete handler instead
        // of JsonRequestHandler itself finds no type argument.
        Type type = getClass().getGenericSuperclass();
        if( type instanceof ParameterizedType )
        {
            ParameterizedType ptype = (ParameterizedType)type;
            Type[] typeArgs = ptype.getActualTypeArguments();
            if( typeArgs != null && typeArgs.length > 0 )
            {
                requestType = typeArgs[0];
            }
        }
    }


    /**
     * Read the request data.
     *
     * @param request the current servlet request.
     * @return the request data.
     * @throws IOException thrown on reading errors.
     */
    public final INPUT readRequest( HttpServletRequest request ) throws IOException
    {
        // Object and Void mean no request body; for these, or a null type, nothing is read.
        if( requestType == null || requestType == Object.class || requestType == Void.class )
        {
            return null;
        }
        EncodedReader reader = null;
        try
        {
            String methodType = request.getHeader( "Content-Type" );
            if( methodType != null && methodType.startsWith( "multipart" ) )
            {
                try
                {
                    Part json = request.getPart( "json" );
                    // A missing json part fails here and is rethrown as an IOException.
                    Objects.requireNonNull( json );
                    reader = new EncodedReader( json.getInputStream() );
                }
                catch( ServletException | NullPointerException ex )
                {
                    throw new IOException( ex );
                }
            }
            else
            {
                reader = new EncodedReader( request.getInputStream() );
            }
            return (INPUT)new Json().fromJson( reader, requestType );
        }
        finally
        {
            // Closing in finally also covers JSON parsing errors.
            if( reader != null )
            {
                reader.close();
            }
        }
    }

}
