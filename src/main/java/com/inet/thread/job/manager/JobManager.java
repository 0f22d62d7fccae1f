package com.inet.thread.job.manager;

import com.inet.cache.CacheManager;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.NamedTask;
import com.inet.thread.RunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.AlreadyFinishedException;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.PausableJob;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.TerminatedByPausing;
import com.inet.thread.job.manager.ManageableJob.ThreadState;
import com.inet.thread.job.manager.queue.ManageableJobQueue;
import com.inet.thread.job.manager.queue.TakeOnePerUserQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs submitted jobs on the {@link ThreadPool}. At most {@link #THREAD_POOL_MAX_SIZE} jobs run at the same time,
 * the others wait in a queue that takes turns between clients. Jobs submitted by a running job are its sub-jobs
 * and are started at once, because their parent already holds a thread and waits for them.
 * <p>
 * A running job can be terminated, and a running {@link PausableJob} is paused while memory is low and more than
 * one job runs. A paused job is queued again and resumes when it is started the next time.
 */
public class JobManager {

    /**
     * The logger of the job manager.
     */
    public static final Logger LOGGER = LogManager.getLogger( "JobManager" );

    /**
     * The maximum number of jobs that run at the same time.
     */
    public static final ConfigValue<Integer> THREAD_POOL_MAX_SIZE = new ConfigValue<>( ConfigKey.MAX_ACTIVE_REQUESTS );

    /**
     * The weight of a job, the full range of 0 to 1000, because every job takes one of the threads.
     */
    private static final int DEFAULT_WEIGHT = 1000;

    private static JobManager instance;

    /**
     * The job that runs on the current thread, so that jobs it submits become its sub-jobs.
     */
    private static final ThreadLocal<ManageableJob<?, ?>> CURRENT_JOB = new ThreadLocal<>();

    /**
     * Guards the queue, the active jobs and the thread states of the jobs. Every start of a thread for a job
     * happens while holding it, and the thread takes it before it begins, so the job is registered completely
     * before its thread runs.
     */
    private final Object lock = new Object();

    /**
     * The jobs that hold a thread: starting, running, pausing or terminating.
     */
    private final List<ManageableJob<?, ?>> activeJobs = new ArrayList<>();

    private final ManageableJobQueue waitingJobs = new TakeOnePerUserQueue( activeJobs );

    /**
     * The exception of the call or the pause of a job that has not ended yet, by job id.
     */
    private final Map<String, Throwable> errors = new HashMap<>();

    private final ThreadPool threadPool = ThreadPool.DEFAULT;

    private final JobObserver observer;

    private final MemoryObsFinalizer memoryObserver;

    private boolean stopped;

    /**
     * Creates the job manager with its observer of stalled jobs and of the memory.
     */
    private JobManager() {
        observer = new JobObserver( this );
        memoryObserver = new MemoryObsFinalizer( new MemoryObserverListener() {
            @Override
            public void onLowMemory() {
                pauseOneJob();
            }

            @Override
            public void onGoodMemory() {
                startWaitingJobs();
            }

            @Override
            public long memoryUsedByCache() {
                return CacheManager.getMemorySize();
            }
        } );
    }

    /**
     * Returns the job manager, and creates it on the first call or after {@link #stop()}.
     *
     * @return the job manager
     */
    @Nonnull
    public static synchronized JobManager instance() {
        if( instance == null ) {
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Terminates all waiting and running jobs and stops the job manager. The next call of {@link #instance()}
     * creates a new one.
     */
    public static void stop() {
        JobManager manager;
        synchronized( JobManager.class ) {
            manager = instance;
            instance = null;
        }
        if( manager != null ) {
            manager.shutdown();
        }
    }

    /**
     * Submits a job to be run.
     *
     * @param <RT> the result type of the job
     * @param job the job
     * @return the future of the result; cancelling it terminates the job
     * @throws IllegalStateException if the job manager was stopped
     */
    @Nonnull
    public <RT> CompletableFuture<RT> submitJob( @Nonnull Job<RT> job ) {
        return submitManagedJob( job ).getFuture();
    }

    /**
     * Submits a job to be run.
     *
     * @param <RT> the result type of the job
     * @param job the job
     * @return the data to follow the submitted job
     * @throws IllegalStateException if the job manager was stopped
     */
    @Nonnull
    public <RT> JobSubmitData<RT> submitManagedJob( @Nonnull Job<RT> job ) {
        ManageableJob<RT, ?> managedJob;
        if( job instanceof PausableJob ) {
            managedJob = new PausableManageableJob<>( (PausableJob<RT>)job, DEFAULT_WEIGHT );
        } else {
            managedJob = new ManageableJob<RT, Job<RT>>( job, DEFAULT_WEIGHT );
        }
        String uuid = managedJob.uuid();
        managedJob.setJobManagerInternal( ( result, exception ) -> {
            // The future was cancelled by its holder. For a job that has already ended this does nothing.
            if( exception instanceof CancellationException ) {
                terminateBy( uuid, TerminatedBy.byCancel() );
            }
        } );

        ManageableJob<?, ?> parent = CURRENT_JOB.get();
        synchronized( lock ) {
            if( stopped ) {
                throw new IllegalStateException( "The job manager was stopped" );
            }
            if( parent != null && activeJobs.contains( parent ) ) {
                managedJob.setParentJob( parent );
                start( managedJob );
            } else {
                waitingJobs.add( managedJob );
                startWaitingJobs();
            }
        }
        return new JobSubmitData<>( this, managedJob );
    }

    /**
     * Returns the jobs that currently hold a thread: starting, running, pausing or terminating.
     *
     * @return a copy of the list of active jobs
     */
    @Nonnull
    public List<ManageableJob<?, ?>> getActiveJobs() {
        synchronized( lock ) {
            return new ArrayList<>( activeJobs );
        }
    }

    /**
     * Terminates a job. A waiting job is removed from the queue, a running job is asked to end by
     * {@link Job#terminate(TerminatedBy)} and ends as terminated when its call has returned. Nothing happens if
     * the job is unknown, has already ended or is already terminating.
     *
     * @param uuid the id of the job
     * @param reason the reason for the termination
     */
    public void terminateBy( @Nonnull String uuid, @Nonnull TerminatedBy reason ) {
        synchronized( lock ) {
            ManageableJob<?, ?> managedJob = find( uuid );
            if( managedJob == null || managedJob.getTerminatedBy() != null ) {
                return;
            }
            managedJob.setTerminatedBy( reason );
            boolean waiting = !activeJobs.contains( managedJob );
            if( waiting ) {
                waitingJobs.remove( managedJob );
                updateWaitingPositions();
            }
            Job<?> job = managedJob.job();
            managedJob.onTerminating( threadPool.startSubThread( new Callable<Object>() {
                @Override
                public Object call() {
                    synchronized( lock ) {
                        // wait until onTerminating is done
                    }
                    try {
                        job.terminate( reason );
                    } catch( Throwable t ) {
                        LOGGER.error( t );
                    }
                    if( waiting ) {
                        // A job from the queue has no call that ends it.
                        synchronized( lock ) {
                            managedJob.onTerminate();
                        }
                    }
                    return null;
                }
            }, sessionOf( managedJob ) ) );
        }
    }

    /**
     * Returns the information about a job if it is still waiting or active.
     *
     * @param managedJob the job
     * @return the information, or null if the job has ended or was removed
     */
    @Nullable
    private JobInfo getJobInfo( ManageableJob<?, ?> managedJob ) {
        synchronized( lock ) {
            if( activeJobs.contains( managedJob ) || contains( waitingJobs, managedJob ) ) {
                return JobInfo.from( managedJob, null );
            }
            return null;
        }
    }

    /**
     * Starts waiting jobs while fewer than {@link #THREAD_POOL_MAX_SIZE} jobs run. While memory is low, a job is
     * only started if no other runs.
     */
    private void startWaitingJobs() {
        synchronized( lock ) {
            if( stopped ) {
                return;
            }
            int max = Math.max( 1, THREAD_POOL_MAX_SIZE.get() );
            while( true ) {
                int running = countTopLevelJobs();
                if( running >= max || (running > 0 && memoryObserver != null
                                && memoryObserver.memoryState() == MemoryObsFinalizer.MemoryState.LOW) ) {
                    break;
                }
                ManageableJob<?, ?> next = waitingJobs.getNextWaitingJobToExecute();
                if( next == null ) {
                    break;
                }
                waitingJobs.remove( next );
                start( next );
            }
            updateWaitingPositions();
        }
    }

    /**
     * Starts the thread of a job. Top level jobs run as main threads of the pool, sub-jobs as sub threads, which
     * the pool starts at once. Must be called while holding the lock.
     *
     * @param <RT> the result type of the job
     * @param managedJob the job
     */
    private <RT> void start( ManageableJob<RT, ?> managedJob ) {
        activeJobs.add( managedJob );
        Callable<RT> call = new JobCall<>( managedJob );
        RunnableSession session = sessionOf( managedJob );
        ThreadPool.Work<RT> work = managedJob.getParentJob() == null ? threadPool.startMainThread( call, session )
                        : threadPool.startSubThread( call, session );
        managedJob.onStarting( work );
    }

    /**
     * Called when the call of a job has ended. If the job is pausing and its pause has not ended yet, the pause
     * decides the end of the job.
     *
     * @param managedJob the job
     * @param state how the call has ended
     * @param result the result of the call
     * @param error the exception of the call, or null
     * @param <RT> the result type of the job
     */
    private <RT> void callEnded( ManageableJob<RT, ?> managedJob, ThreadState state, RT result, Throwable error ) {
        synchronized( lock ) {
            managedJob.callFinishedWith( state );
            managedJob.setResultOfCallWhilePausing( result );
            if( error != null ) {
                errors.put( managedJob.uuid(), error );
            }
            if( managedJob.stateOfPause() != ThreadState.RUNNING ) {
                jobEnded( managedJob );
            }
        }
    }

    /**
     * Called when the pause of a job has ended. If the call of the job still runs, its end decides the end of the
     * job.
     *
     * @param managedJob the job
     * @param state how the pause has ended
     * @param error the exception of the pause, or null
     */
    private void pauseEnded( ManageableJob<?, ?> managedJob, ThreadState state, Throwable error ) {
        synchronized( lock ) {
            managedJob.pauseFinishedWith( state );
            if( error != null ) {
                // An error of the pause replaces the one of the call, because the saved state is lost.
                errors.put( managedJob.uuid(), error );
            }
            if( managedJob.stateOfCall() != ThreadState.RUNNING ) {
                jobEnded( managedJob );
            }
        }
    }

    /**
     * Decides the end of a job after its call, and its pause if there was one, have ended. Must be called while
     * holding the lock.
     *
     * @param managedJob the job
     * @param <RT> the result type of the job
     */
    private <RT> void jobEnded( ManageableJob<RT, ?> managedJob ) {
        activeJobs.remove( managedJob );
        ManageableJob<?, ?> parent = managedJob.getParentJob();
        if( parent != null ) {
            parent.removeSubJob( managedJob );
        }
        Throwable error = errors.remove( managedJob.uuid() );
        ThreadState call = managedJob.stateOfCall();
        ThreadState pause = managedJob.stateOfPause();
        if( call == ThreadState.RETURNED ) {
            // A result is delivered even if the job was asked to pause or terminate too late.
            managedJob.onFinish( managedJob.getResultOfCallWhilePausing() );
        } else if( managedJob.getTerminatedBy() != null ) {
            managedJob.onTerminate();
        } else if( call == ThreadState.TERMINATED_BY_PAUSING && pause == ThreadState.RETURNED ) {
            if( stopped ) {
                // a stopped manager does not resume anything
                managedJob.setTerminatedBy( TerminatedBy.byShutdown() );
                managedJob.onTerminate();
            } else {
                managedJob.onPaused();
                waitingJobs.add( managedJob );
            }
        } else {
            managedJob.onFailed( error != null ? error : new IllegalStateException( "The job " + managedJob.job().name() + " has ended without a result" ) );
        }
        startWaitingJobs();
    }

    /**
     * Pauses the most recently started pausable job while more than one job runs, to free memory. Only one job
     * is paused at a time.
     */
    private void pauseOneJob() {
        synchronized( lock ) {
            if( stopped || countTopLevelJobs() < 2 ) {
                return;
            }
            PausableManageableJob<?> candidate = null;
            for( ManageableJob<?, ?> managedJob : activeJobs ) {
                if( managedJob.is( ManageableJobState.PAUSING ) ) {
                    return;
                }
                if( managedJob instanceof PausableManageableJob && managedJob.is( ManageableJobState.STARTED )
                                && managedJob.getParentJob() == null && !managedJob.hasSubJobs()
                                && managedJob.getTerminatedBy() == null
                                && (candidate == null || managedJob.startTime().orElse( 0L ) >= candidate.startTime().orElse( 0L )) ) {
                    candidate = (PausableManageableJob<?>)managedJob;
                }
            }
            if( candidate == null ) {
                return;
            }
            LOGGER.info( "Memory is low, the job \"" + candidate.job().name() + "\" will be paused." );
            PausableManageableJob<?> pausing = candidate;
            candidate.onPausing( threadPool.startSubThread( new Callable<Object>() {
                @Override
                public Object call() {
                    synchronized( lock ) {
                        // wait until onPausing is done
                    }
                    try {
                        pausing.job().pause();
                        pauseEnded( pausing, ThreadState.RETURNED, null );
                    } catch( AlreadyFinishedException e ) {
                        pauseEnded( pausing, ThreadState.ALREADY_FINISHED, null );
                    } catch( Throwable t ) {
                        LOGGER.error( t );
                        pauseEnded( pausing, ThreadState.THREW, t );
                    }
                    return null;
                }
            }, sessionOf( candidate ) ) );
        }
    }

    /**
     * Stops this job manager and terminates all waiting and running jobs.
     */
    private void shutdown() {
        observer.shutdown();
        List<ManageableJob<?, ?>> jobs = new ArrayList<>();
        synchronized( lock ) {
            stopped = true;
            jobs.addAll( activeJobs );
            for( ManageableJob<?, ?> managedJob : waitingJobs ) {
                jobs.add( managedJob );
            }
        }
        for( ManageableJob<?, ?> managedJob : jobs ) {
            terminateBy( managedJob.uuid(), TerminatedBy.byShutdown() );
        }
    }

    /**
     * Sends the current queue position to every waiting job. Must be called while holding the lock.
     */
    private void updateWaitingPositions() {
        int position = 0;
        for( ManageableJob<?, ?> managedJob : waitingJobs ) {
            managedJob.sendStatusChangeIfWaitingPositionChanged( position++ );
        }
    }

    /**
     * @return the number of active jobs that are not sub-jobs; must be called while holding the lock
     */
    private int countTopLevelJobs() {
        int count = 0;
        for( ManageableJob<?, ?> managedJob : activeJobs ) {
            if( managedJob.getParentJob() == null ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds a waiting or active job. Must be called while holding the lock.
     *
     * @param uuid the id of the job
     * @return the job or null
     */
    private ManageableJob<?, ?> find( String uuid ) {
        for( ManageableJob<?, ?> managedJob : activeJobs ) {
            if( managedJob.uuid().equals( uuid ) ) {
                return managedJob;
            }
        }
        for( ManageableJob<?, ?> managedJob : waitingJobs ) {
            if( managedJob.uuid().equals( uuid ) ) {
                return managedJob;
            }
        }
        return null;
    }

    private static boolean contains( ManageableJobQueue queue, ManageableJob<?, ?> managedJob ) {
        for( ManageableJob<?, ?> queued : queue ) {
            if( queued == managedJob ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param managedJob the job
     * @return the session of the job, or a new one if the job has none
     */
    private static RunnableSession sessionOf( ManageableJob<?, ?> managedJob ) {
        RunnableSession session = managedJob.job().getSession();
        return session != null ? session : new BaseRunnableSession();
    }

    /**
     * The call of a job on its thread: prepares and runs the job and reports how it has ended.
     *
     * @param <RT> the result type of the job
     */
    private class JobCall<RT> implements Callable<RT>, NamedTask {

        private final ManageableJob<RT, ?> managedJob;

        private JobCall( ManageableJob<RT, ?> managedJob ) {
            this.managedJob = managedJob;
        }

        @Override
        @SuppressWarnings( "unchecked" )
        public RT call() {
            synchronized( lock ) {
                // wait until onStarting is done
            }
            Job<RT> job = (Job<RT>)managedJob.job();
            RT result = null;
            ThreadState state;
            Throwable error = null;
            ManageableJob<?, ?> outer = CURRENT_JOB.get();
            CURRENT_JOB.set( managedJob );
            try {
                if( managedJob.getTerminatedBy() != null ) {
                    throw new CancellationException( "The job was terminated before it started" );
                }
                job.prepare();
                managedJob.onStart();
                result = (RT)job.call();
                state = ThreadState.RETURNED;
            } catch( TerminatedByPausing e ) {
                state = ThreadState.TERMINATED_BY_PAUSING;
                error = e;
            } catch( Throwable t ) {
                state = ThreadState.THREW;
                error = t;
            } finally {
                CURRENT_JOB.set( outer );
            }
            callEnded( managedJob, state, result, error );
            return result;
        }

        @Override
        public String getTaskName() {
            Job<?> job = managedJob.job();
            return job instanceof NamedTask ? ((NamedTask)job).getTaskName() : job.name();
        }
    }

    /**
     * The data of a submitted job.
     *
     * @param <RT> the result type of the job
     */
    public static class JobSubmitData<RT> {

        private final JobManager manager;

        private final ManageableJob<RT, ?> managedJob;

        private JobSubmitData( JobManager manager, ManageableJob<RT, ?> managedJob ) {
            this.manager = manager;
            this.managedJob = managedJob;
        }

        /**
         * @return the id of the job at the job manager
         */
        @Nonnull
        public String getUuid() {
            return managedJob.uuid();
        }

        /**
         * @return the future of the result; cancelling it terminates the job
         */
        @Nonnull
        public CompletableFuture<RT> getFuture() {
            return managedJob.completableFuture();
        }

        /**
         * @return the current information about the job, or null if the job manager does not know it anymore
         */
        @Nullable
        public JobInfo getJobInfo() {
            return manager.getJobInfo( managedJob );
        }
    }
}
