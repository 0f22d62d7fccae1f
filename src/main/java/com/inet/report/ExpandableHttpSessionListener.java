/*
 * Passes each servlet session creation and destruction event on to every HttpSessionListener that
 * ServerPluginManager supplies, in list order.
 */
package com.inet.report;

import com.inet.plugin.ServerPluginManager;

import java.util.List;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class ExpandableHttpSessionListener implements HttpSessionListener
  {
  private List<HttpSessionListener> extensions;

  @Override
  public void sessionCreated( HttpSessionEvent se )
    {
    init();
    for( HttpSessionListener listener : extensions )
      {
      listener.sessionCreated( se );
      }
    }

  @Override
  public void sessionDestroyed( HttpSessionEvent se )
    {
    init();
    for( HttpSessionListener listener : extensions )
      {
      listener.sessionDestroyed( se );
      }
    }

  /**
   * Both event methods call this first. The lookup runs only while extensions is still null, so
   * the list is fetched on the first event and reused after that.
   */
  private void init()
    {
    if( extensions == null )
      {
      extensions = ServerPluginManager.getInstance().get( HttpSessionListener.class );
      }
    }

  }
