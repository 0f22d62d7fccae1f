package com.inet.report.config.structure;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.util.ConfigUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for the asynchronously evaluation of license keys. In fact, this is done through the
 * {@link LicenseKeyInfo} class and it can take a long time in cases with grid key. Therefore this class provides a
 * {@link #check(String, int, String)} method to trigger such a check which returns immediately. In this case, the check
 * runs in a separate thread. Correspondingly you can use the {@link #checkAndWait(String, int, String)} to trigger the
 * check and wait for its result. The results are cached as hints for a limited time.
 *
 */
public class LicenseKeyEvaluator {

    /**
     * The duration for that the hints should be cached. The unit is 'milliseconds'.
     */
    private static final long DURATION = 1800000;

    /**
     * Lazily created in getInstance without synchronization, so concurrent first calls can create
     * two evaluators.
     */
    private static LicenseKeyEvaluator instance = null;

    private List<LicenseKeyHint> hints;

    private Executor executor;

    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    private LicenseKeyEvaluator() {
        // Synchronized because worker tasks add hints while callers search and remove them;
        // iteration still needs external locking, which getHint and removeFromCache do not take.
        hints = Collections.synchronizedList( new ArrayList<LicenseKeyHint>() );
        executor = new Executor( queue );
    }

    /**
     * Starts a license test asynchronously. If the passed values are already tested and cached, then this method does
     * nothing.
     * 
     * @param applicationId the ID of the application
     * @param scope the scope where the property is placed in the application configuration
     * @param licenseKey the license key to check
     */
    public void check( String applicationId, int scope, String licenseKey ) {
        // An expired hint is removed inside getHint, so an old result falls through here and a new
        // check is started.
        if( getHint( applicationId, scope, licenseKey ) != null ) {
            // hint for this license key is available and time not too much expired
            // so we do nothing
            return;
        }

        // Read once, because the worker can clear the active task at any moment; a null result
        // only means nothing was running at that instant.
        LicenseKeyTask activeTask = (LicenseKeyTask)executor.getActiveTask();
        if( activeTask != null && activeTask.getConfigName().equals( applicationId )
                && activeTask.getConfigScope() == scope && ConfigUtils.isEqual( licenseKey, activeTask.getConfigLicenseKey() ) ) {
            // we already run a task for the required license key - so we do nothing
            return;
        }

        if( queueContains( applicationId, scope, licenseKey ) != null ) {
            // task for licensekey already in queue
            // so we don't need to add a new task for the required license key
            return;
        }

        // no current task exists so we build a new
        LicenseKeyTask licenseKeyTask = new LicenseKeyTask( applicationId, scope, hints, licenseKey );
        // The single worker runs tasks one at a time in submission order, so a new request may
        // wait behind slow checks.
        executor.execute( licenseKeyTask );
    }

    /**
     * Starts a license test and waits for its result. The method will returns the hint object immediately if it already
     * cached and not too much expired.
     * 
     * @param applicationId the ID of the application
     * @param scope the scope where the property is placed in the application configuration
     * @param licenseKey the license key to check
     * @return the hint object
     */
    public LicenseKeyHint checkAndWait( String applicationId, int scope, String licenseKey ) {
        LicenseKeyHint licenseKeyHint = getHint( applicationId, scope, licenseKey );
        if( licenseKeyHint != null ) {
            // hint for this license key is available and time not too much expired
            // so we return the hint
            return licenseKeyHint;
        }

        // A task that finishes between this read and the wait below sends its notify too early,
        // and the waiter then blocks until some later notify.
        LicenseKeyTask activeTask = (LicenseKeyTask)executor.getActiveTask();
        if( activeTask != null && activeTask.getConfigName().equals( applicationId )
                && activeTask.getConfigScope() == scope && ConfigUtils.isEqual( licenseKey, activeTask.getConfigLicenseKey() ) ) {
            // we already run a task for the required license key
            synchronized( activeTask.getLock() ) {
                try {
                    // No loop or completion flag, so a spurious wakeup returns before the task has
                    // set its result.
                    activeTask.getLock().wait();
                } catch( InterruptedException e ) {
                    BaseUtils.error( e );
                }
                // May be null if the task failed with an exception, because run notifies in its
                // finally block.
                return activeTask.getResult();
            }
        }

        LicenseKeyTask existsInQueue = queueContains( applicationId, scope, licenseKey );
        if( existsInQueue != null ) {
            // if task for licensekey already in queue
            // then we wait until the task is done
            synchronized( existsInQueue.getLock() ) {
                try {
                    existsInQueue.getLock().wait();
                } catch( InterruptedException e ) {
                    BaseUtils.error( e );
                }
                return existsInQueue.getResult();
            }
        }

        // no current task exists so we build a new
        LicenseKeyTask licenseKeyTask = new LicenseKeyTask( applicationId, scope, hints, licenseKey );
        // The lock is held before submitting, so the worker cannot reach notifyAll before this
        // thread is waiting.
        synchronized( licenseKeyTask.getLock() ) {
            executor.execute( licenseKeyTask );
            try {
                licenseKeyTask.getLock().wait();
            } catch( InterruptedException e ) {
                // The interrupt is logged and the flag is not restored; getResult may then be null
                // because the task may still be running.
                BaseUtils.error( e );
            }
            return licenseKeyTask.getResult();
        }
    }

    /**
     * Returns the hint for the passed values. First the {@link #hints} will be searched if such a hint with the given
     * parameters is cached. After the hint an additionally check take place to verify if the hint currently valid. If
     * the hint already expired then it will be removed and null will be return.
     * 
     * @param applicationId the ID of the application
     * @param scope the scope where the property is placed in the application configuration
     * @param licenseKey the license key to check
     * @return the desired hint
     */
    private LicenseKeyHint getHint( String applicationId, int scope, String licenseKey ) {
        for( Iterator<LicenseKeyHint> iterator = hints.iterator(); iterator.hasNext(); ) {
            LicenseKeyHint hint = iterator.next();
            if( hint.getConfigName().equals( applicationId ) && hint.getConfigScope() == scope
                    && ConfigUtils.isEqual( licenseKey, hint.getLicenseKey() ) ) {
                // hint is found - now the time is checked
                long diff = System.currentTimeMillis() - hint.getCreationStamp().getTime();
                // Hints older than DURATION (1800000 ms = 30 minutes) count as stale.
                if( diff > DURATION ) {
                    // time is too much expired so we remove the hint and return null
                    iterator.remove();
                    return null;
                }
                return hint;
            }
        }
        return null;
    }

    /**
     * This method return a {@link LicenseKeyTask} from the {@link #queue} if this queue contains a runnable that match
     * to the specified params. If no match found null will be returned.
     * 
     * @param applicationId the ID of the application
     * @param scope the scope where the property is placed in the application configuration
     * @param licenseKey the license key to check
     * @return return the desired task, otherwise null
     */
    private LicenseKeyTask queueContains( String applicationId, int scope, String licenseKey ) {
        // Every queued runnable is assumed to be a LicenseKeyTask; any other runnable on this
        // queue causes a ClassCastException.
        for( Runnable runnable : queue ) {
            LicenseKeyTask task = (LicenseKeyTask)runnable;
            if( task.getConfigName().equals( applicationId ) && task.getConfigScope() == scope
                    && ConfigUtils.isEqual( licenseKey, task.getConfigLicenseKey() ) ) {
                return task;
            }
        }
        return null;
    }

    /**
     * Removes all {@link LicenseKeyHint} with the passed <code>applicationId</code> and <code>scope</code>, so that
     * the next check evaluates the key again.
     * 
     * @param applicationId the ID of the application
     * @param scope the scope where the property is placed in the application configuration
     */
    public void removeFromCache( String applicationId, int scope ) {
        Iterator<LicenseKeyHint> iterator = hints.iterator();
        while( iterator.hasNext() ) {
            LicenseKeyHint hint = iterator.next();
            // All hints for the application and scope are removed, whatever key they hold; queued
            // or running tasks are not cancelled and will add their hints later.
            if( hint.getConfigName().equals( applicationId ) && hint.getConfigScope() == scope ) {
                iterator.remove();
            }
        }
    }

    /**
     * Get the hints list
     * 
     * @return the hints list
     */
    List<LicenseKeyHint> getHints() {
        return hints;
    }

    /**
     * Get the executor
     * 
     * @return the executor
     */
    Executor getExecutor() {
        return executor;
    }

    /**
     * Class for running {@link LicenseKeyTask} in a new thread. This needs because we need a methods to get the current
     * task.
     */
    class Executor extends ThreadPoolExecutor {

        private Runnable activeTask;

        public Executor( BlockingQueue<Runnable> queue ) {
            // A single fixed thread with an unbounded queue, so tasks never run in parallel and
            // are never rejected.
            super( 1, 1, 0L, TimeUnit.MILLISECONDS, queue );
        }

        @Override
        protected void beforeExecute( Thread t, Runnable r ) {
            super.beforeExecute( t, r );
            // Set on the worker thread but read by other threads without volatile, so callers may
            // see a stale value.
            activeTask = r;
        }

        @Override
        protected void afterExecute( Runnable r, Throwable t ) {
            super.afterExecute( r, t );
            activeTask = null;

            // Only throwables that escape run arrive here; submit would hide them inside a Future.
            if( t != null ) {
                BaseUtils.error( t );
            }
        }

        /**
         * Returns the currently running task.
         * 
         * @return the running task or null if no runnable is active
         */
        public Runnable getActiveTask() {
            return activeTask;
        }
    }

    /**
     * Returns the instance of this class. Executing this method to must ensure that the {@link LicenseKeyEvaluator} is
     * only used once on every server running this class.
     * 
     * @return the instance of {@link LicenseKeyEvaluator}
     */
    public static LicenseKeyEvaluator getInstance() {
        // Not synchronized, so concurrent first calls can each create an evaluator with its own
        // executor.
        if( instance == null ) {
            instance = new LicenseKeyEvaluator();
        }
        return instance;
    }

    /**
     * Resets the {@link LicenseKeyEvaluator} singleton instance.
     */
    static void reset() {
        // The old evaluator's executor thread is not shut down.
        instance = null;
    }

}
