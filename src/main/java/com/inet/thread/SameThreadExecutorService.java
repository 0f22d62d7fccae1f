package com.inet.thread;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Very simple executor service that executes every task in the current thread. Useful for java.util.concurrent library methods that support
 * ExecutorService, but also to only support single threaded tasks, because this guarantees that all tasks are executed by the same thread.
 */
public class SameThreadExecutorService extends AbstractExecutorService
{

    private boolean shutdown;

    /**
     * No threads are started, so only the shutdown state is set here.
     */
    @Override
    public void shutdown()
    {
        shutdown = true;
    }

    /**
     * No threads are started, so nothing happens here.
     *
     * @return an empty list
     */
    @Override
    public List<Runnable> shutdownNow()
    {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isShutdown()
    {
        return shutdown;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTerminated()
    {
        return shutdown;
    }

    /**
     * Method that unblocks. It is not possible to block because all execution is handled by the current thread.
     *
     * @param timeout the maximum time to wait
     * @param unit the time unit of the timeout argument
     * @return {@code true} because this executor is terminated after this call
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
    {
        shutdown();
        return shutdown;
    }

    /**
     * Execute the given command in the current thread.
     *
     * @param command the runnable task
     * @throws NullPointerException if command is null
     */
    @Override
    public void execute(Runnable command)
    {
        command.run();
    }
}
