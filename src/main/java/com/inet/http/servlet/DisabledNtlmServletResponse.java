package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Implementation of a {@link HttpServletResponseWrapper} for ntlm that doesn't allow ntlm authentication.
 *
 */
@InternalApi
public class DisabledNtlmServletResponse extends HttpServletResponseWrapper
{

    /**
     * @param response the response
     */
    public DisabledNtlmServletResponse( HttpServletResponse response )
    {
        super( response );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeader( String name, String value )
    {
        if( !"WWW-Authenticate".equals( name ) || !value.startsWith( "NTLM" ) )
        {
            super.addHeader( name, value );
        }
    }

}
