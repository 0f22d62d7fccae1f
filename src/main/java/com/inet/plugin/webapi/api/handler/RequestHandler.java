package com.inet.plugin.webapi.api.handler;

import com.inet.plugin.webapi.api.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler that answers its own path, for example <code>/api/datasources/list</code>; a path with more tokens after its
 * name is not found.
 *
 * @param <INPUT> the type of the input, see {@link RequestHandlerBase}
 * @param <OUTPUT> the type of the answer
 */
public abstract class RequestHandler<INPUT, OUTPUT> extends RequestHandlerBase<INPUT, OUTPUT>
{
    /**
     * Creates a handler.
     *
     * @param names the path tokens under which the handler is reached, the first is its name
     */
    public RequestHandler( String... names )
    {
        super( names );
    }

    /**
     * Answers a request.
     *
     * @param request the request
     * @param response the response
     * @param input the input, always null, see {@link RequestHandlerBase}
     * @param isRenderedView true if the answer is shown in a browser, see {@link RequestHandlerBase}
     * @return the answer, null if the handler has written the response
     * @throws IOException if reading or writing fails
     */
    public abstract OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT input,
                                   boolean isRenderedView ) throws IOException;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object input,
                          @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
    {
        if( !pathTokens.isEmpty() )
        {
            ResponseWriter.notFound( response );
            return null;
        }
        return handle( request, response, (INPUT)input, isRenderedView );
    }

    /**
     * A handler below a parent handler that reads a path token, for example
     * <code>/api/datasources/&lt;GUID&gt;/validate</code>: the handler gets the value of the parent token. It is registered
     * at its parent handler; reached without a parent, its path is not found.
     *
     * @param <INPUT> the type of the input, see {@link RequestHandlerBase}
     * @param <OUTPUT> the type of the answer
     * @param <PARENT> the type of the value of the parent token
     */
    public abstract static class WithParentPathToken<INPUT, OUTPUT, PARENT> extends RequestHandlerBase<INPUT, OUTPUT>
    {
        /**
         * Creates a handler.
         *
         * @param names the path tokens under which the handler is reached below its parent, the first is its name
         */
        public WithParentPathToken( String... names )
        {
            super( names );
        }

        /**
         * Answers a request.
         *
         * @param request the request
         * @param response the response
         * @param input the input, always null, see {@link RequestHandlerBase}
         * @param parentToken the value of the path token read by the parent handler
         * @param isRenderedView true if the answer is shown in a browser, see {@link RequestHandlerBase}
         * @return the answer, null if the handler has written the response
         * @throws IOException if reading or writing fails
         */
        public abstract OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT input,
                                       PARENT parentToken, boolean isRenderedView ) throws IOException;

        /**
         * Reached without a parent handler: not found.
         */
        @Override
        public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object input,
                              @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
        {
            ResponseWriter.notFound( response );
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "unchecked" )
        @Override
        void handleChildRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Object parentToken,
                                 @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
        {
            if( !pathTokens.isEmpty() )
            {
                ResponseWriter.notFound( response );
                return;
            }
            sendAnswer( response, handle( request, response, null, (PARENT)parentToken, isRenderedView ), isRenderedView );
        }
    }
}
