package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SessionLocator is a wrapper for {@link ThreadLocal} to maintain the correspondence of {@link Thread}
 * and {@link RunnableSession}.
 *
 */
@InternalApi
public class SessionLocator
{
    /**
     * Singleton instance
     */
    private static final SessionLocator instance = new SessionLocator();

    /**
     * One slot per thread; exists() and getCurrent() only see what setCurrent stored on the
     * calling thread.
     */
    private final ThreadLocal<RunnableSession> threadLocal = new ThreadLocal<>();

    /**
     * Returns the current {@link RunnableSession} of the calling {@link Thread}.
     *
     * @return RunnableSession instance
     */
    @Nonnull
    public static RunnableSession getCurrent()
    {
        return instance.getSession();
    }

    /**
     * Returns false, if calling {@link Thread} has no {@link RunnableSession} object.
     *
     * @return true, if RunnableSession exists
     */
    public static boolean exists()
    {
        return instance.threadLocal.get() != null;
    }

    @Nonnull
    private RunnableSession getSession()
    {
        RunnableSession session = threadLocal.get();
        if( session == null )
        {
            // Callers that may run without a session should check exists() first instead of
            // catching this.
            throw new IllegalStateException( "RunnableSession is null" );
        }
        return session;
    }

    /**
     * Reads the {@link RunnableSession} of another thread via reflection.
     *
     * @param thread a reference to a Thread object
     * @return specific Session or null
     * @throws Exception if the reflective access fails
     */
    @Nullable
    public static RunnableSession getViaReflektion( Thread thread ) throws Exception
    {
        // Reads another thread's ThreadLocal map through private JDK internals; on runtimes that
        // refuse the reflective access this throws instead of returning null.
        Method getMap = ThreadLocal.class.getDeclaredMethod( "getMap", Thread.class );
        getMap.setAccessible( true );
        Object map = getMap.invoke( instance.threadLocal, thread );
        if( map != null )
        {
            // Looks up the entry keyed by this locator's own ThreadLocal, so only the value set
            // via setCurrent is read.
            Method getEntry = map.getClass().getDeclaredMethod( "getEntry", ThreadLocal.class );
            getEntry.setAccessible( true );
            Object entry = getEntry.invoke( map, instance.threadLocal );
            if( entry != null )
            {
                Field f = entry.getClass().getDeclaredField( "value" );
                f.setAccessible( true );
                return (RunnableSession)f.get( entry );
            }
        }
        // Null when the thread has no map yet or never had a session set.
        return null;
    }

    /**
     * Sets the specific RunnableSession for a {@link Thread}.
     *
     * @param session to save
     * @throws IllegalArgumentException if session is null
     */
    static void setCurrent( RunnableSession session ) throws IllegalArgumentException
    {
        instance.setSession( session );
    }

    private void setSession( RunnableSession se ) throws IllegalArgumentException
    {
        // A null session is rejected so that exists() and getCurrent() never disagree.
        if( se == null )
        {
            throw new IllegalArgumentException( "RunnableSession is null" );
        }
        threadLocal.set( se );
    }

    /**
     * Clears the session for the current thread.
     */
    static void clearCurrent()
    {
        instance.clearSession();
    }

    private void clearSession()
    {
        // remove() rather than set(null), so the entry leaves the thread's map and exists()
        // returns false.
        threadLocal.remove();
    }

    /**
     * @param session RunnableSession that will be registered
     * @deprecated Use session.setThreadLocal()
     */
    @Deprecated
    public static void putForCustomThread( RunnableSession session )
    {
        session.setThreadLocal();
    }

    /**
     * @param session RunnableSession that will be removed
     * @deprecated Use session.resetThreadLocal()
     */
    @Deprecated
    public static void removeForCustomThread( RunnableSession session )
    {
        session.resetThreadLocal();
    }
}
