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
 * Abstract base class for handling HTTP-Requests of the datasources java-script
 * 
 *
 * @param <INPUT>
 *            of Ajax
 * @param <OUTPUT>
 *            of Ajax
 */
public abstract class JsonRequestHandler<INPUT, OUTPUT> {

    private Type inputType;

    /**
    * Creates a new JsonRequestHandler.
    */
    public JsonRequestHandler() {
        // The INPUT type is read from the generic superclass. A subclass must therefore name INPUT
        // concretely, as in "extends JsonRequestHandler<Foo, Bar>", or inputType stays null and
        // readInput returns null.
        Type thisClass = getClass().getGenericSuperclass();
        if( thisClass instanceof ParameterizedType ) {
            Type[] types = ( (ParameterizedType)thisClass ).getActualTypeArguments();
            if( types != null && types.length > 0 ) {
                inputType = types[0];
            }
        }
    }

    /**
     * Reads the body of the request and deserializes it to the input type of the JsonRequestHandler.
     * If the input type is unknown, {@link Object} or {@link Void} then the method returns {@code null}.
     *
     * @param request
     *            the {@link HttpServletRequest}
     * @return an object of the generic type INPUT with the body of the request as a JSON
     * @throws IOException
     *             if an error occurs during reading the request
     */
    @SuppressWarnings( "unchecked" )
    public final INPUT readInput( HttpServletRequest request ) throws IOException {
        // Handlers without a concrete input type get no body parsing.
        if( inputType == null || inputType == Object.class || inputType == Void.class ) {
            return null;
        }

        EncodedReader reader = null;
        try {
            String contentType = request.getHeader( "Content-Type" );
            // Multipart requests must carry the JSON in a part named "json". If that part is
            // missing, requireNonNull throws, and the NPE surfaces as an IOException.
            if( contentType != null && contentType.startsWith( "multipart" ) ) {
                try {
                    Part part = Objects.requireNonNull( request.getPart( "json" ) );
                    reader = new EncodedReader( part.getInputStream() );
                } catch( ServletException | NullPointerException e ) {
                    throw new IOException( e );
                }
            } else {
                reader = new EncodedReader( request.getInputStream() );
            }
            return (INPUT)new Json().fromJson( reader, inputType );
        } finally {
            // The reader is closed in every case, including parse failures. It stays null if
            // getPart or getInputStream threw.
            if( reader != null ) {
                reader.close();
            }
        }
    }

}
