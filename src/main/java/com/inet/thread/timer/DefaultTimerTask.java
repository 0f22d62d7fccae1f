package com.inet.thread.timer;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;

import java.util.TimerTask;

/**
 * Simple default timerTask with logging capability
 */
@InternalApi
public abstract class DefaultTimerTask extends TimerTask
{

  @Override
  public final void run()
  {
    // The caller's log ID is kept, so the timer thread gets it back after the task.
    String oldID = LogID.getID();
    LogID.setID( "timer" );
    try
    {
      // An exception escaping TimerTask.run would end the shared timer thread and cancel every
      // task on it. So Throwable is caught.
      runImpl();

    }
    catch( Throwable t )
    {
      LogManager.getApplicationLogger().error( t );
    }
    // Reached after a failing task too, because the catch covers every Throwable.
    LogID.setID( oldID );
  }

  /**
   * Needs to be implemented by the timerTask.
   * 
   * @throws Throwable every undefined excption will be logged to the ApplicationLogger
   */
  public abstract void runImpl() throws Throwable;

}
