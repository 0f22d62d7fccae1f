package com.inet.thread;

import javax.annotation.Nonnull;

/**
 * A factory for creating a {@link RunnableSession} instance using the current session.
 */
public interface RunnableSessionFactory
{
    /**
     * Get the current session or create a new one.
     *
     * @return the session, never {@code null}
     */
    @Nonnull
    RunnableSession getOrCreateSession();
}
