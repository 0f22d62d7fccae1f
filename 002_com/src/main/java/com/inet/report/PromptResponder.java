package com.inet.report;

import com.inet.lib.json.Json;
import com.inet.report.util.ErrorPages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Class that handle the prompt response format on the server site.
 */
public class PromptResponder {

  /**
   * Returns the prompt response for a Throwable and its properties.
   *
   * @param ex         the Throwable
   * @param properties the current request properties
   * @return a bytes array with the prompt server response
   */
  public static final byte[] getResponseBytes(
    Throwable ex,
    java.util.Properties properties )
  {
    // Kind 3 has no case here and falls through to the HTML error or prompt page below.
    switch( getResponseKind( ex, properties ) )
    {
      case 0:
        return RenderContext.buildErrorReport( ex, properties );

      case 1:
        return getViewerBytes(ex,properties);

      case 2:
        try
        {
          // A page ending in .js gets the viewer JSON as a script that assigns it to
          // groupTreeJson.
          String json=BaseUtils.getStringUTF8(getViewerBytes(ex,properties));
          ByteArrayOutputStream bout=new ByteArrayOutputStream(  );
          OutputStreamWriter writer=new OutputStreamWriter( bout, Charset.forName( "UTF8" ));
          writer.append( "var groupTreeJson=" );
          new Json().toJson( json, writer );
          writer.close();
          return bout.toByteArray();
        }
        catch(IOException e)
        {
          BaseUtils.error( e );
          // The method declares no checked exceptions, so an I/O failure is logged and rethrown
          // unchecked.
          throw new RuntimeException( e );
        }
      case 4:
        return PromptResponseWriter.createPromptPage( (PromptRequestWarning)ex, properties );

    }
    return getErrorBytes(ex,properties);
  }

  /**
   * Returns the response kind for an exception and its properties
   *
   * @param ex         the main exception
   * @param properties the request properties
   * @return the int value of the kind
   */
  private static int getResponseKind( Throwable ex, Properties properties )
  {
    // Order matters: the java2 viewer gets kind 0 even for a prompt request, and a prompt request
    // wins over every other property.
    if( "java2".equals( properties.getProperty( "viewer" ) ) )
    {
      return 0;
    }

    if( ex instanceof PromptRequestWarning )
    {
      return 4;
    }

    // With an init property set, only kind 3 can result from here on.
    if( properties.getProperty( "init" ) == null )
    {
      String s = properties.getProperty( "export_fmt" );
      // An export_fmt starting with htm also needs a page property; without one, the cmd test
      // decides.
      if( ( s != null ) && ( s.startsWith( "htm" ) ) )
      {
        String page = properties.getProperty( "page" );
        if( page != null )
        {
          if(page.endsWith( ".js"))
          {
            return 2;
          }
          return 1;
        }
      }
      if( "export".equals( properties.getProperty( "cmd" ) ) )
      {
        return 1;
      }
    }

    return 3;
  }

  /**
   * Returns the viewer response for an exception and its properties
   *
   * @param ex         the exception
   * @param properties the request properties
   * @return a bytes array with the viewer response
   */
  private static byte[] getViewerBytes( Throwable ex, Properties properties )
  {
    return ErrorPages.getErrorJson( ex, properties );
  }

  public static final String getContentType( Throwable ex, Properties properties )
  {
    // Must stay in step with getResponseBytes; kinds 3 and 4 both produce HTML.
    switch( getResponseKind( ex, properties ) )
    {
      case 0:
        return "application/crystalclear";

      case 1:
        return "application/json";

      case 2:
        return "application/javascript";

    }
    return "text/html; charset=UTF-8";
  }


  /**
   * Returns the html prompt response for a prompt exception
   *
   * @param ex         the prompt exception
   * @param properties the request properties
   * @return a bytes array with the html
   */
  static byte[] getErrorBytes( Throwable ex, Properties properties )
  {
    if( ex instanceof PromptRequestWarning )
    {
      return PromptResponseWriter.createPromptPage( (PromptRequestWarning)ex, properties );
    }
    return ErrorPages.getErrorHtml( ex, properties );
  }
}
