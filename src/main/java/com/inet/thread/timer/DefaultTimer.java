package com.inet.thread.timer;

import com.inet.annotations.InternalApi;

import java.util.Date;
import java.util.Timer;

/**
 * Timer that should be used to process timerTaks inside this module. The thread is created as daemon thread.
 */
@InternalApi
public class DefaultTimer
{

  /**
   * One instance, created when the class loads. All tasks share one timer thread, so a slow task
   * delays the rest.
   */
  private final static DefaultTimer instance = new DefaultTimer();

  private final Timer timer;

  private DefaultTimer()
  {
    super();
    // A daemon thread, so pending tasks do not keep the JVM alive.
    timer = new Timer( "Default Timer", true );
  }

  /**
   * @return returns the DefaultTimer instance
   */
  public static DefaultTimer getInstance()
  {
    return instance;
  }

  /**
   * see {@link java.util.Timer#schedule(TimerTask, long)}
   * 
   * @param task the task to schedule.
   * @param delay delay in milliseconds before task is to be executed.
   */
  public void schedule( DefaultTimerTask task, long delay )
  {
    // java.util.Timer rejects a negative delay. It also throws IllegalStateException for a task
    // that was already scheduled or cancelled.
    timer.schedule( task, delay );
  }

  /**
   * see {@link java.util.Timer#schedule(TimerTask, Date)}
   * 
   * @param task the task to schedule.
   * @param time time at which task is to be executed.
   */
  public void schedule( DefaultTimerTask task, Date time )
  {
    timer.schedule( task, time );
  }

  /**
   * see {@link java.util.Timer#schedule(TimerTask, long, long)}
   * 
   * @param task the task to schedule.
   * @param delay delay in milliseconds before task is to be executed.
   * @param period time in milliseconds between successive task executions.
   */
  public void schedule( DefaultTimerTask task, long delay, long period )
  {
    // Fixed delay: each run is timed from when the previous one actually ran, so late runs push
    // later ones back.
    timer.schedule( task, delay, period );
  }

  /**
   * see {@link java.util.Timer#scheduleAtFixedRate(TimerTask, long, long)}
   * 
   * @param task the task to schedule.
   * @param delay delay in milliseconds before task is to be executed.
   * @param period time in milliseconds between successive task executions.
   */
  public void scheduleAtFixedRate( DefaultTimerTask task, long delay, long period )
  {
    // Fixed rate: runs missed through delays are caught up in quick succession.
    timer.scheduleAtFixedRate( task, delay, period );
  }

}
