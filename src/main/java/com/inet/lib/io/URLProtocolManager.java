package com.inet.lib.io;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Register custom protocols.
 */
@InternalApi
public class URLProtocolManager
{

  private static Map<String, URLStreamHandler> handlers = new ConcurrentHashMap<>();

  /**
   * Register a custom protocol. If the protocol is not yet known, then a URLStreamHandlerFactory is installed;
   * if that fails, the handler is added to the URL class via reflection.
   * 
   * @param protocol the protocol name
   * @param handler the protocol handler
   */
  @SuppressWarnings("unchecked")
  public static void register( String protocol, final URLStreamHandler handler )
  {
    Logger logger = LogManager.getConfigLogger();
    // Stored first, so the factory and the reflection path both see this handler.
    handlers.put( protocol, handler );

    // test
    try {
      // If the runtime already resolves the protocol, no factory or reflection is needed.
      checkProtocol( protocol, logger );
      return;
    } catch( MalformedURLException e ) {
      // continue
    }

    // if the protocol could not be created then a factory should be set on URL
    try {
      new Runnable()
      {

        @Override
        public void run() {
          // URL allows a factory to be set only once per JVM; a second call throws and falls
          // through to reflection.
          URL.setURLStreamHandlerFactory( new URLProtocolManagerURLStreamHandlerProvider() );
        }
      }.run();
      checkProtocol( protocol, logger );
      return;
    } catch( Throwable e ) {
      // fall back to reflection
    }

    // reflection way
    try {
      installHandlersIntoUrl( logger );
      checkProtocol( protocol, logger );
    } catch( MalformedURLException e ) {
      logger.error( "Could not register the URL protocol: " + protocol );
      logger.error( e );
    }
  }

  private static void installHandlersIntoUrl( Logger logger )
  {
    try {
      Field handlerField = URL.class.getDeclaredField( "handlers" );
      handlerField.setAccessible( true );
      // The internal handler table of URL is filled with every registered handler, not just this
      // one.
      Hashtable handlerList = (Hashtable)handlerField.get( null );
      handlerList.putAll( handlers );
    } catch( Throwable e ) {
      // Reflection failures are only logged; checkProtocol then decides whether registration
      // worked.
      logger.error( e );
    }
  }

  private static void checkProtocol( String protocol, Logger logger )
      throws MalformedURLException
  {
    // Building a URL is enough to test this; it throws MalformedURLException when no handler is
    // known for the protocol.
    new URL( protocol + ":x.rpt" ); // test
    if( logger.isDebug() ) {
      logger.debug( "URL protocol " + protocol + " registered." );
    }
  }

  @Nullable
  static URLStreamHandler getHandler( String protocol )
  {
    return handlers.get( protocol );
  }
}
