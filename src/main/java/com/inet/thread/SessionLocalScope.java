package com.inet.thread;

import java.io.Closeable;

import javax.annotation.Nonnull;

/**
 * A helper object for use with the try--with-resources design pattern. It stores
 * all thread local variables and clears and restores them automatically during
 * the scope.
 */
public class SessionLocalScope implements Closeable
{
    /**
     * Snapshot taken when the scope opens; close() puts it back, so scopes nest as long as each is
     * closed in reverse order of creation.
     */
    private SessionLocal.SessionValues state;

    /**
     * Creates a new scope within the try-with-resource scheme
     */
    private SessionLocalScope()
    {
        state = SessionLocal.snapshotValues();
        // Detaching after the snapshot lets the body start with no session-local values while the
        // old ones stay recoverable.
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * Creates a new {@link SessionLocalScope} which is {@link AutoCloseable}. This must be used
     * in a try-with-resources since a new {@link SessionLocalScope} overwrites all associated
     * values. Never use local variables with static methods of SessionLocalSope.<br>
     * <br>
     * Use it like this:<br>
     * <br>
     * {@code try ( SessionLocalScope scope = SessionLocalScope.create() )
     * {
     *   // access thread local stored data in this context
     * }
     * }<br>
     * <br>
     * To store and get data control over a similar try-with-resources block is required.
     *
     * @return An instance of {@link SessionLocalScope}
     */
    @Nonnull
    public static SessionLocalScope create()
    {
        return new SessionLocalScope();
    }

    /**
     * Sets the old stored data of {@link SessionLocal}.
     */
    @Override
    public void close()
    {
        // Restores the values held before create(), discarding whatever the body set in between.
        SessionLocal.restoreValues( state );
    }
}
