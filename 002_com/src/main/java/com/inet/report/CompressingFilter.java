/*
 * Extends Jetty's GzipFilter so that every wrapped response it creates discards an
 * IllegalStateException from either setStatus variant. Compressed output goes through a
 * DeflateResponseStream, which receives this filter, the negotiated encoding and the filter's Vary
 * value.
 */
package com.inet.report;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.servlets.gzip.AbstractCompressedStream;
import org.eclipse.jetty.servlets.gzip.CompressedResponseWrapper;

/**
 * A gzip filter whose wrapped response ignores an IllegalStateException when setStatus is called on a closed or
 * commited response.
 */
public class CompressingFilter extends GzipFilter {

  @Override
  protected CompressedResponseWrapper createWrappedResponse( HttpServletRequest request, HttpServletResponse response, final String encoding )
  {
    final CompressedResponseWrapper wrappedResponse = new CompressedResponseWrapper( request, response ){
      
      @Override
      public void setStatus( int sc )
      {
        try
        {
          // An IllegalStateException here, thrown when the response is already committed or
          // closed, is swallowed, so the status stays unchanged and the request goes on.
          super.setStatus( sc );
        }
        catch( IllegalStateException e )
        {
          // ignored
        }
      }

      @Override
      public void setStatus( int sc, String sm )
      {
        try
        {
          super.setStatus( sc, sm );
        }
        catch( IllegalStateException e )
        {
          // ignored
        }
      }

      @Override
      protected AbstractCompressedStream newCompressedStream( HttpServletRequest request, HttpServletResponse response )
        throws IOException
      {
        // The encoding is captured from the enclosing method's final parameter.
        return new DeflateResponseStream( CompressingFilter.this, encoding, request, this, CompressingFilter.this._vary );
      }
      
    };
    // Applies the filter's configuration to the wrapper before it is handed out.
    configureWrappedResponse( wrappedResponse );
    return wrappedResponse;
  }
}
