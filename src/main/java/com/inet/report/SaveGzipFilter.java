/*
 * Gzip-compresses HTTP responses for clients whose Accept-Encoding contains "gzip", except HEAD
 * requests. doFilter wraps the response in a GzipResponse. Bytes from its stream or writer are
 * held in a buffer until the minGzipSize threshold is reached or a flush forces a choice. decide
 * then picks a GZIPOutputStream or the plain output stream as target and replays the buffer into
 * it. Later writes go straight to target, and finish, which runs after the chain, writes whatever
 * is still undecided and the gzip trailer.
 */
package com.inet.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Compresses the response with gzip if the client accepts it, the content type is one of the init parameter
 * "mimeTypes" (comma separated, all types if not set) and the response has at least "minGzipSize" bytes (default 256).
 * The wrapped response ignores an IllegalStateException when the status is set on a committed response.
 */
public class SaveGzipFilter implements Filter {

    /**
     * Byte count from which a response is compressed; a non-numeric init value makes init throw
     * NumberFormatException.
     */
    private int minGzipSize = 256;

    /**
     * Null means every non-null content type is compressible; a value like "," yields an empty
     * set, so nothing is compressed.
     */
    private Set<String> mimeTypes;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( FilterConfig config ) throws ServletException {
        String size = config.getInitParameter( "minGzipSize" );
        if( size != null ) {
            minGzipSize = Integer.parseInt( size.trim() );
        }
        String types = config.getInitParameter( "mimeTypes" );
        if( types != null ) {
            mimeTypes = new HashSet<>();
            for( String type : types.split( "," ) ) {
                if( !type.trim().isEmpty() ) {
                    // Trimmed and lowercased to match the normalization in isCompressible.
                    mimeTypes.add( type.trim().toLowerCase() );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain ) throws IOException, ServletException {
        if( !(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse) ) {
            chain.doFilter( req, res );
            return;
        }
        HttpServletRequest request = (HttpServletRequest)req;
        String accept = request.getHeader( "Accept-Encoding" );
        // A plain substring test, so any header mentioning gzip qualifies; HEAD has no body to
        // compress.
        if( accept == null || accept.toLowerCase().indexOf( "gzip" ) < 0 || "HEAD".equals( request.getMethod() ) ) {
            chain.doFilter( req, res );
            return;
        }
        GzipResponse wrapper = new GzipResponse( (HttpServletResponse)res );
        try {
            chain.doFilter( req, wrapper );
        } finally {
            // In finally so buffered bytes and the gzip trailer are written even when the chain
            // throws.
            wrapper.finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // nothing to release
    }

    /**
     * Whether a content type may be compressed.
     *
     * @param contentType the content type with optional parameters, can be null
     * @return true if it is in the configured types
     */
    boolean isCompressible( String contentType ) {
        if( contentType == null ) {
            return false;
        }
        int idx = contentType.indexOf( ';' );
        // Parameters are cut off, e.g. "Text/HTML; charset=UTF-8" becomes "text/html".
        String type = (idx >= 0 ? contentType.substring( 0, idx ) : contentType).trim().toLowerCase();
        return mimeTypes == null || mimeTypes.contains( type );
    }

    /**
     * Response that buffers the first bytes until it knows whether to compress.
     */
    private class GzipResponse extends HttpServletResponseWrapper {

        /**
         * Holds output while target is null; emptied by decide.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /** the stream to write to after the decision, null while undecided */
        private OutputStream target;

        private GZIPOutputStream gzip;

        /**
         * -1 while unknown; a declared length is held back because it would be wrong for a
         * compressed body.
         */
        private long contentLength = -1;

        /**
         * Set for responses that must go out uncompressed; forces the plain path in decide.
         */
        private boolean noCompression;

        private ServletOutputStream stream;

        private PrintWriter writer;

        GzipResponse( HttpServletResponse response ) {
            super( response );
        }

        @Override
        public void setStatus( int sc ) {
            try {
                super.setStatus( sc );
            } catch( IllegalStateException e ) {
                // response already committed
            }
            // 204 and 304 carry no body, so compression is ruled out.
            if( sc == SC_NO_CONTENT || sc == SC_NOT_MODIFIED ) {
                noCompression = true;
            }
        }

        @Override
        @SuppressWarnings( "deprecation" )
        public void setStatus( int sc, String sm ) {
            try {
                super.setStatus( sc, sm );
            } catch( IllegalStateException e ) {
                // response already committed
            }
            if( sc == SC_NO_CONTENT || sc == SC_NOT_MODIFIED ) {
                noCompression = true;
            }
        }

        @Override
        public void sendError( int sc ) throws IOException {
            // Error pages are produced by the container and are not compressed here.
            noCompression = true;
            super.sendError( sc );
        }

        @Override
        public void sendError( int sc, String msg ) throws IOException {
            noCompression = true;
            super.sendError( sc, msg );
        }

        @Override
        public void sendRedirect( String location ) throws IOException {
            noCompression = true;
            super.sendRedirect( location );
        }

        @Override
        public void setContentLength( int len ) {
            setContentLengthLong( len );
        }

        @Override
        public void setContentLengthLong( long len ) {
            contentLength = len;
            // Passed through only once the plain path was chosen; otherwise decide sends it on the
            // plain path, and on the gzip path it is never sent.
            if( target != null && gzip == null ) {
                super.setContentLengthLong( len );
            }
        }

        @Override
        public void setHeader( String name, String value ) {
            // Content-Length set by name is routed through setContentLengthLong so it can't bypass
            // the wrapper; a non-numeric value throws NumberFormatException.
            if( "content-length".equalsIgnoreCase( name ) ) {
                setContentLengthLong( Long.parseLong( value ) );
            } else {
                super.setHeader( name, value );
            }
        }

        @Override
        public void addHeader( String name, String value ) {
            if( "content-length".equalsIgnoreCase( name ) ) {
                setContentLengthLong( Long.parseLong( value ) );
            } else {
                super.addHeader( name, value );
            }
        }

        @Override
        public void setIntHeader( String name, int value ) {
            if( "content-length".equalsIgnoreCase( name ) ) {
                setContentLengthLong( value );
            } else {
                super.setIntHeader( name, value );
            }
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if( writer != null ) {
                throw new IllegalStateException( "getWriter() was already called" );
            }
            // Created once; both write variants feed writeData.
            if( stream == null ) {
                stream = new ServletOutputStream() {
                    @Override
                    public void write( int b ) throws IOException {
                        write( new byte[] { (byte)b }, 0, 1 );
                    }

                    @Override
                    public void write( byte[] b, int off, int len ) throws IOException {
                        writeData( b, off, len );
                    }

                    @Override
                    public void flush() throws IOException {
                        flushData();
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener( WriteListener listener ) {
                        // Writes complete synchronously, so isReady is always true and listeners
                        // are refused.
                        throw new UnsupportedOperationException( "no async output with gzip" );
                    }
                };
            }
            return stream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if( writer == null ) {
                if( stream != null ) {
                    throw new IllegalStateException( "getOutputStream() was already called" );
                }
                ServletOutputStream out = getOutputStream();
                stream = null;
                // The writer encodes with the response's character encoding into the same
                // buffering stream.
                writer = new PrintWriter( new OutputStreamWriter( out, getCharacterEncoding() ) );
            }
            return writer;
        }

        @Override
        public void flushBuffer() throws IOException {
            // Characters pending in the writer must reach writeData before the flush forces a
            // decision.
            if( writer != null ) {
                writer.flush();
            }
            flushData();
            super.flushBuffer();
        }

        @Override
        public void resetBuffer() {
            // Only undecided bytes can be discarded; after the decision they are already in the
            // target.
            if( target == null ) {
                buffer.reset();
            }
            super.resetBuffer();
        }

        @Override
        public void reset() {
            // Before the decision, the length and the no-compression flag start over with the
            // reset response.
            if( target == null ) {
                buffer.reset();
                contentLength = -1;
                noCompression = false;
            }
            super.reset();
        }

        /**
         * Buffers the data until the decision can be made.
         */
        private void writeData( byte[] b, int off, int len ) throws IOException {
            if( target == null ) {
                buffer.write( b, off, len );
                // With the default 256, writing 200 then 100 bytes reaches 300 and commits to
                // compression.
                if( buffer.size() >= minGzipSize ) {
                    decide( true );
                }
            } else {
                target.write( b, off, len );
            }
        }

        /**
         * A flush forces the decision; a known small length is sent plain.
         */
        private void flushData() throws IOException {
            if( target == null ) {
                // An unknown length counts as large; a declared length of 100 against 256 is sent
                // plain.
                decide( contentLength < 0 || contentLength >= minGzipSize );
            }
            target.flush();
        }

        /**
         * Choose between compressed and plain output and write the buffered data.
         *
         * @param largeEnough whether the response is large enough to compress
         */
        private void decide( boolean largeEnough ) throws IOException {
            HttpServletResponse response = (HttpServletResponse)getResponse();
            // An existing Content-Encoding prevents double encoding, and a committed response can
            // no longer take the headers.
            boolean compress = largeEnough && !noCompression && !response.isCommitted() && response.getHeader( "Content-Encoding" ) == null
                            && isCompressible( getContentType() );
            if( compress ) {
                response.setHeader( "Content-Encoding", "gzip" );
                response.addHeader( "Vary", "Accept-Encoding" );
                // Wraps the real output stream with an 8192-byte buffer.
                gzip = new GZIPOutputStream( response.getOutputStream(), 8192 );
                target = gzip;
            } else {
                if( contentLength >= 0 && !response.isCommitted() ) {
                    response.setContentLengthLong( contentLength );
                }
                target = response.getOutputStream();
            }
            // The buffered bytes go out first, so output order is kept.
            buffer.writeTo( target );
            buffer.reset();
        }

        /**
         * Writes the rest after the request was handled.
         */
        void finish() throws IOException {
            if( writer != null ) {
                // Pending characters are pushed into the buffer before it is measured.
                writer.flush();
            }
            if( target == null ) {
                // Nothing to send, so the output stream is never requested.
                if( buffer.size() == 0 ) {
                    // nothing written, e.g. after sendError
                    return;
                }
                if( contentLength < 0 ) {
                    // Target is still null here, so the buffer holds the whole body; e.g. 100
                    // bytes become Content-Length 100.
                    contentLength = buffer.size();
                }
                // False always selects plain output, since the body stayed below the threshold.
                decide( false );
            }
            if( gzip != null ) {
                // Writes the gzip trailer; without it the client receives a truncated stream.
                gzip.finish();
            }
            target.flush();
        }
    }
}
