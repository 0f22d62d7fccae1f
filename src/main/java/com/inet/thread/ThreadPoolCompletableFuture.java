package com.inet.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * A {@link CompletableFuture} whose asynchronous stages run as sub threads of the {@link ThreadPool#DEFAULT} in a
 * given session, so code chained to the result of a job runs in the session of that job. Dependent futures
 * created by chaining use the same session.
 *
 * @param <T> the result type
 */
public class ThreadPoolCompletableFuture<T> extends CompletableFuture<T>
{

    private final Supplier<RunnableSession> sessionSupplier;

    /**
     * Creates a new incomplete future.
     *
     * @param sessionSupplier supplies the session for the asynchronous stages; it is asked each time a stage starts
     */
    public ThreadPoolCompletableFuture( Supplier<RunnableSession> sessionSupplier )
    {
        this.sessionSupplier = sessionSupplier;
    }

    @Override
    public Executor defaultExecutor()
    {
        return runnable -> {
            RunnableSession session = sessionSupplier.get();
            ThreadPool.DEFAULT.startSubThread( runnable, session != null ? session : new BaseRunnableSession() );
        };
    }

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture()
    {
        return new ThreadPoolCompletableFuture<>( sessionSupplier );
    }
}
