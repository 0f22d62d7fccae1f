package com.inet.logging;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * An id of the current thread that is written with each log entry, so the entries of one request or task can be found.
 */
public class LogID
{
    private static final ThreadLocal<String> ID = new ThreadLocal<>();

    private static final AtomicLong COUNTER = new AtomicLong();

    private LogID()
    {
    }

    /**
     * @return the id of the current thread or null
     */
    @Nullable
    public static String getID()
    {
        return ID.get();
    }

    /**
     * Set the id of the current thread.
     *
     * @param id the id or null
     */
    public static void setID( @Nullable String id )
    {
        ID.set( id );
    }

    /**
     * Set the id of the current thread to a name with a number, for example of a worker thread.
     *
     * @param name the name part of the id
     * @param number the number part of the id
     */
    public static void setID( String name, int number )
    {
        ID.set( name + number );
    }

    /**
     * Give the current thread a new unique id, for example for a new request.
     */
    public static void reset()
    {
        ID.set( Long.toString( COUNTER.incrementAndGet(), Character.MAX_RADIX ) );
    }
}
