package com.inet.report;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.gzip.AbstractCompressedStream;
import org.eclipse.jetty.servlets.gzip.CompressedResponseWrapper;
import org.eclipse.jetty.servlets.gzip.GzipOutputStream;

class DeflateResponseStream extends AbstractCompressedStream
{
    private Deflater deflater;
    private final CompressingFilter wrapper;
    private final String encoding;

    /**
     * Instance of DeflateResponseStream
     * 
     * @param wrapper the {@link CompressingFilter} that control the compression.
     * @param encoding The compression encoding
     * @param request the request of this stream.
     * @param response The response associated with this stream
     * @param vary The Vary header value to use or null
     */
    DeflateResponseStream(final CompressingFilter wrapper, final String encoding, final HttpServletRequest request, final CompressedResponseWrapper response, final String vary)
    {
        super(encoding, request, response, vary);
        this.wrapper = wrapper;
        this.encoding = encoding;
    }

    /** {@inheritDoc} */
    @Override
    protected DeflaterOutputStream createStream() throws IOException
    {
        // No encoding means no compression stream.
        if( encoding == null )
        {
            return null;
        }

        // Reuses this thread's pooled Deflater: it is removed from the thread-local while in use
        // and reset to clear earlier state. Otherwise a new one is made with the filter's level
        // and nowrap settings.
        deflater = (Deflater)wrapper._deflater.get();
        if( deflater == null )
        {
            deflater = new Deflater( wrapper._deflateCompressionLevel, wrapper._deflateNoWrap );
        }
        else
        {
            wrapper._deflater.remove();
            deflater.reset();
        }
        // Only gzip and deflate are accepted; any other encoding throws.
        switch(encoding)
        {
            case "gzip":
                return new GzipOutputStream(_response.getOutputStream(), deflater, wrapper._bufferSize);
            case "deflate":
                return new DeflaterOutputStream( _response.getOutputStream(), deflater, wrapper._bufferSize );
            default:
                throw new IllegalStateException( encoding + " not supported" );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void finish() throws IOException
    {
        super.finish();
        // The deflater goes back to the thread-local only when the slot is empty, so a deflater
        // already pooled there is kept.
        if(deflater != null && wrapper._deflater.get()==null )
            wrapper._deflater.set(deflater);
    }
    
}
