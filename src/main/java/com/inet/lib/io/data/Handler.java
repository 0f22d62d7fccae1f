/*
 * Opens data URLs by returning a new DataURLConnection for each URL; parsing and decoding wait
 * until that connection's connect method runs.
 */
package com.inet.lib.io.data;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for the data URL protocol.
 *
 */
@InternalApi
public class Handler extends URLStreamHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  protected URLConnection openConnection( URL u ) throws IOException {
    return new DataURLConnection( u );
  }
}
