package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for threads: stopping a thread, the name of a calling method and locks on keys.
 */
@InternalApi
public class ThreadUtils
{

    /**
     * Key to its semaphore. The values are weak, so a semaphore that is no longer used by anybody disappears even if
     * it was never closed.
     */
    private static final HashMap<Object, SemaphoreReference> SEMAPHORES = new HashMap<>();

    private static final ReferenceQueue<Semaphore> RELEASED = new ReferenceQueue<>();

    private ThreadUtils()
    {
        // static only
    }

    /**
     * Stop a thread: it is interrupted and joined for up to 10 seconds. If it is still alive after that, an error with
     * its stack is logged. A thread that stops itself is only interrupted.
     *
     * @param thread the thread, null is ignored
     * @return true, if the thread is not alive any longer or stops itself; false if it is still alive
     */
    public static boolean stopThread( @Nullable Thread thread )
    {
        if( thread == null )
        {
            return true;
        }
        if( thread == Thread.currentThread() )
        {
            thread.interrupt();
            return true;
        }
        for( int i = 0; i < 1000 && thread.isAlive(); i++ )
        {
            thread.interrupt();
            try
            {
                thread.join( 10 );
            }
            catch( InterruptedException e )
            {
                // keep the interrupt state of the caller and stop waiting
                Thread.currentThread().interrupt();
                break;
            }
        }
        if( thread.isAlive() )
        {
            LogManager.getApplicationLogger().error( "Thread '" + thread.getName() + "' is still alive" );
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo( thread.getId(), Integer.MAX_VALUE );
            if( info != null )
            {
                LogManager.getApplicationLogger().error( info.toString() );
            }
            return false;
        }
        return true;
    }

    /**
     * Get the CPU time that the current thread has used so far.
     *
     * @return the CPU time in nanoseconds, or 0 if the Java VM does not measure the CPU time of threads
     */
    public static long getCpuTime()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if( !bean.isCurrentThreadCpuTimeSupported() )
        {
            return 0;
        }
        long time = bean.getCurrentThreadCpuTime();
        return time < 0 ? 0 : time;
    }

    /**
     * Get the name of a method in the call stack of the current thread.
     *
     * @param depth 0 for the method which calls this method, 1 for its caller and so on
     * @return the class and method name like "com.example.Foo.bar", or "unknown" if the stack is not so deep
     */
    @Nonnull
    public static String getCallerName( int depth )
    {
        List<StackWalker.StackFrame> frames =
            StackWalker.getInstance().walk( stream -> stream.skip( depth + 1L ).limit( 1 ).collect( Collectors.toList() ) );
        if( frames.isEmpty() )
        {
            return "unknown";
        }
        StackWalker.StackFrame frame = frames.get( 0 );
        return frame.getClassName() + '.' + frame.getMethodName();
    }

    /**
     * Get the semaphore of a key. All callers with equal keys get the same object as long as one of them uses it, so
     * it can be used to synchronize on the key. Closing it tells that the caller does not need it any longer.
     *
     * @param key the key, must implement equals and hashCode
     * @return the semaphore of the key
     */
    @Nonnull
    public static Semaphore getSemaphore( @Nonnull Object key )
    {
        synchronized( SEMAPHORES )
        {
            purgeReleased();
            SemaphoreReference reference = SEMAPHORES.get( key );
            Semaphore semaphore = reference == null ? null : reference.get();
            if( semaphore == null )
            {
                semaphore = new Semaphore( key );
                SEMAPHORES.put( key, new SemaphoreReference( semaphore ) );
            }
            semaphore.users++;
            return semaphore;
        }
    }

    /**
     * Remove the entries of semaphores which were collected by the garbage collector.
     */
    private static void purgeReleased()
    {
        Reference<? extends Semaphore> reference;
        while( (reference = RELEASED.poll()) != null )
        {
            Object key = ((SemaphoreReference)reference).key;
            if( SEMAPHORES.get( key ) == reference )
            {
                SEMAPHORES.remove( key );
            }
        }
    }

    /**
     * Get an exclusive lock for the key, waiting until no other thread holds it. The thread that holds the lock can
     * lock the key again. The lock is released when it is closed as often as it was taken.
     *
     * @param key the key, must implement equals and hashCode
     * @return the lock, which must be closed
     */
    @Nonnull
    public static ServerLock getLock( @Nonnull Object key )
    {
        Semaphore semaphore = getSemaphore( key );
        synchronized( semaphore )
        {
            Thread current = Thread.currentThread();
            boolean interrupted = false;
            while( semaphore.owner != null && semaphore.owner != current )
            {
                try
                {
                    semaphore.wait();
                }
                catch( InterruptedException e )
                {
                    interrupted = true;
                }
            }
            if( interrupted )
            {
                current.interrupt();
            }
            semaphore.owner = current;
            semaphore.holds++;
        }
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            // a second close does not release the lock of another holder
            if( closed.compareAndSet( false, true ) )
            {
                synchronized( semaphore )
                {
                    if( --semaphore.holds <= 0 )
                    {
                        semaphore.holds = 0;
                        semaphore.owner = null;
                        semaphore.notifyAll();
                    }
                }
                semaphore.close();
            }
        };
    }

    /**
     * Try to get an exclusive lock for the key.
     *
     * @param key the key
     * @return the lock, which must be closed, or null if another thread holds a lock for the key
     */
    @Nullable
    public static ServerLock tryLock( @Nonnull String key )
    {
        return tryReadWriteLock( key, true );
    }

    /**
     * Try to get a read lock for the key. Many threads can hold a read lock at the same time.
     *
     * @param key the key
     * @return the lock, which must be closed, or null if another thread holds the write lock for the key
     */
    @Nullable
    public static ServerLock tryReadLock( @Nonnull String key )
    {
        return tryReadWriteLock( key, false );
    }

    /**
     * Try to get a write lock for the key. The thread that holds the write lock can lock the key again.
     *
     * @param key the key
     * @return the lock, which must be closed, or null if another thread holds a lock for the key
     */
    @Nullable
    public static ServerLock tryWriteLock( @Nonnull String key )
    {
        return tryReadWriteLock( key, true );
    }

    /**
     * Try to get a lock for the key.
     *
     * @param key the key
     * @param write true for a write lock, false for a read lock
     * @return the lock or null
     */
    @Nullable
    private static ServerLock tryReadWriteLock( String key, boolean write )
    {
        CountedReadWriteLock lock = CountedReadWriteLock.tryReadWriteLockInstance( key, write );
        if( lock == null )
        {
            return null;
        }
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            // a second close does not release the lock of another holder
            if( closed.compareAndSet( false, true ) )
            {
                lock.unlock( write );
            }
        };
    }

    /**
     * An object per key to synchronize on, see {@link ThreadUtils#getSemaphore(Object)}.
     */
    public static final class Semaphore implements AutoCloseable
    {
        private final Object key;

        private int users;

        /** The thread that holds the lock of {@link ThreadUtils#getLock(Object)}, guarded by this. */
        private Thread owner;

        /** How often the owner has taken the lock, guarded by this. */
        private int holds;

        private Semaphore( Object key )
        {
            this.key = key;
        }

        /**
         * Tell that the caller does not need the semaphore any longer. When the last user has closed it, the key gets
         * a new semaphore on the next call.
         */
        @Override
        public void close()
        {
            synchronized( SEMAPHORES )
            {
                if( --users <= 0 )
                {
                    SemaphoreReference reference = SEMAPHORES.get( key );
                    if( reference != null && reference.get() == this )
                    {
                        SEMAPHORES.remove( key );
                    }
                }
            }
        }
    }

    /**
     * A weak reference to a semaphore that remembers its key.
     */
    private static class SemaphoreReference extends WeakReference<Semaphore>
    {
        private final Object key;

        SemaphoreReference( Semaphore semaphore )
        {
            super( semaphore, RELEASED );
            this.key = semaphore.key;
        }
    }
}
