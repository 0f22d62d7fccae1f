package com.inet.config.internal;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.logging.SystemEventLog;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;

/**
 * Listener to restart all server nodes in cluster mode.
 * 
 */
@InternalApi
public class NodeRestarter implements PersistenceListener<NodeRestarter.RestartNodeEvent>
{

  /**
   * @param event not used
   * @see PersistenceListener#eventReceived(Object)
   */
  @Override
  public void eventReceived( RestartNodeEvent event )
  {
    restartThisServerNode();
  }

  /**
   * Restarts all server node
   */
  public static void restartAllServerNodes()
  {
    // send the event to all nodes
    Persistence.getInstance().sendEvent( new RestartNodeEvent() );
    // restart this node
    restartThisServerNode();
  }

  /**
   * Restart this server node
   */
  public static void restartThisServerNode()
  {
    try
    {
      final int exitCode = Integer.valueOf( System.getProperty( "restart.exitcode" ) );
      SystemEventLog.ServerRestarted.log();
      new Thread( new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // flush config to store restart request
            ConfigurationManager.getInstance().getCurrent().flush();
          }
          catch( Throwable t )
          {
            // ignored, the restart continues
          }
          // wait a moment before exiting
          try
          {
            Thread.sleep( 2000 );
          }
          catch( InterruptedException e )
          {
            return;
          }
          LogManager.getConfigLogger().status( "Restarting server!" );
          System.exit( exitCode );
        }
      } ).start();
    }
    catch( Exception e )
    {
      LogManager.getConfigLogger().debug( e );
    }
  }

  /**
   * Class to send the restart event in a cluster
   */
  @JsonData
  static class RestartNodeEvent
  {
    // only a class
  }
}
