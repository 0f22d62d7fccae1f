package com.inet.config.internal;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the stored license challenge data and receives license tokens which are put into the configuration.
 * <p>
 * Used to get values from licensing server to private cloud
 *
 */
public class LicenseCallbackPluginServlet implements PluginServlet
{
  /**
   * path for the servlet
   */
  private static final String PATH         = "/.well-known/license-challenge";

  /**
   * Json value key for the tokenhost
   */
  public static final String  TOKEN_HOST   = "tokenhost";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPathSpec()
  {
    return PATH;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServletConfig config ) throws ServletException
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    String path = request.getPathInfo();
    if( path != null && path.startsWith( "/" ) )
    {
      byte[] data = getToken( path.substring( 1 ) );
      if( data != null )
      {
        response.getOutputStream().write( data );
        return;
      }
      ServletUtils.sendFileNotExist( request, response );
    }

    String token = IOFunctions.readAsciiString( request.getInputStream() );

    if( token.length() > 0 )
    {
      ConfigKeyParser configKeyParser = new ConfigKeyParser();
      Map<String, Object> value = configKeyParser.decodeLicenseToken( token );

      String tokenhost = (String)value.get( TOKEN_HOST );
      if( tokenhost != null && !value.containsKey( "error" ) )
      {
        // add or replace the license token
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        @SuppressWarnings( "unchecked" )
        Map<String, String> tokens = (Map<String, String>)configuration.getValue( ConfigKey.LICENSETOKEN );
        tokens.put( tokenhost, token );
        configuration.putValue( ConfigKey.LICENSETOKEN, tokens );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
    Persistence.getInstance().resolve( PATH ).deleteTree();
  }

  /**
   * Store the bytes and the token into the persistent to be read by the callback client. The token will be deleted after the
   * callback is finished.
   * 
   * @param challengeToken the token send to the license host
   * @param data the bytes send to the callback client
   */
  public static void putToken( @Nonnull String challengeToken, @Nonnull byte[] data )
  {
    Persistence.getInstance().resolve( PATH ).resolve( challengeToken ).setBytes( data );
  }

  public static void removeToken( @Nonnull String challengeToken )
  {
    Persistence.getInstance().resolve( PATH ).resolve( challengeToken ).deleteValue();
  }

  private static byte[] getToken( @Nonnull String challengeToken )
  {
    return Persistence.getInstance().resolve( PATH ).resolve( challengeToken ).getBytes();
  }
}
