package com.inet.search.index;

import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The locks of an {@link IndexSearchEngine}.
 * <li>search: shared, many searches can run at the same time
 * <li>write and index update: exclusive against searches and each other; write is used for changes of the structure,
 * index update for the change of the values of one record
 * <li>indexing: held for a whole indexing run, so only one indexing runs at a time. In blocking mode a search waits
 * until a running indexing has finished, so it never sees a half filled index.
 */
class IndexLock
{

    private final boolean blocking;

    private final ReentrantReadWriteLock readWrite = new ReentrantReadWriteLock();

    private final ReentrantLock indexing = new ReentrantLock();

    /**
     * Create the locks.
     *
     * @param blocking true if searches should wait for a running indexing
     */
    IndexLock( boolean blocking )
    {
        this.blocking = blocking;
    }

    /**
     * If searches wait for a running indexing.
     *
     * @return true if blocking
     */
    boolean isBlocking()
    {
        return blocking;
    }

    /**
     * Lock for a search. In blocking mode this waits for a running indexing of another thread.
     */
    void lockSearch()
    {
        if( blocking && !indexing.isHeldByCurrentThread() )
        {
            indexing.lock();
            indexing.unlock();
        }
        readWrite.readLock().lock();
    }

    /**
     * Release the lock of {@link #lockSearch()}.
     */
    void unlockSearch()
    {
        readWrite.readLock().unlock();
    }

    /**
     * Lock for a change of the structure, for example the tags or the data cache.
     */
    void lockWrite()
    {
        readWrite.writeLock().lock();
    }

    /**
     * Release the lock of {@link #lockWrite()}.
     */
    void unlockWrite()
    {
        readWrite.writeLock().unlock();
    }

    /**
     * Lock for the change of the values of one record in the tag indexes.
     */
    void lockIndexUpdate()
    {
        readWrite.writeLock().lock();
    }

    /**
     * Release the lock of {@link #lockIndexUpdate()}.
     */
    void unlockIndexUpdate()
    {
        readWrite.writeLock().unlock();
    }

    /**
     * Lock for a whole indexing run.
     */
    void lockIndexing()
    {
        indexing.lock();
    }

    /**
     * Release the lock of {@link #lockIndexing()}.
     */
    void unlockIndexing()
    {
        indexing.unlock();
    }
}
