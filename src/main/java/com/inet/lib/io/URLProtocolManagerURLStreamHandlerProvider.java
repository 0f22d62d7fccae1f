package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * SPI service provider, which delegates the creation of URL stream handlers to the {@link URLProtocolManager}.
 *
 */
@InternalApi
public class URLProtocolManagerURLStreamHandlerProvider extends URLStreamHandlerProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  public URLStreamHandler createURLStreamHandler( String protocol ) {
    // Delegates every protocol to URLProtocolManager; whatever it returns, including null for
    // unknown protocols, goes straight back to the URL machinery.
    return URLProtocolManager.getHandler( protocol );
  }

}
