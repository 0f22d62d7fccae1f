package com.inet.report.plugins.datasources.server.base;

import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Basic datasource request handler class
 * @param <INPUT> whats is the request data which should send her.
 * @param <OUTPUT> what is the data which should be send from server
 */
public abstract class RequestHandler<INPUT, OUTPUT>  {

    /**
     * The first generic type argument of the subclass; stays null if the subclass declares none.
     */
    private Type requestType;

    /**
     * Extract the request type of the handler implementation.
     */
    public RequestHandler() {
        // Only works when the concrete class directly extends RequestHandler with type arguments;
        // an extra intermediate subclass leaves requestType null.
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType)superClass).getActualTypeArguments();
            if (typeArguments != null && typeArguments.length > 0) {
                requestType = typeArguments[0];
            }
        }
    }

    /**
     * Read/deserialize the request data for this handler.
     */
    public final INPUT readInput(HttpServletRequest request) throws IOException {
        // Handlers with no real input type read nothing and get null.
        if (requestType == null || requestType == Object.class || requestType == Void.class) {
            return null;
        }
        EncodedReader in = null;
        try {
            String contentType = request.getHeader("Content-Type");
            // Multipart requests carry the JSON body in the part named "json"; other parts such as
            // uploaded files are left for the handler.
            if( contentType != null && contentType.startsWith("multipart") )
            {
                Part part;
                try
                {
                    part = request.getPart( "json" );
                    in = new EncodedReader( part.getInputStream() );
                }
                catch( ServletException e )
                {
                    throw new IOException( e );
                }
            }
            else
            {
                in = new EncodedReader( request.getInputStream() );
            }
            // Unchecked cast: the JSON is decoded into requestType, which is INPUT's declared
            // type.
            return (INPUT)new Json().fromJson(in, requestType);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
