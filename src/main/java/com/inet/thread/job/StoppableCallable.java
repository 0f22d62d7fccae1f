package com.inet.thread.job;

import java.util.concurrent.Callable;

/**
 * A callable whose run can be stopped from another thread. The work is done in {@link #call0()}, which must check
 * {@link #stopRequested()} regularly and end, usually by throwing {@link TerminatedByPausing}, if it returns
 * true. {@link #stop()} requests the stop and waits until the current run has ended.
 *
 * @param <T> the result type
 */
public abstract class StoppableCallable<T> implements Callable<T> {

    /**
     * The states of a stoppable callable.
     */
    public enum CallableState {
        /**
         * Not called yet, or made ready again with {@link StoppableCallable#stopJobDone()}.
         */
        READY,

        /**
         * The call is running.
         */
        RUNNING,

        /**
         * The last call ended because a stop was requested.
         */
        STOPPED,

        /**
         * The last call ended by itself, with a result or with an exception.
         */
        FINISHED
    }

    private final Object stateLock = new Object();

    private CallableState state = CallableState.READY;

    private Thread runningThread;

    private volatile boolean stopRequested;

    /**
     * Does the work of this callable.
     *
     * @return the result
     * @throws Exception if the work fails
     */
    protected abstract T call0() throws Exception;

    /**
     * Runs {@link #call0()} and keeps track of the state.
     *
     * @return the result of {@link #call0()}
     * @throws Exception if {@link #call0()} fails
     */
    @Override
    public final T call() throws Exception {
        synchronized( stateLock ) {
            state = CallableState.RUNNING;
            runningThread = Thread.currentThread();
        }
        boolean stopped = false;
        try {
            return call0();
        } catch( TerminatedByPausing e ) {
            stopped = true;
            throw e;
        } catch( Throwable t ) {
            // Any failure after a stop request counts as the reaction to the stop.
            stopped = stopRequested;
            throw t;
        } finally {
            synchronized( stateLock ) {
                state = stopped ? CallableState.STOPPED : CallableState.FINISHED;
                runningThread = null;
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Requests this callable to stop and waits until a running call has ended. The request stays in place, so a
     * call that starts later sees it too, until {@link #stopJobDone()} is called. Called from the running call
     * itself it does not wait.
     *
     * @return the state after the call has ended: {@link CallableState#FINISHED} if the call ended by itself,
     *         {@link CallableState#STOPPED} if it ended because of the stop request, {@link CallableState#READY}
     *         if it was not started
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public CallableState stop() throws InterruptedException {
        stopRequested = true;
        synchronized( stateLock ) {
            while( state == CallableState.RUNNING && runningThread != Thread.currentThread() ) {
                stateLock.wait();
            }
            return state;
        }
    }

    /**
     * @return true if a stop was requested and the running call should end
     */
    protected boolean stopRequested() {
        return stopRequested;
    }

    /**
     * @return the current state of this callable
     */
    public CallableState getCallableState() {
        synchronized( stateLock ) {
            return state;
        }
    }

    /**
     * Ends the handling of a stop: the stop request is removed and an ended callable is ready to be called again,
     * for example to resume it after a pause.
     */
    public void stopJobDone() {
        synchronized( stateLock ) {
            stopRequested = false;
            if( state != CallableState.RUNNING ) {
                state = CallableState.READY;
            }
        }
    }
}
