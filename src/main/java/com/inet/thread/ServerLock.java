package com.inet.thread;

import java.io.Closeable;

/**
 * An interface to simplify handling of locks for a using code block.<br><br>
 *
 */
public interface ServerLock extends Closeable
{
    /**
     * Removes the lock.
     */
    @Override
    void close();
}
