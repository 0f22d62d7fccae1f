package com.inet.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * ThreadLocal implementation that shares the values between the threads of a session. A {@link RunnableSession} copies the values of all
 * SessionLocals and sets them to the threads that run for the session. The value holders are shared by all threads that use the same
 * session values, so a {@link #set(Object)} in one of these threads is visible in the others.
 *
 * @param <T> the value type
 */
public class SessionLocal<T>
{
    private ThreadLocal<ValueHolder<T>> threadLocal = new ThreadLocal<>();

    private static final CopyOnWriteArrayList<SessionLocal<Object>> allSessionLocals = new CopyOnWriteArrayList();

    /**
     * Create a SessionLocal and register it so that its values are copied to sessions.
     */
    public SessionLocal()
    {
        allSessionLocals.add((SessionLocal<Object>)this);
    }

    private ValueHolder<T> getOrCreateHolder()
    {
        ValueHolder<T> holder = threadLocal.get();
        if (holder == null)
        {
            holder = new ValueHolder<>();
            threadLocal.set(holder);
        }
        return holder;
    }

    /**
     * Set a value of this session local. The value is visible in all threads that share the value holder of the current thread.
     *
     * @param value the new value or {@code null} to reset any value (including inherited values)
     */
    public void set(T value)
    {
        getOrCreateHolder().value = value;
    }

    /**
     * Get the value of the current thread.
     *
     * @return the value or {@code null} if not set
     */
    public final T get()
    {
        ValueHolder<T> holder = threadLocal.get();
        return holder == null ? null : holder.value;
    }

    /**
     * Only reset the value for this thread.
     */
    public void removeThreadFromSession()
    {
        threadLocal.set(null);
    }

    /**
     * Clear the value in all threads that are using this session local.
     */
    public void clearInAllThreads()
    {
        threadLocal = new ThreadLocal<>();
    }

    /**
     * Copy the current values of all session locals of the current thread into new holders.
     *
     * @return the copied values
     */
    static SessionValues snapshotValues()
    {
        Map<SessionLocal<Object>, ValueHolder<Object>> map = new HashMap<>();
        for (SessionLocal sessionLocal : allSessionLocals)
        {
            ValueHolder holder = sessionLocal.getOrCreateHolder();
            if (holder != null)
            {
                Object value = holder.value;
                holder = new ValueHolder<>();
                holder.value = value;
            }
            map.put(sessionLocal, holder);
        }
        return new SessionValues(map);
    }

    /**
     * Create empty holders for all session locals.
     *
     * @return the new values
     */
    static SessionValues newValues()
    {
        Map<SessionLocal<Object>, ValueHolder<Object>> map = new HashMap<>();
        for (SessionLocal sessionLocal : allSessionLocals)
        {
            ValueHolder holder = new ValueHolder<>();
            map.put(sessionLocal, holder);
        }
        return new SessionValues(map);
    }

    /**
     * Set the given value holders to the current thread.
     *
     * @param sessionValues the values of the session
     */
    static void restoreValues(SessionValues sessionValues)
    {
        Map<SessionLocal<Object>, ValueHolder<Object>> values = sessionValues.values;
        for (Map.Entry<SessionLocal<Object>, ValueHolder<Object>> ourlock : values.entrySet())
        {
            ourlock.getKey().threadLocal.set(ourlock.getValue());
        }
    }

    /**
     * Remove the values of all session locals and the current session from the current thread.
     */
    public static void allRemoveThreadFromSession()
    {
        for (SessionLocal sessonLocal : allSessionLocals)
        {
            sessonLocal.removeThreadFromSession();
        }
        SessionLocator.clearCurrent();
    }
    
    /**
     * The values that are stored for this session.
     */
    static class SessionValues
    {
        private final Map<SessionLocal<Object>, ValueHolder<Object>> values;

        private SessionValues(Map<SessionLocal<Object>, ValueHolder<Object>> values)
        {
            this.values = values;
        }

        @Nullable <T> T getValue(SessionLocal<T> local)
        {
            var holder = values.get(local);
            return holder == null ? null : (T)holder.value;
        }

        <T> void setValue(SessionLocal<T> local, @Nullable T value)
        {
            var holder = values.get(local);
            if (holder == null)
            {
                holder = new ValueHolder<>();
                values.put((SessionLocal<Object>)local, holder);
            }
            holder.value = value;
        }
    }

    /**
     * Holder of a value that is shared between the threads of a session.
     *
     * @param <T> the thread value type
     */
    static class ValueHolder<T>
    {
        private T value;

        @Override
        public String toString()
        {
            return value != null ? value.toString() : "<null>";
        }
    }
}
