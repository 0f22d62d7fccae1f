package com.inet.config.internal;

import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;

/**
 * Check the server for a new license token. (tokenhost)
 */
public class LicenseTokenTimerTask extends DefaultTimerTask
{

  /**
   * Url of the callback server
   */
  private static final String BASE_URL = "https://licensing.example/callback?fqdn=";

  /**
   * The fqdn from the key host.
   */
  private final String        fqdn;

  /**
   * The count of attempts to get a license token. 
   */
  private int                 attempts;

  /**
   * @param fqdn The fqdn from the key host.
   */
  public LicenseTokenTimerTask( String fqdn )
  {
    this.fqdn = fqdn;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD",
                       justification = "Only fix URL is used" )
  @Override
  public void runImpl() throws Throwable
  {
    // stop check till server is started if it was interrupted in init phase 
    if( ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT )
    {
      return;
    }

    ApplicationDescription description = ApplicationDescription.get();
    StringBuilder uploadURL = new StringBuilder( BASE_URL );
    uploadURL.append( EncodingFunctions.encodeUrlParameter( fqdn ) );

    //-- append additional parameter for statistics
    uploadURL.append( "&version=" ).append( EncodingFunctions.encodeUrlParameter( description.getVersion().toString() ) );
    uploadURL.append( "&app=" ).append( EncodingFunctions.encodeUrlParameter( description.getApplicationName() ) );

    Logger logger = LogManager.getConfigLogger();
    HttpURLConnection connection = (HttpURLConnection)new URL( uploadURL.toString() ).openConnection();
    try
    {
      logger.info( "Checking for new license token for FQDN: " + fqdn );
      connection.setConnectTimeout( 5000 );
      connection.setReadTimeout( 5000 );

      int responseCode = connection.getResponseCode();
      if( responseCode == 200 )
      {
        cancel();
        return;
      }
      logger.error( "License token request returns: " + responseCode + " " + connection.getResponseMessage() + "\n" + IOFunctions.readAsciiString( connection.getInputStream() ) );
    }
    catch( IOException ex )
    {
      logger.error( ex );
      InputStream errorStream = connection.getErrorStream();
      if( errorStream != null )
      {
        logger.error( "License token request returns: " + IOFunctions.readAsciiString( errorStream ) );
      }
    }

    if( ++attempts >= 5 )
    {
      cancel();
    }
  }
}
