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

    private static final ThreadLocal<Boolean> IGNORE_RESET = new ThreadLocal<>();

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
        if( IGNORE_RESET.get() != null )
        {
            // the id was already given by the caller that asked to skip this reset
            IGNORE_RESET.remove();
            return;
        }
        ID.set( Long.toString( COUNTER.incrementAndGet(), Character.MAX_RADIX ) );
    }

    /**
     * Let the next {@link #reset()} of the current thread keep the current id, for example if the HTTP server has
     * already given the request its id before the servlet resets it.
     */
    public static void ignoreNextReset()
    {
        IGNORE_RESET.set( Boolean.TRUE );
    }
}
