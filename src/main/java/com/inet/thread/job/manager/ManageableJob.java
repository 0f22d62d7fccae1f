/*
 * Wraps a job with the bookkeeping a job manager needs: a generated id, a weight, a lifecycle
 * state, submit and start times, the owning user account, the client address, parent and sub-job
 * links, and the thread-pool works that run, pause or terminate it. The on* methods are called as
 * the job moves through its states. Each one sets the state and then queues job notifications,
 * done listeners and future completion on one shared event dispatcher. Callers get the result
 * through a wrapper future that also completes a mirror future, and the mirror forwards the result
 * to the callback set by setJobManagerInternal.
 */
package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.EventDispatcher;
import com.inet.thread.RunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadPoolCompletableFuture;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * A Job as managed by the JobManager.
 *
 * @param <RT>
 *            The Return Type of the job
 * @param <JT>
 *            The Job Type
 */
public class ManageableJob<RT, JT extends Job<RT>> {

  // this is the integer-divisor by which the weight and the estimated memory of a job with sub-jobs are divided
  private static final int RUNNING_TO_IDLE_FACTOR = 10;

  /**
   * This dispatcher is static, so every ManageableJob queues its state-change, done and
   * future-completion tasks on the same dispatcher.
   */
  private static final EventDispatcher eventDispatcher = new EventDispatcher();

  private final JT job;

  private final String jobUuid;

  /**
   * Raw weight, which setWeight keeps within 0..1000; weight() scales it down while the job has
   * sub-jobs.
   */
  private int weight;

  /**
   * Starts at READY in the constructor and is only changed through setState, always to a non-null
   * constant.
   */
  private ManageableJobState state;

  private final long submitTime;

  /**
   * Holds -1 until markStarted runs in onStart; startTime() turns -1 into an empty Optional.
   */
  private long startMillis = -1;

  /**
   * Stays null when the job's session is not a BaseRunnableSession; onFinish then completes
   * without a user scope, and the event log records no user account.
   */
  private GUID userAccountId;

  private final String clientAddress;

  /**
   * Must be set through setJobManagerInternal before the job finishes or fails, because the mirror
   * future's completion handler calls it without a null check.
   */
  private JobManagerCompleteCallback<RT> completeCallback;

  /**
   * RUNNING marks an active call or pause thread; the other values are end states recorded by
   * callFinishedWith or pauseFinishedWith, each of which rejects RUNNING and one further value.
   */
  public enum ThreadState {
    RETURNED,
    ALREADY_FINISHED,
    THREW,
    RUNNING,
    TERMINATED_BY_PAUSING
  }

  /**
   * Null while no pause is in progress; onPausing sets RUNNING, pauseFinishedWith records the end,
   * and onPaused resets it to null.
   */
  private ThreadState pauseState = null;

  /**
   * Null before onStart and after onPaused; onStart sets RUNNING until callFinishedWith records
   * how the call ended.
   */
  private ThreadState callState = null;

  /**
   * Only setResultOfCallWhilePausing writes this; this class never reads it except through the
   * getter.
   */
  private RT pauseResult;

  /**
   * Zero-based queue position last reported to the job, or -1 when not waiting; notifyStateChanged
   * overwrites it on every notification.
   */
  private int waitingPosition = -1;

  private TerminatedBy terminatedBy;

  /**
   * The list is static, so each listener receives the done events of all jobs; copy-on-write lets
   * the dispatcher iterate while listeners are added or removed.
   */
  final static List<JobDoneListener> jobDoneListeners = new CopyOnWriteArrayList<>();

  private ManageableJob<?, ?> parentJob;

  /**
   * This wrapper is what completableFuture() returns to callers.
   */
  private JobFutureWrapper completableWrapper;

  /**
   * addSubJob, removeSubJob and getSubJobs guard this list with this object's monitor; while the
   * list is non-empty, weight and estimated memory are divided by RUNNING_TO_IDLE_FACTOR.
   */
  private List<ManageableJob<?, ?>> subJobs = new ArrayList<>();

  /**
   * The main, terminate and pause works are stored by onStarting, onTerminating and onPausing so
   * that hardKill can cancel them; each stays null if its phase never began.
   */
  private ThreadPool.Work<RT> mainWork;

  private ThreadPool.Work<Object> terminateWork;

  private ThreadPool.Work<Object> pauseWork;

  /**
   * Create new {@link ManageableJob}.
   *
   * @param job
   *            the job to wrap
   * @param weight
   *            the weight of this job
   */
  ManageableJob( JT job, int weight ) {
    state = ManageableJobState.READY;
    this.job = job;
    // Routed through setWeight so that a weight outside 0..1000 throws IllegalArgumentException
    // from the constructor.
    setWeight(weight);

    submitTime = System.currentTimeMillis();

    jobUuid = GUID.generateNew().toString();

    // The delegate future receives a supplier that returns the wrapped job's session.
    this.completableWrapper = new JobFutureWrapper(new ThreadPoolCompletableFuture<RT>(() -> ManageableJob.this.job.getSession()));
    // completeCallback is read when the mirror completes, not at this point, so
    // setJobManagerInternal may still run after construction.
    this.completableWrapper.mirror.whenComplete(( t, u ) -> this.completeCallback.whenComplete(t, u));

    // Resolves the owning user once, from the session the job carries at construction time.
    RunnableSession session = job.getSession();
    if (session instanceof BaseRunnableSession) {
      userAccountId = UserManager.getInstance().getCurrentUserAccountID((BaseRunnableSession)session);
    }
    clientAddress = job.clientAddress();

    // Registering here ensures that JobStore.get(job) in onStarting finds an entry; constructing
    // another ManageableJob for the same job instance replaces that entry.
    JobStore.add(job);
  }

  public void setJobManagerInternal( JobManagerCompleteCallback<RT> jobManagerInternal ) {
    completeCallback = jobManagerInternal;
  }

  public String uuid() {
    return jobUuid;
  }

  public long submitDate() {
    return submitTime;
  }

  public Optional<Long> startTime() {
    return startMillis == -1 ? Optional.empty() : Optional.of(Long.valueOf(startMillis));
  }

  /**
   * Sets the startTime to current time.
   */
  private void markStarted() {
    startMillis = System.currentTimeMillis();
  }

  public int weight() {

    // Integer division: a weight of 500 with one sub-job reports 500 / 10 = 50, and any weight
    // below 10 reports 0.
    return subJobs.size() > 0 ? weight / RUNNING_TO_IDLE_FACTOR : weight;
  }

  /**
   * Sets the weight for this Job.
   *
   * @param newWeight
   *            the weight between 0-1000
   */
  public void setWeight( int newWeight ) {
    // Both bounds are inclusive, so 0 and 1000 are accepted.
    if (newWeight < 0) {
      throw new IllegalArgumentException("weight must not be negative");
    }
    if (newWeight > 1000) {
      throw new IllegalArgumentException("weight must not be greater than 1000");
    }
    this.weight = newWeight;
  }

  /**
   * Sets the reason for the termination of this job
   *
   * @param terminatedBy the reason for termination
   */
  public void setTerminatedBy( TerminatedBy terminatedBy ) {
    this.terminatedBy = terminatedBy;
  }

  /**
   * retrieve the information for what reason this job will terminate
   *
   * @return known reasons for termination, null if unkown yet.
   */
  public TerminatedBy getTerminatedBy() {
    return terminatedBy;
  }

  /**
   * @return the current state of this job
   */
  @Nonnull
  public ManageableJobState manageableJobState() {
    return state;
  }

  /**
   * The state is never null, so is(null) just returns false.
   */
  public boolean is( ManageableJobState checkState ) {
    return state.equals(checkState);
  }

  /**
   * Returns the job that is wrapped by this class.
   *
   * @return real job instance
   */
  public JT job() {
    return job;
  }

  /**
   * Sets the state, stamps the start time used by onFinish, marks the call thread RUNNING and
   * notifies with position -1, which means not waiting. The JobStart event receives the wait in
   * milliseconds since submission.
   */
  public void onStart() {
    setState(ManageableJobState.STARTED);

    markStarted();

    callState = ThreadState.RUNNING;

    notifyStateChanged(-1);

    JobManagerEventLog.JobStart.log(this, System.currentTimeMillis() - submitTime);
  }

  /**
   * Resetting progress to 0 also stamps the progress time with the current time, so the
   * no-progress timeout counts from here rather than from submission. The work is kept for
   * hardKill.
   */
  public void onStarting( final ThreadPool.Work<RT> mainWork ) {
    this.mainWork = mainWork;

    JobStore.get(job)
            .getJobProgressUpdater()
            .updateProgress(0);

    setState(ManageableJobState.STARTING);
    notifyStateChanged(-1);

    JobManagerEventLog.JobQueued.log(this);
  }

  /**
   * Passes the exception to the JobDoneListeners, whereas onFinish and onTerminate report null;
   * the event log receives a user-friendly message built from it.
   */
  public void onFailed( final Throwable exception ) {
    setState(ManageableJobState.FAILED);

    // Completing through the wrapper also completes the mirror, so completeCallback receives a
    // null result together with this exception.
    eventDispatcher.dispatchEvent(() -> {
                                    final CompletableFuture<RT> future = completableWrapper;
                                    future.completeExceptionally(exception);
                                  });

    notifyStateChanged(-1);
    notifyJobDone(exception);

    JobManagerEventLog.JobFailed.log(this, StringFunctions.getUserFriendlyErrorMessage(exception));
  }

  /**
   * Clears both thread states and reports the stored waitingPosition again instead of -1, so the
   * job sees its queue position while paused.
   */
  public void onPaused() {
    setState(ManageableJobState.PAUSED);

    callState = null;
    pauseState = null;

    notifyStateChanged(waitingPosition);

    JobManagerEventLog.JobPaused.log(this);
  }

  public void onPausing( final ThreadPool.Work<Object> pauseWork ) {
    this.pauseWork = pauseWork;

    // The pause work is stored before the state changes, so hardKill can reach it as soon as
    // PAUSING is visible.
    setState(ManageableJobState.PAUSING);

    pauseState = ThreadState.RUNNING;

    notifyStateChanged(-1);
  }

  private void setState( ManageableJobState newState ) {
    this.state = newState;
  }

  public CompletableFuture<RT> completableFuture() {
    return completableWrapper;
  }

  /**
   * Runs the completion inside a UserAccountScope for the owning user when one is known, so that
   * dependent stages run synchronously by this completion execute under that user. The logged
   * duration is measured from startMillis.
   */
  public void onFinish( final RT result ) {
    setState(ManageableJobState.FINISHED);
    eventDispatcher.dispatchEvent(() -> {
                                    if (userAccountId != null) {
                                      try (UserAccountScope userScope = UserAccountScope.create(userAccountId)) {
                                        completableWrapper.complete(result);
                                      }
                                    } else {
                                      completableWrapper.complete(result);
                                    }
                                  });
    notifyStateChanged(-1);
    notifyDone();

    JobManagerEventLog.JobFinished.log(this, System.currentTimeMillis() - startMillis);
  }

  public void onTerminate() {
    setState(ManageableJobState.TERMINATED);

    // Cancels only the delegate. Callers of the wrapper see a cancelled future, but the mirror
    // stays incomplete, so completeCallback is not invoked on termination.
    eventDispatcher.dispatchEvent(() -> completableWrapper.delegate.cancel(false));

    notifyStateChanged(-1);
    notifyDone();
  }

  public void onTerminating( final ThreadPool.Work<Object> terminateWork ) {
    // The terminate work is stored so that hardKill can cancel it if the job stays in TERMINATING.
    this.terminateWork = terminateWork;

    setState(ManageableJobState.TERMINATING);
    notifyStateChanged(-1);
  }

  /**
   * Returns an estimation of the amount of memory required for this job.
   *
   * @return the estimation of this jobs memory used
   */
  public int estimatedMemory() {
    // For example, an estimate of 200 with sub-jobs reports 200 / 10 = 20, using integer division
    // as in weight().
    int superMemory = job.estimatedMemory();
    return subJobs.size() > 0 ? superMemory / RUNNING_TO_IDLE_FACTOR : superMemory;
  }

  /**
   * The user account that started the job.
   *
   * @return user account id
   */
  public GUID userAccountID() {
    return userAccountId;
  }

  /**
   * The address of the client.
   *
   * @return the ip address
   */
  public String getClientIp() {
    return clientAddress;
  }

  public ThreadState stateOfCall() {
    return callState;
  }

  public ThreadState stateOfPause() {
    return pauseState;
  }

  /**
   * Accepts RETURNED, THREW or TERMINATED_BY_PAUSING; null passes both checks and is stored.
   */
  public void callFinishedWith( ThreadState state ) {
    if (state == ThreadState.ALREADY_FINISHED) {
      throw new IllegalArgumentException("Call cannot end with ALREADY_FINISHED");
    }
    if (state == ThreadState.RUNNING) {
      throw new IllegalArgumentException("RUNNING is not finished");
    }
    callState = state;
  }

  /**
   * Accepts RETURNED, ALREADY_FINISHED or THREW; null passes both checks and is stored.
   */
  public void pauseFinishedWith( ThreadState newState ) {
    if (newState == ThreadState.TERMINATED_BY_PAUSING) {
      throw new IllegalArgumentException("Pause cannot end with TERMINATED_BY_PAUSE");
    }
    if (newState == ThreadState.RUNNING) {
      throw new IllegalArgumentException("RUNNING is not finished");
    }
    pauseState = newState;
  }

  public RT getResultOfCallWhilePausing() {
    return pauseResult;
  }

  public void setResultOfCallWhilePausing( RT result ) {
    pauseResult = result;
  }

  /**
   * Notifies the job about its state if the waiting position has changed.
   *
   * @param newPosition
   *            the new waiting position
   */
  public void sendStatusChangeIfWaitingPositionChanged( int newPosition ) {
    // Notifying with an unchanged position is skipped; a new position is stored by
    // notifyStateChanged, so it is sent only once.
    if (newPosition != waitingPosition) {
      notifyStateChanged(newPosition);
    }
  }

  /**
   * Calls {@link Job#jobStateChanged(ManageableJobState, int)} asynchronously.
   *
   * @param positionInQueue
   *            the position in the waiting queue, -1 if not waiting
   */
  private void notifyStateChanged( final int positionInQueue ) {
    // Updated before dispatch so that the position check in
    // sendStatusChangeIfWaitingPositionChanged compares against the latest value even while the
    // notification is still queued.
    waitingPosition = positionInQueue;
    // Captured now, because the lambda runs later on the dispatcher, and by then the state may
    // have moved on.
    final ManageableJobState fixedState = state;

    eventDispatcher.dispatchEvent(() -> {
                                    // Catches Throwable, so a failing jobStateChanged is logged
                                    // and does not propagate out of the dispatched task.
                                    try {
                                      if (JobManager.LOGGER.isDebug()) {
                                          JobManager.LOGGER.debug(String.format("State for %s is %s (%d)", job.name(), fixedState.toString(), positionInQueue+1));
                                      }
                                      // Shifted by one for the job: -1 becomes 0 (not waiting),
                                      // and position 0 becomes 1 (first in the queue).
                                      job.jobStateChanged(fixedState, positionInQueue + 1);
                                    } catch (Throwable t) {
                                      JobManager.LOGGER.error("Job StatusChangeListener threw exception:");
                                      JobManager.LOGGER.error(t);
                                    }
                                  });
  }

  private void notifyDone() {
    notifyJobDone(null);
  }

  private void notifyJobDone( final Throwable exception ) {
    // JobInfo.from is called on the calling thread before dispatch, not inside the queued task.
    final JobInfo info = JobInfo.from(this, exception);
    eventDispatcher.dispatchEvent(() -> {
                                    for (JobDoneListener listener : jobDoneListeners) {
                                      // Each listener gets its own try block, so one that throws
                                      // does not stop the listeners after it.
                                      try {
                                        listener.jobDone(info);
                                      } catch (Throwable t) {
                                        JobManager.LOGGER.error("JobDoneListener threw exception:");
                                        JobManager.LOGGER.error(t);
                                      }
                                    }
                                  });
  }

  /**
   * @return the superior job if this job is referenced as a sub-job of another job, null otherwise
   */
  public ManageableJob<?, ?> getParentJob() {
    return parentJob;
  }

  /**
   * Sets the superior job for this job. If the given parent is a different job instance than the current parent,
   * then this job will be added as sub-job of the parent job. If the parent is the same as the old parent
   * then nothing will happen.
   *
   * @param newParent
   *          the job which should be the superior job of this job
   */
  public void setParentJob( @Nonnull ManageableJob<?, ?> newParent ) {
    // Compares by reference. setParentJob and addSubJob call each other, and on the second pass
    // the parent is already the same, so the recursion stops after one round. A previous parent
    // keeps this job in its sub-job list until removeSubJob is called on it.
    boolean newJob = newParent != parentJob;
    parentJob = newParent;
    if (newJob) {
      parentJob.addSubJob(this);
    }
  }

  /**
   * Adds the job as a sub-job, if the job is not present in the list of sub-jobs
   *
   * @param newSub
   *          the job to add as a sub-job
   */
  private synchronized void addSubJob( @Nonnull ManageableJob<?, ?> newSub ) {
    // ManageableJob does not override equals, so this is a reference check, and the same instance
    // is never listed twice.
    if (!subJobs.contains(newSub)) {
      subJobs.add(newSub);
    }
    // When entered from setParentJob, the parent is already set, so this call returns without
    // adding again.
    newSub.setParentJob(this);
  }

  /**
   * Removes the job from the sub-jobs, if present
   *
   * @param sub
   *          the sub-job to remove
   */
  public synchronized void removeSubJob( @Nonnull ManageableJob<?, ?> sub ) {
    subJobs.remove(sub);
  }

  /**
   * @return true, if there is at least one sub-job, false otherwise
   */
  public boolean hasSubJobs() {
    return subJobs.size() > 0;
  }

  /**
   * @return a copy of the list of sub-jobs of this job
   */
  @Nonnull
  public synchronized List<ManageableJob<?, ?>> getSubJobs() {
    // Returns a copy made under the monitor, so callers can iterate it without holding the lock
    // while sub-jobs change.
    return new ArrayList<>(subJobs);
  }

  /**
   * Tries to cancel every work that was stored and logs a warning when cancel returns false. It
   * does not change the state or complete the future.
   */
  public void hardKill() {
    if ( mainWork != null && !mainWork.cancel() ) {
      JobManager.LOGGER.warn("[Hard Kill] Cannot stop Main-Thread of " + job().name());
    }

    if ( pauseWork != null && !pauseWork.cancel() ) {
      JobManager.LOGGER.warn("[Hard Kill] Cannot stop Pause-Thread of " + job().name());
    }

    if ( terminateWork != null && !terminateWork.cancel() ) {
      JobManager.LOGGER.warn("[Hard Kill] Cannot stop Terminate-Thread of " + job().name());
    }
  }

  /**
   * Reads and chained stages go to the delegate. complete and completeExceptionally also feed the
   * mirror, and the mirror's only listener is the completeCallback registered in the constructor.
   */
  private class JobFutureWrapper extends CompletableFuture<RT> {

    /**
     * This initial future is always replaced by the constructor argument.
     */
    private CompletableFuture<RT> delegate = new CompletableFuture<>();

    private CompletableFuture<RT> mirror = new CompletableFuture<>();

    private JobFutureWrapper( CompletableFuture<RT> delegate ) {
      this.delegate = delegate;
    }

    @Override
    public boolean isDone() {
      return delegate.isDone();
    }

    @Override
    public RT get() throws InterruptedException, ExecutionException {
      return delegate.get();
    }

    @Override
    public RT get( long timeout, TimeUnit unit ) throws InterruptedException, ExecutionException, TimeoutException {
      return delegate.get(timeout, unit);
    }

    @Override
    public RT join() {
      return delegate.join();
    }

    @Override
    public RT getNow( RT valueIfAbsent ) {
      return delegate.getNow(valueIfAbsent);
    }

    @Override
    public boolean complete( RT value ) {
      // Completes the mirror first, so a completeCallback that runs synchronously on this thread
      // fires before the delegate's dependents. The return value reflects only the delegate.
      mirror.complete(value);
      return delegate.complete(value);
    }

    @Override
    public boolean completeExceptionally( Throwable ex ) {
      mirror.completeExceptionally(ex);
      return delegate.completeExceptionally(ex);
    }

    @Override
    public <U> CompletableFuture<U> thenApply( Function<? super RT, ? extends U> fn ) {
      return delegate.thenApply(fn);
    }

    @Override
    public <U> CompletableFuture<U> thenApplyAsync( Function<? super RT, ? extends U> fn ) {
      return delegate.thenApplyAsync(fn);
    }

    @Override
    public <U> CompletableFuture<U> thenApplyAsync( Function<? super RT, ? extends U> fn, Executor executor ) {
      return delegate.thenApplyAsync(fn, executor);
    }

    @Override
    public CompletableFuture<Void> thenAccept( Consumer<? super RT> action ) {
      return delegate.thenAccept(action);
    }

    @Override
    public CompletableFuture<Void> thenAcceptAsync( Consumer<? super RT> action ) {
      return delegate.thenAcceptAsync(action);
    }

    @Override
    public CompletableFuture<Void> thenAcceptAsync( Consumer<? super RT> action, Executor executor ) {
      return delegate.thenAcceptAsync(action, executor);
    }

    @Override
    public CompletableFuture<Void> thenRun( Runnable action ) {
      return delegate.thenRun(action);
    }

    @Override
    public CompletableFuture<Void> thenRunAsync( Runnable action ) {
      return delegate.thenRunAsync(action);
    }

    @Override
    public CompletableFuture<Void> thenRunAsync( Runnable action, Executor executor ) {
      return delegate.thenRunAsync(action, executor);
    }

    @Override
    public <U, V> CompletableFuture<V> thenCombine( CompletionStage<? extends U> other,
                                                    BiFunction<? super RT, ? super U, ? extends V> fn ) {
      return delegate.thenCombine(other, fn);
    }

    @Override
    public <U, V> CompletableFuture<V> thenCombineAsync( CompletionStage<? extends U> other,
                                                         BiFunction<? super RT, ? super U, ? extends V> fn ) {
      return delegate.thenCombineAsync(other, fn);
    }

    @Override
    public <U, V> CompletableFuture<V> thenCombineAsync( CompletionStage<? extends U> other,
                                                         BiFunction<? super RT, ? super U, ? extends V> fn,
                                                         Executor executor ) {
      return delegate.thenCombineAsync(other, fn, executor);
    }

    @Override
    public <U> CompletableFuture<Void> thenAcceptBoth( CompletionStage<? extends U> other,
                                                       BiConsumer<? super RT, ? super U> action ) {
      return delegate.thenAcceptBoth(other, action);
    }

    @Override
    public <U> CompletableFuture<Void> thenAcceptBothAsync( CompletionStage<? extends U> other,
                                                            BiConsumer<? super RT, ? super U> action ) {
      return delegate.thenAcceptBothAsync(other, action);
    }

    @Override
    public <U> CompletableFuture<Void> thenAcceptBothAsync( CompletionStage<? extends U> other,
                                                            BiConsumer<? super RT, ? super U> action,
                                                            Executor executor ) {
      return delegate.thenAcceptBothAsync(other, action, executor);
    }

    @Override
    public CompletableFuture<Void> runAfterBoth( CompletionStage<?> other, Runnable action ) {
      return delegate.runAfterBoth(other, action);
    }

    @Override
    public CompletableFuture<Void> runAfterBothAsync( CompletionStage<?> other, Runnable action ) {
      return delegate.runAfterBothAsync(other, action);
    }

    @Override
    public CompletableFuture<Void> runAfterBothAsync( CompletionStage<?> other,
                                                      Runnable action,
                                                      Executor executor ) {
      return delegate.runAfterBothAsync(other, action, executor);
    }

    @Override
    public <U> CompletableFuture<U> applyToEither( CompletionStage<? extends RT> other,
                                                   Function<? super RT, U> fn ) {
      return delegate.applyToEither(other, fn);
    }

    @Override
    public <U> CompletableFuture<U> applyToEitherAsync( CompletionStage<? extends RT> other,
                                                        Function<? super RT, U> fn ) {
      return delegate.applyToEitherAsync(other, fn);
    }

    @Override
    public <U> CompletableFuture<U> applyToEitherAsync( CompletionStage<? extends RT> other,
                                                        Function<? super RT, U> fn,
                                                        Executor executor ) {
      return delegate.applyToEitherAsync(other, fn, executor);
    }

    @Override
    public CompletableFuture<Void> acceptEither( CompletionStage<? extends RT> other,
                                                 Consumer<? super RT> action ) {
      return delegate.acceptEither(other, action);
    }

    @Override
    public CompletableFuture<Void> acceptEitherAsync( CompletionStage<? extends RT> other,
                                                      Consumer<? super RT> action ) {
      return delegate.acceptEitherAsync(other, action);
    }

    @Override
    public CompletableFuture<Void> acceptEitherAsync( CompletionStage<? extends RT> other,
                                                      Consumer<? super RT> action,
                                                      Executor executor ) {
      return delegate.acceptEitherAsync(other, action, executor);
    }

    @Override
    public CompletableFuture<Void> runAfterEither( CompletionStage<?> other, Runnable action ) {
      return delegate.runAfterEither(other, action);
    }

    @Override
    public CompletableFuture<Void> runAfterEitherAsync( CompletionStage<?> other, Runnable action ) {
      return delegate.runAfterEitherAsync(other, action);
    }

    @Override
    public CompletableFuture<Void> runAfterEitherAsync( CompletionStage<?> other,
                                                        Runnable action,
                                                        Executor executor ) {
      return delegate.runAfterEitherAsync(other, action, executor);
    }

    @Override
    public <U> CompletableFuture<U> thenCompose( Function<? super RT, ? extends CompletionStage<U>> fn ) {
      return delegate.thenCompose(fn);
    }

    @Override
    public <U> CompletableFuture<U> thenComposeAsync( Function<? super RT, ? extends CompletionStage<U>> fn ) {
      return delegate.thenComposeAsync(fn);
    }

    @Override
    public <U> CompletableFuture<U> thenComposeAsync( Function<? super RT, ? extends CompletionStage<U>> fn,
                                                      Executor executor ) {
      return delegate.thenComposeAsync(fn, executor);
    }

    @Override
    public CompletableFuture<RT> whenComplete( BiConsumer<? super RT, ? super Throwable> action ) {
      // Registered on the delegate, so callers' handlers do not see mirror-only events such as the
      // one produced by cancel.
      return delegate.whenComplete(action);
    }

    @Override
    public CompletableFuture<RT> whenCompleteAsync( BiConsumer<? super RT, ? super Throwable> action ) {
      return delegate.whenCompleteAsync(action);
    }

    @Override
    public CompletableFuture<RT> whenCompleteAsync( BiConsumer<? super RT, ? super Throwable> action,
                                                    Executor executor ) {
      return delegate.whenCompleteAsync(action, executor);
    }

    @Override
    public <U> CompletableFuture<U> handle( BiFunction<? super RT, Throwable, ? extends U> fn ) {
      return delegate.handle(fn);
    }

    @Override
    public <U> CompletableFuture<U> handleAsync( BiFunction<? super RT, Throwable, ? extends U> fn ) {
      return delegate.handleAsync(fn);
    }

    @Override
    public <U> CompletableFuture<U> handleAsync( BiFunction<? super RT, Throwable, ? extends U> fn,
                                                 Executor executor ) {
      return delegate.handleAsync(fn, executor);
    }

    @Override
    public CompletableFuture<RT> toCompletableFuture() {
      return delegate.toCompletableFuture();
    }

    @Override
    public CompletableFuture<RT> exceptionally( Function<Throwable, ? extends RT> fn ) {
      return delegate.exceptionally(fn);
    }

    @Override
    public boolean cancel( boolean mayInterruptIfRunning ) {
      // Cancels only the mirror, so completeCallback receives a CancellationException while the
      // delegate stays incomplete and isCancelled stays false. The method returns true in every
      // case.
      completableWrapper.mirror.cancel(true);
      return true;
    }

    @Override
    public boolean isCancelled() {
      return delegate.isCancelled();
    }

    @Override
    public boolean isCompletedExceptionally() {
      return delegate.isCompletedExceptionally();
    }

    @Override
    public void obtrudeValue( RT value ) {
      // The obtrude methods act only on the delegate; the mirror keeps whatever outcome it already
      // had.
      delegate.obtrudeValue(value);
    }

    @Override
    public void obtrudeException( Throwable ex ) {
      delegate.obtrudeException(ex);
    }

    @Override
    public int getNumberOfDependents() {
      return delegate.getNumberOfDependents();
    }

    @Override
    public String toString() {
      return "Wrapper of :" + delegate.toString();
    }
  }
}
