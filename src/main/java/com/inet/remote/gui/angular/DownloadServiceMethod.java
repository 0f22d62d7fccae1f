package com.inet.remote.gui.angular;

import com.inet.annotations.InternalApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A {@link ServiceMethod} whose result is a file that the client downloads. The subclass returns the bytes of the file and
 * may set a Content-Disposition header with the file name.
 *
 * @param <INPUT> the type of the request data, <code>Void</code> if the method takes none
 */
@InternalApi
public abstract class DownloadServiceMethod<INPUT> extends ServiceMethod<INPUT, Void>
{
    /**
     * Creates the content of the download.
     *
     * @param request the request of the client
     * @param response the response, to set headers like the file name
     * @param data the request data, null if the request has none
     * @return the content
     * @throws IOException if creating the content fails
     */
    public abstract byte[] invokeDownload( HttpServletRequest request, HttpServletResponse response, INPUT data ) throws IOException;

    /**
     * The mime type of the content.
     *
     * @return the mime type, with a charset for text content
     */
    public abstract String getMimeType();

    /**
     * Sends the content of {@link #invokeDownload(HttpServletRequest, HttpServletResponse, Object)} as the response.
     *
     * {@inheritDoc}
     */
    @Override
    public final Void invoke( HttpServletRequest request, HttpServletResponse response, INPUT data ) throws IOException
    {
        byte[] content = invokeDownload( request, response, data );
        if( content != null )
        {
            response.setContentType( getMimeType() );
            response.setContentLength( content.length );
            response.getOutputStream().write( content );
        }
        return null;
    }
}
