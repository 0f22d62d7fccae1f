package com.inet.http.error;

import com.inet.annotations.JsonData;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Error handler for all servlet application request. They return a JSON object.
 *
 */
public class JsonErrorHandlerProvider implements ServletErrorHandlerProvider
{

    @Override
    public int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th )
    {
        String contentType = response.getContentType();
        if( contentType != null
            && ( contentType.startsWith( "application/json" ) || contentType.startsWith( "application/binary-json" ) )
            && LoginManager.isApplicationRequest( request ) )
        {
            // JSON application requests receive their error as JSON. Priority 300 puts this
            // provider ahead of handlers with lower priority.
            return 300;
        }
        return -300;
    }

    @Override
    public void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable error )
    {
        if( error != null && ServletErrorHandler.isClientAbort( error ) )
        {
            // client abort, do not send any response because it will fail
            return;
        }
        int statusCode = response.getStatus();
        // A status that was already set to something other than 200 is kept. Only a response still
        // marked OK takes its status from the error.
        if( statusCode == HttpServletResponse.SC_OK )
        {
            statusCode = ErrorCodeHelper.getHttpStatusCode( error );
            response.setStatus( statusCode );
        }
        if( statusCode == HttpServletResponse.SC_UNAUTHORIZED )
        {
            LoginProcessor.LOGGER.debug( error );
        }

        try
        {
            String contentType = response.getContentType();
            response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
            Writer writer;
            // The binary JSON content type needs its own encoder. All other types are written as
            // UTF-8 text.
            if( "application/binary-json".equals( contentType ) )
            {
                writer = new EncodedWriter( response.getOutputStream() );
            }
            else
            {
                writer = new UTF8StreamWriter( response.getOutputStream() );
            }
            ExceptionJsonizer.toJson( error, writer );
            writer.close();
        }
        catch( Throwable th1 )
        {
            // Any failure while writing is swallowed, so error handling never throws. Only
            // failures other than client aborts are logged.
            if( !ServletErrorHandler.isClientAbort( th1 ) )
            {
                LogManager.getConfigLogger().error( th1 );
            }
        }
    }

    /**
     * Jsonizer to create a json object with field error.
     *
     */
    public static class ExceptionJsonizer
    {
        /**
         * Serialize the exception to a JSON object with fieldName error = message.
         *
         * @param exception to serialize
         * @param writer to write into
         * @throws IOException if writing fails
         */
        public static void toJson( Throwable exception, Writer writer ) throws IOException
        {
            new Json().toJson( new JsonizableException( exception ), writer );
        }

        /**
         * Model class for serializing with {@link Json}.
         * 
         */
        @JsonData
        private static class JsonizableException
        {
            /** Message. */
            private String error;

            /**
             * Create serializable object.
             * 
             * @param exception to serialize
             */
            public JsonizableException( Throwable exception )
            {
                error = StringFunctions.getUserFriendlyErrorMessage( exception );
            }
        }
    }
}
