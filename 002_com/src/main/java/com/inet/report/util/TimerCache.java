package com.inet.report.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple cache whose entries expire if they are not accessed within their timeout.
 */
public class TimerCache
{
    /**
     * A Hashtable, so single operations are synchronized; the cleanup task holds this same lock
     * for a whole sweep.
     */
    private Hashtable<Object, CacheEntry> entries = new Hashtable<Object, CacheEntry>();

    private long defaultTimeout;

    private Timer timer = null;

    /**
     * This is both the sweep period and the smallest accepted timeout, in milliseconds; an expired
     * entry may stay up to this long before it is removed.
     */
    private long checkInterval = 30000;

    private ArrayList<CacheListener> listeners = new ArrayList<CacheListener>();

    /**
     * Instanciates a Timer cache without a timeout.
     * The Items in the cache do not expire until they are removed.
     */
    public TimerCache()
    {
        this.setDefaultTimeout( -1 );
    }

    /**
     * Instanciates a Timer cache with a default timeout in milliseconds.
     * The Items in the cache expire if they are not gotten in the timout period.
     * During a get the timeout is set again.
     * @param timeout timeout in milliseconds
     */
    public TimerCache( long timeout )
    {
        this.setDefaultTimeout( timeout );
    }

    private void startTimer()
    {
        // A daemon timer, so it does not keep the JVM alive; the first sweep runs after one
        // interval.
        timer = new Timer( true );
        timer.schedule( new CleanupTask(), checkInterval, checkInterval );
    }

    /**
     * Add a value to the cache. The value is associated with the given Key.
     * The value is stored with the defaultTimeout value.
     * If their is an existing value with the same key, it will be overwritten.
     * @param key key to depict this element.
     * @param value the value to be stored.
     */
    public void put( Object key, Object value )
    {
        putWithTimeout( key, value, defaultTimeout );
    }

    /**
     * Add a value to the cache. The value is associated with the given Key.
     * With the timeout the timeout of the value can be overwritten.
     * If their is an existing value with the same key, it will be overwritten.
     * @param key key to depict this element.
     * @param value the value to be stored.
     * @param timeout timeout which overrides the default timeout of the cache.
     */
    public void putWithTimeout( Object key, Object value, long timeout )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a key" );
        }
        if( value == null )
        {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a value" );
        }
        // -1 means the entry never expires; any other value below checkInterval is refused.
        if( timeout != -1 && timeout < checkInterval )
        {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + checkInterval
                + ")" );
        }
        // The timer starts on the first put, and after stop() the next put starts a new one.
        if( timer == null )
        {
            startTimer();
        }
        // A fresh entry replaces any old one and restarts its timeout; listeners are told on every
        // put.
        CacheEntry entry = new CacheEntry( value, timeout );
        entries.put( key, entry );
        notifyPut( key );
    }

    /**
     * Returns the value associated with the specified key.
     * @param key key with which the value is associated
     * @return value the value to which the key is mapped
     */
    public Object get( Object key )
    {
        CacheEntry entry = entries.get( key );
        if( entry == null )
        {
            return null;
        }
        // Extends the lifetime unless it has already passed; an expired entry not yet swept is
        // still returned.
        entry.touchExpired( true );
        return entry.value;
    }

    /**
     * Removes the value associated with the specified key.
     * @param key key with which the value is associated
     * @return value the value to which the key is mapped
     */
    public Object remove( Object key )
    {
        // Explicit removal and clear() do not notify listeners; only expiry does.
        CacheEntry entry = entries.remove( key );
        return entry == null ? null : entry.value;
    }

    /**
     * Removes all of the mappings from this map.
     */
    public void clear()
    {
        entries.clear();
    }

    /**
     * Stops the check for the expiration of the data.
     * The cache should not be used after this method is called.
     */
    public void stop()
    {
        if( timer != null )
        {
            timer.cancel();
            timer = null;
        }
        clear();
    }

    /**
     * Sets the default timeout used by {@link #put(Object, Object)}.
     * @param defaultTimeout default timeout in milliseconds or -1 for no timeout
     */
    public void setDefaultTimeout( long defaultTimeout )
    {
        // -1 disables expiry; values below checkInterval throw and leave the old default in place.
        if( defaultTimeout == -1 )
        {
            this.defaultTimeout = -1;
        }
        else if( defaultTimeout < checkInterval )
        {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + checkInterval
                + ")" );
        }
        this.defaultTimeout = defaultTimeout;
    }

    public void addListener( CacheListener listener )
    {
        if( listener == null )
        {
            return;
        }
        listeners.add( listener );
    }

    private void notifyPut( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onPut( key );
        }
    }

    private void notifyRemoved( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onRemoved( key );
        }
    }

    static class CacheEntry
    {
        private final Object value;

        private long expiresAt = -1;

        private long timeout;

        CacheEntry( Object value, long timeout )
        {
            this.value = value;
            this.timeout = timeout;
            touchExpired( true );
        }

        /**
         * Reports whether the entry is past its expiry. With refresh it restarts the timeout, but
         * it never revives an outdated entry. For example, with a timeout of 60000 and a last
         * touch at t=0, the entry expires at 60000 and the first sweep after that removes it.
         */
        boolean touchExpired( boolean refresh )
        {
            if( timeout == -1 )
            {
                return false;
            }
            long time = System.currentTimeMillis();
            boolean outdated = expiresAt != -1 && expiresAt < time;
            if( refresh && !outdated )
            {
                expiresAt = time + timeout;
            }
            return outdated;
        }
    }

    class CleanupTask extends TimerTask
    {
        /**
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run()
        {
            synchronized( entries )
            {
                // Keys are copied so entries can be removed while iterating; listeners run on the
                // timer thread while the table is locked.
                Object[] keys = entries.keySet().toArray();
                for( int i = 0; i < keys.length; i++ )
                {
                    CacheEntry entry = entries.get( keys[ i ] );
                    if( entry.touchExpired(false) )
                    {
                        entries.remove( keys[i] );
                        notifyRemoved( keys[i] );
                    }
                }
            }
        }
    }
}
