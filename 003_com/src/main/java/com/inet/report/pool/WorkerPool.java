/*
 * Runs queued Runnable tasks on daemon Worker threads, with at most maxThreads workers, or any
 * number when it is 0. execute queues a task, starts a new worker only when the tasks outnumber
 * the workers waiting in take, then wakes one waiting worker. Workers loop on take, which blocks
 * on the pool's monitor until a task arrives or a stop is requested. shutdown interrupts every
 * worker, which then ends after its current task.
 */
package com.inet.report.pool;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class WorkerPool {
	private String name;
	private int maxThreads;

	public WorkerPool( String name ) {
		try {
			// An unreadable MaxActiveRequests value falls back to five threads.
			this.maxThreads = Integer.parseInt( EngineUtils.config.get( "MaxActiveRequests", "5" ) );
		} catch( Throwable e ) {
			this.maxThreads = 5;
		}
		this.name = name;
	}

	public WorkerPool( String name, int maxThreads ) {
		this.maxThreads = maxThreads;
		this.name = name;
	}

	public synchronized void execute( Runnable task ) {
		tasks.addElement( task );
		// With two workers waiting, three queued tasks and threadCount 1 below 5, a worker named
		// name-1 starts; threadCount++ gives each worker its number.
		if( ( waitingCount < tasks.size() ) && ( ( threadCount < maxThreads ) || ( maxThreads == 0 ) ) ) {
			Worker t = new Worker( name, threadCount++ );

			t.start();
			addWorker( t );
		}
		notify();
	}

	public void clear() {
		tasks.clear();
	}

	public int size() {
		return tasks.size();
	}

	private int waitingCount = 0;
	int threadCount;

	/**
	 * Must run on a Worker thread; waitingCount tells execute how many workers are idle. Returns
	 * null when a stop is requested while the queue is empty.
	 */
	synchronized Runnable take() {
		waitingCount++;
		while( tasks.size() == 0 ) {
			Worker worker = (Worker)Thread.currentThread();

			try {
				// Checked before each wait, so a stop flag set while the worker was not waiting
				// still ends the wait.
				if( worker.isStopRequested() ) {
					throw new InterruptedException();
				}
				wait();
			} catch( InterruptedException e ) {
				worker.shutdown();
				break;
			} catch( Exception ignore ) {
			}
		}

		Runnable r = null;
		if( tasks.size() > 0 ) {
			r = (Runnable)tasks.firstElement();
			tasks.removeElementAt( 0 );
		}
		waitingCount--;
		return r;
	}

	/**
	 * Queued tasks waiting for a worker thread.
	 */
	public ObjectList tasks = new ObjectList();

	public class Worker extends Thread {
		public Runnable task;

		private boolean stopRequested = false;

		public Worker( String name, int i ) {
			super( name + "-" + i );
			try {
				setDaemon( true );
				setPriority( Thread.NORM_PRIORITY );
			} catch( Exception ignore ) {
			}
		}

		/**
		 * Sets the stop flag first, so the run loop ends after the current task.
		 */
		public void interrupt() {
			shutdown();
			super.interrupt();
		}

		public void shutdown() {
			stopRequested = true;
		}

		public boolean isStopRequested() {
			return stopRequested;
		}

		public void run() {
			try {
				while( true ) {
					task = take();
					if( task != null ) {
						task.run();
						task = null;
					}
					if( stopRequested ) {
						break;
					}
				}
			} catch( java.lang.Error e ) {
				com.inet.report.BaseUtils.printStackTrace( e );
				throw e;
			} catch( Exception e ) {
				com.inet.report.BaseUtils.printStackTrace( e );
			} finally {
				// Frees the slot and unregisters the worker, so execute can start a replacement.
				threadCount--;
				task = null;
				removeWorker( this );
			}
		}
	}

	public synchronized void shutdown() {
		Iterator t = workers.iterator();

		while( t.hasNext() ) {
			Thread thread = (Thread)t.next();
			if( thread != null ) {
				thread.interrupt();
			}
		}
	}

	ArrayList workers = new ArrayList();

	synchronized void removeWorker( Worker remove ) {
		workers.remove( remove );
	}

	private synchronized void addWorker( Worker add ) {
		workers.add( add );
	}

}
