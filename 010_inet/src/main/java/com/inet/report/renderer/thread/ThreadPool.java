package com.inet.report.renderer.thread;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.base.RenderSession;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * A instance of the ThreadPool will create the worker threads to calculate reports.<br>
 * Tasks started with {@link #startMainReport(Runnable, RenderSession)} or {@link #startSubReport(Runnable, RenderSession)}
 * are queued and run on worker threads, where sub-reports are taken first. New workers for main reports are only
 * started while the limit of main threads is not reached.
 * Use {@link #execute(Runnable, RenderSession)} to run a task with a session on the current thread.
 */
@InternalApi
public class ThreadPool {
	public static final ThreadPool DEFAULT = new ThreadPool();

	/**
	 * Incremented without synchronization across instances, so worker names may repeat; it is only
	 * used for naming.
	 */
	private static int threadCounter;

	private int mainThreadLimit = 5;
	private final Object lock = new Object();
	private final ArrayList<ReportTask> mainQueue = new ArrayList<ReportTask>( );
	private final ArrayList<ReportTask> subQueue = new ArrayList<ReportTask>( );

	private final ArrayList<Worker> workers = new ArrayList<Worker>( );
	private final AtomicInteger workerCount = new AtomicInteger( );
	private final AtomicInteger activeMainCount = new AtomicInteger();
	private final AtomicInteger idleCount = new AtomicInteger();

	private class Worker extends Thread {
	  private boolean stopped;

		public Worker( ) {
			// Daemon workers do not keep the JVM alive; failures to set daemon or priority are
			// ignored.
			super( "RenderThreadPool-" + ( ++threadCounter ) );
			try {
				setDaemon( true );
				setPriority( Thread.NORM_PRIORITY );
			} catch( Exception e ) {
				//nothing to do
			}
		}

		@Override
		public void run( ) {
			try {
				do {
					//wait for new task
					ReportTask task;
					boolean mainTask;
					synchronized( lock ) {
					  while(true) {
					    if( stopped ) {
	                return;
	              }
	            //get task
	            if( subQueue.size( ) > 0 ) {
	              task = subQueue.remove( 0 );
	              mainTask = false;
	            } else if( mainQueue.size( ) > 0 ) {
	              task = mainQueue.remove( 0 );
	              mainTask = true;
	            } else {
	              //wait for next task
	              lock.wait( );
	              continue;
	            }
	            break;
	          }
  				}
          try {
            //update active state for task
            idleCount.getAndDecrement();
            if(mainTask) {
              activeMainCount.getAndIncrement();
            }
            //run task on this thread
            runWithSession( task.getRunnable( ), task.getSession( ) );
          } catch( RuntimeException e ) {
            BaseUtils.printStackTrace( e );
          } finally {
            if(mainTask) {
              activeMainCount.getAndDecrement();
            }
            idleCount.getAndIncrement();
          }
				} while( true );
			} catch( Error e ) {
			  BaseUtils.printStackTrace( e );
				// Errors are logged and rethrown and end the worker; other throwables end it
				// silently after logging.
				throw e;
			} catch( Throwable t ) {
			  BaseUtils.printStackTrace( t );
			} finally {
        // The worker counted itself idle when it exited, so both counters drop once here.
        idleCount.getAndDecrement();
        workerCount.getAndDecrement();
			}
		}
	}

	private static class ReportTask {
		private final Runnable runnable;
		private final RenderSession session;

		ReportTask( Runnable runnable, RenderSession session ) throws IllegalArgumentException {
			if( runnable == null ) {
				throw new IllegalArgumentException( "Runnable is null" );
			}
			if( session == null ) {
				throw new IllegalArgumentException( "RenderSession is null" );
			}
			this.runnable = runnable;
			this.session = session;

			//initialize ThreadLocal values because that has to be done before the session gets used!
			session.copyThreadLocal();
		}

		public Runnable getRunnable( ) {
			return runnable;
		}

		public RenderSession getSession( ) {
			return session;
		}
	}


	/**
	 * Set the maximal amount of threads for main reports.
	 * 
	 * @param maxMainThreads min value is 1, no check for maxValue
	 * @throws IllegalArgumentException is thrown, when the amount is less than 1.
	 */
	public void setMaxMainThreads( int maxMainThreads ) throws IllegalArgumentException {
    if( maxMainThreads < 1 ) {
      throw new IllegalArgumentException( "Count of Worker to small: " + maxMainThreads );
    }
    this.mainThreadLimit = maxMainThreads;
	}

  /**
   * Clears the queues and stops all {@link Worker} threads.
   */
	public void shutdown() {
	  Worker[] copy;
	  synchronized( lock ) {
	    mainQueue.clear();
	    subQueue.clear();
	    lock.notifyAll();
	    copy = workers.toArray( new Worker[workers.size()] );
	    workers.clear();
	    // Flags are set under the lock so a worker cannot take a new task after the queues are
	    // cleared.
	    for( Worker worker : copy ) {
        worker.stopped = true;
      }
	  }
	  // stop the threads outside of the lock
    for( Worker worker : copy ) {
      BaseUtils.stopThread( worker );
    }
  }

  /**
   * Get a snapshot of all current worker threads.
   * 
   * @return not <code>null</code>
   */
  @Nonnull
  public Thread[] getWorkerThreads() {
    // Reads workers without the lock, so the snapshot may race with startWorker or shutdown.
    return workers.toArray( new Thread[workers.size()] );
  }

  /**
	 * Execute a runnable on the current thread, where wait until this is finished.
	 * 
	 * @param runnable must not be <code>null</code>
	 * @param session the RenderSession must not be null
	 * 
	 * @throws IllegalArgumentException if one of the params are null
	 */
	public static void execute( Runnable runnable, RenderSession session ) throws IllegalArgumentException {
		//initialize ThreadLocal values because that has to be done before the session gets used!
		session.copyThreadLocal();
		//run the runnable on current thread
		runWithSession( runnable, session );
	}

	/**
	 * For internal use for worker threads and current thread
	 */
	private static void runWithSession( Runnable runnable, RenderSession session ) throws IllegalArgumentException {
	  try {
      // Throws if session is null, and the finally block then calls resetThreadLocal on null.
      SessionLocator.setSession( session );
      // Order matters: the session is installed before its ThreadLocals and removed after they are
      // reset.
      session.setThreadLocal();
      runnable.run( );
    } finally {
      session.resetThreadLocal();
      SessionLocator.remove();
    }
	}

  /**
   * Execute a callable on the current thread, where wait until this is finished.
   * 
   * @param <T> the should return the result
   * @param callable the runnable which should be executed
   * @param session the RenderSession the current session
   * @return the result of the called
   * @throws Exception any exception which occurs within {@link Callable#call()}
   */
	public static <T> T execute( Callable<T> callable, RenderSession session ) throws Exception {
	  try {
	    SessionLocator.setSession( session );
	    //initialize ThreadLocal values because that has to be done before the session gets used!
	    session.copyThreadLocal();
	    //run the callable on current thread
      session.setThreadLocal();
      return callable.call( );
	  } finally {
      session.resetThreadLocal();
	    SessionLocator.remove();
	  }
	}

	/**
	 * Queues a main report. A new worker thread is started if there is no idle worker and
	 * the limit of main threads is not reached.
	 * 
	 * @param runnable Runnable which should be run in Thread , must not be <code>null</code>.
	 * @param session the RenderSession, must not be <code>null</code>.
	 * @throws IllegalArgumentException is thrown when one of the params are null.
	 */
	public void startMainReport( Runnable runnable, RenderSession session ) throws IllegalArgumentException {
		ReportTask rt = new ReportTask( runnable, session );
		synchronized( lock ) {
		  mainQueue.add( rt );
		  //only start a new thread when there is no free worker
      if( idleCount.get() < mainQueue.size() ) {
        //only if the limit of main threads is not reached
        if( activeMainCount.get() + idleCount.get() < mainThreadLimit ) {
          startWorker();
        }
      }
		  // Wakes one waiting worker; a worker newly started here finds the task without needing
		  // the notify.
		  lock.notify( );
		}
	}

  /**
   * @return size of current report queue.
   */
  public int getMainQueueSize( ) {
    // Read without the lock, so the size is only approximate while workers are running.
    return mainQueue.size( );
  }

	/**
	 * Queues a sub-report. A new worker thread is started if there is no idle worker.
	 * 
	 * @param runnable Runnable which should be run in Thread , must not be <code>null</code>.
	 * @param session the RenderSession, must not be <code>null</code>.
	 * @throws IllegalArgumentException is thrown when one of the params are null.
	 */
	public void startSubReport( Runnable runnable, RenderSession session ) throws IllegalArgumentException {
		ReportTask rt = new ReportTask( runnable, session );
    synchronized( lock ) {
      subQueue.add( rt );
      // only start a new thread when there is no free worker
      if( idleCount.get() < subQueue.size() ) {
        // start without limiting worker count to mainThreadLimit.
        startWorker( );
      }
      lock.notify( );
    }
	}

	/**
	 * private call, start a worker and increment the worker count and idle count.
	 */
	private void startWorker( ) {
	  Worker worker = new Worker( );
	  worker.start();
		workerCount.getAndIncrement();
		// Each new worker is counted as idle until it takes a task; callers hold lock.
		idleCount.getAndIncrement();
    workers.add( worker );
	}
}
