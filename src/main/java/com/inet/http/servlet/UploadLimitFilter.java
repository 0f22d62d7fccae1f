package com.inet.http.servlet;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Implementation of the upload prevent filter. While the request content is read the number of read bytes is checked against a maximum.<br>
 * The filter will always forward the request. It will only wrap the {@link HttpServletRequest} so the send data can be read in several ways.
 * <li>{@link PreviewHttpServletRequest#getInputStream()} for direct access
 * <li>{@link PreviewHttpServletRequest#getReader()} for char based access
 * <li>{@link PreviewHttpServletRequest#getDataPreview()} for getting an preview of the data without the need of {@link #getInputStream()}
 *
 */
public class UploadLimitFilter implements Filter
{

    /**
     {@inheritDoc}
     */
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // Ignore
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // Ignore
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
            throws IOException, ServletException
    {
        chain.doFilter( new PreviewHttpServletRequest( (HttpServletRequest)request ), response );
    }
    /**
     * A wrapper for the request {@link ServletInputStream} that limits the number of bytes which can be read.
     *
     */
    private static class LimitedInputStream extends ServletInputStream
    {

        /** The stream to delegate the methods. */
        private final ServletInputStream delegate;

        /** The current byte number */
        private long bytesRead;

        /**
         * @param delegate the delegate
         */
        private LimitedInputStream( ServletInputStream delegate )
        {
            this.delegate = delegate;
        }

        /**
         {@inheritDoc}
         */
        @Override
        public int available() throws IOException
        {
            return delegate.available();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public int read( byte b[], int off, int len ) throws IOException
        {
            len = delegate.read( b, off, len );
            bytesRead += len;
            // Important is the > and not >= because the last bytesRead can be the count so the > indicates that there are too many bytes
            if( bytesRead > Integer.MAX_VALUE )
            {
                throw new IOException( "Exceeded maximum upload limit of 2GB" );
            }

            return len;
        }

        /**
         {@inheritDoc}
         */
        @Override
        public int read() throws IOException
        {
            bytesRead++;
            // Important is the > and not >= because the last bytesRead can be the count so the > indicates that there are too many bytes
            if( bytesRead > Integer.MAX_VALUE )
            {
                throw new IOException( "Exceeded maximum upload limit of 2GB" );
            }

            return delegate.read();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public void close() throws IOException
        {
            delegate.close();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public boolean isFinished()
        {
            return delegate.isFinished();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public boolean isReady()
        {
            return delegate.isReady();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public void setReadListener( ReadListener readListener )
        {
            delegate.setReadListener( readListener );
        }
    }

    /**
     * An http request wrapper that provide an preview of the current http request.
     *
     */
    @InternalApi
    public static class PreviewHttpServletRequest extends HttpServletRequestWrapper
    {

        /** The stream returned by {@link #getInputStream()}. */
        private ServletInputStream inputStream;

        private byte[] dataPreview;

        /**
         * @param request the request
         */
        public PreviewHttpServletRequest( HttpServletRequest request )
        {
            super( request );
        }

        /**
         {@inheritDoc}
         */
        @Override
        public ServletInputStream getInputStream() throws IOException
        {
            if( inputStream == null )
            {
                inputStream = new LimitedInputStream( super.getInputStream() );
            }
            return inputStream;
        }

        /**
         * Get the data preview. This method will work with {@link #getReader()} but not with {@link #getInputStream()} once it was called!
         *
         * @return the complete data of the request body
         * @throws IOException if the {@link #getInputStream()} was called first or an other io error occurs
         */
        public byte[] getDataPreview() throws IOException
        {
            if( dataPreview != null )
            {
                return dataPreview;
            }
            if( inputStream != null )
            {
                throw new IOException( "Data already read" );
            }
            dataPreview = IOFunctions.readBytes( new LimitedInputStream( super.getInputStream() ) );
            inputStream = new PreviewInputStream( new FastByteArrayInputStream( dataPreview ) );
            return dataPreview;
        }

        /**
         {@inheritDoc}
         */
        @SuppressWarnings("resource") // the reader must not be closed
        @Override
        public BufferedReader getReader() throws IOException
        {
            if( dataPreview != null )
            {
                String characterEncoding = getCharacterEncoding();
                if( characterEncoding == null )
                {
                    characterEncoding = "iso-8859-1";
                }
                return new BufferedReader( new InputStreamReader( inputStream, characterEncoding ) );
            }
            return super.getReader();
        }
    }

    /**
     * A stream that only support the read operations.
     *
     */
    private static class PreviewInputStream extends ServletInputStream
    {

        private final FastByteArrayInputStream buffer;

        /**
         * @param buffer the stream completly into a buffer for reuse
         */
        private PreviewInputStream( FastByteArrayInputStream buffer )
        {
            this.buffer = buffer;
        }

        /**
         {@inheritDoc}
         */
        @Override
        public int available() throws IOException
        {
            return buffer.available();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public int read( byte b[], int off, int len ) throws IOException
        {
            return buffer.read( b, off, len );
        }

        /**
         {@inheritDoc}
         */
        @Override
        public int read() throws IOException
        {
            return buffer.read();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public void close() throws IOException
        {
            buffer.close();
        }

        /**
         {@inheritDoc}
         */
        @Override
        public boolean isFinished()
        {
            return buffer.available() == 0;
        }

        /**
         {@inheritDoc}
         */
        @Override
        public boolean isReady()
        {
            return buffer.available() > 0;
        }

        /**
         {@inheritDoc}
         */
        @Override
        public void setReadListener( ReadListener readListener )
        {

        }
    }

}
