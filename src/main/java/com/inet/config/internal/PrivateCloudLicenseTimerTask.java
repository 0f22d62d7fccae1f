package com.inet.config.internal;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKeyParser;
import com.inet.error.ErrorCode;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * Try to check the private cloud license.
 */
public class PrivateCloudLicenseTimerTask extends DefaultTimerTask
{

  private final static MemoryStoreMap<String, Object> cache                    = new MemoryStoreMap<>( 600, false );

  private static final String                         WELLKNOWN_LICENSE_CHALLENGE = ".well-known/license-challenge/";

  private String                                      serverUrl;

  private int                                         attempts;

  private final LicenseCheckFilter                    licenseFilter;

  private PrivateCloudLicenseTimerTask( @Nonnull String serverURL )
  {
    this.serverUrl = Objects.requireNonNull( serverURL );
    this.licenseFilter = new LicenseCheckFilter();
    DynamicExtensionManager.getInstance().register( Filter.class, licenseFilter );
  }

  /**
   * Test in private cloud that this is a external visible url.
   * 
   * @param serverURL to check
   * @return null if this can be assigned to this server, else the error message
   */
  public static String externalUrlAssignable( @Nonnull URL serverURL )
  {
    String key = serverURL.toString();
    // normalize url with an additional slash, so that no additional Timer started
    if( !key.endsWith( "/" ) )
    {
      key += "/";
    }
    Object responseCode = cache.get( key );
    if( responseCode == Boolean.TRUE )
    {
      return null;
    }
    String errormessage;
    if( responseCode instanceof String )
    {
      errormessage = (String)responseCode;
    }
    else
    {
      if( ServerPluginManager.IS_SERVLET_API )
      {
        DefaultTimer.getInstance().schedule( new PrivateCloudLicenseTimerTask( key ), 0, 10000 );
        errormessage = "External visible URL '" + key
            + "' was not validated. Validation to access this URL is running. Check again in a minute.";
      }
      else
      {
        errormessage = "External visible URL can't validated without an webserver.";
      }
      cache.put( key, errormessage );
    }
    return errormessage;
  }
  
  /**
   * Returns if the server URL was already tested by this cache.
   * 
   * @param serverURL to check
   * @return true if the server was tested.
   */
  public static boolean isKnown( @Nonnull URL serverURL )
  {
    return cache.get( serverURL.toString() ) != null;
  }

  /**
   * @see com.inet.thread.timer.DefaultTimerTask#runImpl()
   */
  @Override
  public void runImpl() throws Throwable
  {
    // run the check only after the server initialization is finished
    ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
    if( serverPluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT || !serverPluginManager.isInitFinish() )
    {
      return;
    }
    checkLicense();
  }

  /**
   * Requests the challenge data from the external visible URL and compares it with the stored data.
   * 
   * @throws Throwable if the check fails
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD",
                       justification = "URL was set from admin" )
  void checkLicense() throws Throwable
  {
    final Logger logger = LogManager.getConfigLogger();
    logger.info( "Checking license for external visible URL: " + serverUrl );
    String challengeToken = GUID.generateNew().toString();
    byte[] challengeData = GUID.generateNew().toString().getBytes();
    try
    {
      // put the data before the request so we do not have and race condition
      LicenseCallbackPluginServlet.putToken( challengeToken, challengeData );

      HttpURLConnection connection = (HttpURLConnection)new URL( new URL( serverUrl ), WELLKNOWN_LICENSE_CHALLENGE + challengeToken ).openConnection();
      try
      {
        connection.setConnectTimeout( 5000 );
        connection.setReadTimeout( 5000 );

        if( connection.getResponseCode() == 200 )
        {
          byte[] bytes = IOFunctions.readBytes( connection.getInputStream() );
          if( Arrays.equals( challengeData, bytes ) )
          {
            cache.put( serverUrl.toString(), Boolean.TRUE );
            cancel();
            ConfigKeyParser.reset();
            return;
          }
        }
      }
      catch( IOException ex )
      {
        logger.error( ex );
      }
      String error = "License token request returns: " + StringFunctions.getUserFriendlyErrorMessage( connection );
      logger.error( error );

      // error message stored
      cache.put( serverUrl, error );
    }
    finally
    {
      // remove the token in any case to clean up
      LicenseCallbackPluginServlet.removeToken( challengeToken );
    }

    if( ++attempts > 5 )
    {
      this.cancel();
    }
  }

  /**
   * @see java.util.TimerTask#cancel()
   */
  @Override
  public boolean cancel()
  {
    DynamicExtensionManager.getInstance().unregister( Filter.class, licenseFilter );
    return super.cancel();
  }

  private class LicenseCheckFilter implements Filter
  {
    private final Object lock = new Object();

    public LicenseCheckFilter()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
      // Run asynchronous, this is loading the dynamic extensions, so we have to load it independent from this.
      ForkJoinPool.commonPool().execute( () -> {
        try
        {
          checkLicense();
        }
        catch( Throwable e )
        {
          LogManager.getConfigLogger().error( e );
        }
        // remove this filter from extensions.
        DynamicExtensionManager.getInstance().unregister( Filter.class, licenseFilter );
        // now continue with other filter for this request
        synchronized( lock )
        {
          lock.notifyAll();
        }

      } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
      if( !((HttpServletRequest)request).getRequestURI().contains( WELLKNOWN_LICENSE_CHALLENGE )
            && !ConfigKeyParser.getCurrent().isValid() )
      {
        synchronized( lock )
        {
          try
          {
            // "normal" requests do wait till the system is checked for the license.
            // else the first user will get the licens-is-not-valid page
            lock.wait( 5000 );
          }
          catch( InterruptedException e )
          {
            ErrorCode.throwAny( e );
          }
        }
      }
      // filter continue with other filter
      chain.doFilter( request, response );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
    }
  }

}
