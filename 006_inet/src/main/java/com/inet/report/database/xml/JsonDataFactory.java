/*
 * Turns a URL connection into a Json token source by decoding its input stream with the charset
 * named in the content type, or with UTF-8 when there is no content type or the named charset
 * cannot be resolved.
 */
package com.inet.report.database.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * An implementation of the {@link TableDataFactory} supporting Json data sources.
 */
public class JsonDataFactory extends TreeDataFactory
{

  @Override
  @Nonnull
  TokenSource createTokenSource( URLConnection urlConnection ) throws IOException
  {
    InputStream inputStream = urlConnection.getInputStream();
    Charset charset;
    String contentType = urlConnection.getContentType();
    if( contentType != null )
    {
      String charsetLabel = "charset=";
      String charsetName = null;
      int index = contentType.indexOf( charsetLabel );
      if( index > 0 )
      {
        // Everything after the label is taken, so application/json; charset="utf-8" yields
        // "utf-8", whose matching surrounding quotes are then stripped to utf-8.
        charsetName = contentType.substring( index + charsetLabel.length() );
        int length = charsetName.length();
        if( length > 2 )
        {
          char quote = charsetName.charAt( 0 );
          if( quote == charsetName.charAt( length - 1 ) && ( quote == '\'' || quote == '"' ) )
          {
            charsetName = charsetName.substring( 1, length - 1 );
          }
        }
      }
      try
      {
        // When the label is missing, charsetName stays null and forName throws, so the catch also
        // covers that case.
        charset = Charset.forName( charsetName );
      }
      catch( Exception ex )
      {
        charset = StandardCharsets.UTF_8;
      }
    }
    else
    {
      charset = StandardCharsets.UTF_8;
    }
    Reader reader = new InputStreamReader( inputStream, charset );
    return new JsonTokenReader( reader );
  }
}
