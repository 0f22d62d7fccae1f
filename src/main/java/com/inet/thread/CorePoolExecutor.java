package com.inet.thread;

import java.util.concurrent.Executor;

/**
 * A {@link Executor} that will be executed by the {@link ThreadPool#DEFAULT} thread pool.
 *
 */
public class CorePoolExecutor implements Executor
{

    private RunnableSessionFactory sessionFactory;

    /**
     * Create a {@link CorePoolExecutor}.
     *
     * @param sessionFactory the factory to create a session for task executions
     */
    public CorePoolExecutor(RunnableSessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(Runnable command)
    {
        ThreadPool.DEFAULT.startSubThread(command, sessionFactory.getOrCreateSession());
    }

}
