// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

/**
 * A {@link Response} over a servlet response.
 */
public class ServletResponse implements Response {

    private final HttpServletResponse response;

    /**
     * @param response the servlet response
     */
    public ServletResponse( HttpServletResponse response ) {
        this.response = response;
    }

    @Override
    public void setStatus( Status status ) {
        response.setStatus( status.code );
    }

    @Override
    public void setHeader( String name, String value ) {
        response.setHeader( name, value );
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            return response.getOutputStream();
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
