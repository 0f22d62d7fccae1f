/*
 * Stands in for a real HTTP response and discards nearly everything written to it: header setters,
 * body bytes, buffering and content settings have no effect, and the URL encoders return null.
 * Only the status code is tracked; the status setters, both sendError variants and sendRedirect
 * overwrite it, and getStatus reads it back. Cookies are the one thing passed on, forwarded to an
 * optional target response registered with setCookieTarget. The response never reports itself as
 * committed, whatever was written.
 */
package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * No operation {@link HttpServletResponse} that can be used to replace the real response. Not meant to be used for normal
 * {@link HttpServletRequest}, because it will not work properly for some operation like {@link #sendRedirect(String)}!
 *
 */
@InternalApi
public class NopHttpServletResponse implements HttpServletResponse
{
    /**
     * Starts at 200 and is the only response state kept; the variants that take a message store
     * just the code and drop the text.
     */
    private int status = HttpServletResponse.SC_OK;

    /**
     * Created on the first getWriter call and returned again on every later call.
     */
    private PrintWriter writer;

    /**
     * Stays null until setCookieTarget is called; while it is null, added cookies are dropped.
     */
    private HttpServletResponse cookieTarget;

    /**
     * Set the target that should be updated if this response changes anything streamlined to the client.
     *
     * @param cookieTarget the response to update if this response is modified.
     */
    public void setCookieTarget( HttpServletResponse cookieTarget )
    {
        this.cookieTarget = cookieTarget;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatus()
    {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeader( String arg0 )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCookie( Cookie arg0 )
    {
        // Without a target the cookie is discarded, just like headers.
        if( cookieTarget != null )
        {
            cookieTarget.addCookie( arg0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDateHeader( String arg0, long arg1 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeader( String arg0, String arg1 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIntHeader( String arg0, int arg1 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsHeader( String arg0 )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "squid:CallToDeprecatedMethod" )
    @Override
    public String encodeRedirectURL( String arg0 )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "squid:CallToDeprecatedMethod" )
    @Override
    public String encodeRedirectUrl( String arg0 )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encodeURL( String arg0 )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "squid:CallToDeprecatedMethod" )
    @Override
    public String encodeUrl( String arg0 )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError( int arg0 ) throws IOException
    {
        // Only records the code; no error page or body is produced.
        status = arg0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError( int arg0, String arg1 ) throws IOException
    {
        status = arg0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRedirect( String url ) throws IOException
    {
        // Stores 302, but setHeader ignores its arguments, so the target URL is not kept and only
        // the status shows that a redirect was requested.
        status = HttpServletResponse.SC_MOVED_TEMPORARILY;
        setHeader( "Location", url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateHeader( String arg0, long arg1 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeader( String arg0, String arg1 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntHeader( String arg0, int arg1 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "squid:CallToDeprecatedMethod" )
    public void setStatus( int arg0 )
    {
        status = arg0;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "squid:CallToDeprecatedMethod" )
    @Override
    public void setStatus( int arg0, String arg1 )
    {
        status = arg0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushBuffer() throws IOException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBufferSize()
    {
        // Reports 0 because setBufferSize ignores its argument and nothing is buffered.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCharacterEncoding()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        // Each call returns a fresh stream whose write accepts and discards every byte.
        return new ServletOutputStream()
        {

            @Override
            public void write( int arg0 ) throws IOException
            {
            }

            @Override
            public void setWriteListener( WriteListener arg0 )
            {
            }

            @Override
            public boolean isReady()
            {
                // Always false, so code that checks isReady before non-blocking writes will not
                // write; blocking write calls still succeed and drop the data.
                return false;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrintWriter getWriter() throws IOException
    {
        if( writer == null )
        {
            // Auto-flush is on and characters are encoded with the platform default charset before
            // reaching the discarding stream.
            writer = new PrintWriter( new OutputStreamWriter( getOutputStream() ), true );
        }
        return writer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommitted()
    {
        // Always false, so callers that check for a committed response before changing status or
        // headers never see one.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBufferSize( int arg0 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentLength( int arg0 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentType( String arg0 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale( Locale arg0 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetBuffer()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCharacterEncoding( String arg0 )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentLengthLong( long len )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getHeaderNames()
    {
        // Returns null rather than an empty collection, so callers iterating the header names must
        // check for null first.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getHeaders( String arg0 )
    {
        // Empty for every name, matching getHeader returning null and containsHeader returning
        // false.
        return Collections.emptyList();
    }
}
