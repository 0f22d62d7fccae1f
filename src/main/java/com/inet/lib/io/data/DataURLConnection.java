package com.inet.lib.io.data;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * {@link URLConnection} to load objects like base64 encoded image sources.
 *
 */
@InternalApi
public class DataURLConnection extends URLConnection {

  private InputStream inputStream;

  private String contentType;

  /**
   * Create a new connection for an URL
   * 
   * @param url the new URL
   */
  protected DataURLConnection( URL url ) {
    super( url );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void connect() throws IOException {
    if( connected ) {
      return;
    }
    // The part after "data:" is expected as "[mediatype][;base64],data"; for an empty media type
    // the default is text/plain.
    String file = url.getFile();
    int pos = file.indexOf( ',' );
    if( pos < 0 ) {
      throw new IOException( "Wrong URL format. Missing a comma in '" + url + "'\n"
      + "see at http://www.ietf.org/rfc/rfc2397.txt for details." );
    }
    contentType = pos == 0 ? "text/plain" : file.substring( 0, pos );
    String data = file.substring( pos + 1 );
    pos = contentType.lastIndexOf( ';' );
    // Only the text after the last ';' is compared, so a type such as
    // "text/plain;charset=x;base64" is treated as base64.
    if( pos >= 0 && "base64".equalsIgnoreCase( contentType.substring( pos + 1 ) ) ) {
      byte[] decode = Base64.getDecoder().decode( data );
      inputStream = new FastByteArrayInputStream( decode );
      contentType = contentType.substring( 0, pos );
      connected = true;
      return;
    }

    // Plain data is taken byte for byte as ISO-8859-1 with percent escapes decoded.
    inputStream = new FastByteArrayInputStream( percentDecode( data ) );
    connected = true;
  }

  /**
   * Convert the data to ISO-8859-1 bytes and decode "%XX" escapes.
   *
   * @param data the URL-encoded data
   * @return the decoded bytes
   */
  private static byte[] percentDecode( String data ) {
    byte[] bytes = data.getBytes( StandardCharsets.ISO_8859_1 );
    int n = 0;
    for( int i = 0; i < bytes.length; i++ ) {
      int hi, lo;
      if( bytes[i] == '%' && i + 2 < bytes.length && (hi = Character.digit( bytes[i + 1], 16 )) >= 0
          && (lo = Character.digit( bytes[i + 2], 16 )) >= 0 ) {
        bytes[n++] = (byte)((hi << 4) | lo);
        i += 2;
      } else {
        bytes[n++] = bytes[i];
      }
    }
    return Arrays.copyOf( bytes, n );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    return inputStream;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHeaderField( String name ) {
    // Header lookups never throw; after a failed connect the content type stays null.
    try {
      connect();
    } catch( IOException e ) {
      // ignore
    }
    if( "content-type".equalsIgnoreCase( name ) ) {
      return contentType;
    }
    return super.getHeaderField( name );
  }

}
