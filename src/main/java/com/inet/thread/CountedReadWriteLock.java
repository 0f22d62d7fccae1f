package com.inet.thread;

import com.inet.error.ErrorCode;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple read lock implementation that count read/write locks and only release the resource if the count reach 0 again.
 *
 */
public class CountedReadWriteLock
{

    private final static HashMap<Object, CountedReadWriteLock> locks = new HashMap<>();

    private Object key;

    private Thread owner;

    private int writeCount;

    private int readCount;

    /**
     * Crate a read Write Lock instance without checking locks.
     * 
     * @param key the unique key where the lock should happen
     */
    private CountedReadWriteLock(Object key)
    {
        this.key = key;
    }

    /**
     * Create a read write lock. This call will block until the resource is free.
     * 
     * @param key a unique key where the lock should happen
     * @param write true to write lock, false to read lock
     * @return a read lock instance that should be unlocked by call {@link #unlock(boolean)} and never {@code null}
     */
    @Nonnull
    public static CountedReadWriteLock getReadWriteLock(Object key, boolean write)
    {
        synchronized (locks)
        {
            for (;;)
            {
                CountedReadWriteLock lock = tryReadWriteLockInstance(key, write);
                if (lock != null)
                    return lock;
                try
                { // put the current thread to sleep. If anywhere someone call unlock() we try to lock again.
                    locks.wait();
                }
                catch (InterruptedException e)
                {
                    ErrorCode.throwAny(e);
                    return null;
                }
            }
        }
    }

    /**
     * Create a read write lock instance if possible.
     * 
     * @param key a unique key where the lock should happen
     * @param write true to write lock, false to read lock
     * @return null if the lock is not possible or a read lock instance that should be unlocked by call {@link #unlock(boolean)}
     */
    @Nullable
    public static CountedReadWriteLock tryReadWriteLockInstance(Object key, boolean write)
    {
        synchronized (locks)
        {
            CountedReadWriteLock lock = locks.get(key);
            if (lock == null)
            {
                lock = new CountedReadWriteLock(key);
                locks.put(key, lock);
            }
            if (write)
            {
                Thread currentThread = Thread.currentThread();
                if (lock.readCount > 0 || lock.owner != null && lock.owner != currentThread)
                {
                    return null;
                }
                lock.owner = Thread.currentThread(); // enable inner "locks" for this thread to write operation
                lock.writeCount++; 
            }
            else
            {
                if (lock.writeCount > 0)
                {
                    return null;
                }
                lock.readCount++;
            }
            return lock;
        }
    }

    /**
     * Unlock the read write lock. The write and read lock was creates by {@link #tryReadWriteLockInstance(Object, boolean)}.
     * @param write {@code true} if this instance was created as write lock. If this instance was not created with true the internal read counter reach a
     * negative value and this can impact other locks.
     * @return {@code true} if this instance was the last lock and the lock map cleanup was run
     */
    public boolean unlock(boolean write)
    {
        synchronized (locks)
        {
            if (write)
            {
                writeCount--;
            }
            else
            {
                readCount--;
            }
            if (writeCount <= 0 && readCount <= 0)
            { // nothing is blocked
                locks.remove(key);// nobody is there
                locks.notifyAll(); // maybe somebody wants that lock, let him call again the search for a lock
                return true;
            }
            return false;
        }
    }


}
