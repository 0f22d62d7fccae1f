package com.inet.report.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple cache. Objects in the cache for more than a configurable time or for that
 * no longer have a strong referer will automatically being removed from the cache.
 *
 */
public class SoftCache
{
    /**
     * Natural timeout value for objects in the cache. This means, the objects
     * will stay in the cache as long as they have a strong referer.
     */
    final public static long NO_TIMEOUT = -1;


    /*
     * Hashtable for objects.
     */
    private Hashtable<Object,CacheEntry> map = new Hashtable<Object,CacheEntry>();

    /*
     * Default timeout value for objects in the cache in milliseconds. Normally these
     * objects will stay in the cache as long as they have a strong referer.
     */
    private long defaultTimeout;

    /*
     * Timer for the cache cleanups.
     */
    private Timer timer = null;

    /*
     * Period in millieseconds the cache task gets executed to remove
     * outdated objects from the cache.
     */
    private long period = 30 * 1000;

    /*
     * CacheListener to inform listeners about cache changes
     */
    private ArrayList<CacheListener> listeners = new ArrayList<CacheListener>();


    /**
     * Creates a new cache with default timeout NO_TIMEOUT.
     */
    public SoftCache()
    {
        setDefaultTimeout( NO_TIMEOUT );
    }


    /**
     * Creates a new cache with a default timeout.
     *
     * @param timeout Default timeout for cache entries.
     */
    public SoftCache( long timeout )
    {
        setDefaultTimeout( timeout );
    }


    /**
     * Starts the timer for removing outdated entries.
     */
    private void startTimer()
    {
        // A daemon timer, so it does not keep the JVM alive. It is created on the first put and
        // again after stop().
        timer = new Timer( true );
        // The period is read only here. setPeriod after the timer has started does not change the
        // schedule, but it does change the minimum timeout.
        timer.schedule( new CacheTask(), period, period );
    }


    /**
     * Adds a new object to the cache using the default timeout period.
     *
     * @param key   Key to id the cached object.
     * @param value The new object.
     */
    public void put( Object key, Object value )
    {
        put( key, value, defaultTimeout );
    }


    /**
     * Adds a new value to the cache using a given timeout period.
     *
     * @param key     Key to id the cached object.
     * @param value   The new object
     * @param timeout The timeout for this object. This value must either be NO_TIMEOUT or
     *                at least the value of the cleanup period for the cache task
     */
    public void put( Object key, Object value, long timeout )
    {
        // Checks...
        if( key == null )
        {
            throw new IllegalArgumentException( "SoftCache.put(key, value) does not accept NULL for a key" );
        }
        if( value == null )
        {
            throw new IllegalArgumentException( "SoftCache.put(key, value) does not accept NULL for a value" );
        }
        // Any timeout other than NO_TIMEOUT must be at least the cleanup period, 30000 ms by
        // default. A shorter timeout would be removed only at the next run anyway.
        if( timeout != NO_TIMEOUT && timeout < period )
        {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + period + ")" );
        }

        /*
         * Create the timer if this is the first access.
         */
        if( timer == null )
        {
            startTimer();
        }

        /*
         * Create the cache entry and add it to the map.
         */
        CacheEntry entry = new CacheEntry( value, timeout );
        // Replacing an existing key fires only "added", never "removed", for the old value.
        map.put( key, entry );
        /*
         * Fire add event to the listeners
         */
        fireAdded( key );
    }


    /**
     * Returns the object for a key, or NULL in case there is no object.
     *
     * @param key The key to retrieve the object, NULL is not allowed for a key.
     */
    public Object get( Object key )
    {
        // Expiry is not checked here. An expired entry stays retrievable until the next timer run,
        // and its expiry is not renewed.
        Object result = null; // return value, NULL = not present, not valid or soft-referenced

        /*
         * Get the cache entry from the map.
         */
        CacheEntry entry = map.get( key );
        if( null == entry )
        {
            return null;
        }

        /*
         * Get the referenced object from the entry or remove the entry
         * from the map if the referenced object was obtained by the
         * gc.
         */
        result = entry.reference.get();
        if( null == result )
        {
            map.remove( key );
            return null;
        }

        /*
         * If we get here, we have a valid return value, so
         * reset the expiration time of this entry.
         */
        entry.isExpired( true );

        return result;
    }


    /**
     * Removes all objects from the cache.
     */
    public void clear()
    {
        // No listener events are fired for entries removed this way.
        map.clear();
    }


    /**
     * Stops the cache and removes all entries.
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
     * Gets the default timeout for entries in the cache.
     *
     * @return The default timeout in milliseconds or NO_TIMEOUT.
     */
    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }


    /**
     * Sets the default timeout for entries in this cache.
     *
     * @param defaultTimeout The default timeout in milliseconds or NO_TIMEOUT. With the latter one the GC
     *                       will drive the expire of the entries. A non NO_TIMEOUT value has to
     *                       be at least the value of the cleanup period.
     */
    public void setDefaultTimeout( long defaultTimeout )
    {
        if( defaultTimeout == SoftCache.NO_TIMEOUT )
        {
            this.defaultTimeout = SoftCache.NO_TIMEOUT;
        }
        else if( defaultTimeout < period )
        {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + period + ")" );
        }
        this.defaultTimeout = defaultTimeout;
    }


    /**
     * Add a new listener to this set.
     *
     * @param listener the listener
     */
    public void addListener( CacheListener listener )
    {
        if( listener == null )
        {
            return;
        }
        listeners.add( listener );
    }


    /**
     * Remove a listener from this set.
     *
     * @param listener the listener
     */
    public void removeListener( CacheListener listener )
    {
        if( listener == null )
        {
            return;
        }
        listeners.remove( listener );
    }


    /**
     * Fires the added event to all added listeners
     *
     * @param key The added key.
     */
    private void fireAdded( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            CacheListener listener = listeners.get( i );
            listener.added( key );
        }
    }


    /**
     * Fires the removed event to all added listeners
     *
     * @param key The removed key.
     */
    private void fireRemoved( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            CacheListener listener = listeners.get( i );
            listener.removed( key );
        }
    }


    /**
     * Fires the timed out event to all added listeners
     *
     * @param key The timed out key.
     */
    private void fireTimedOut( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            CacheListener listener = listeners.get( i );
            listener.timedOut( key );
        }
    }


    /**
     * Sets the period for the cache timer.
     *
     * @param period The period in milliseconds.
     */
    void setPeriod( long period )
    {
        this.period = period;
    }

    /**
     * Simple container class for the entries in the cache map.
     */
    static class CacheEntry
    {
        /*
         * The soft reference for the object.
         */
        private final SoftReference<Object> reference;

        /*
         * The time this entry will expire. This value
         * is NO_TIMEOUT in case this entry has no expiration
         * time but just a normal soft reference.
         */
        private long expires = NO_TIMEOUT;

        /*
         * Timeout for this entry.
         */
        private long timeout;


        /**
         * Creates a new cache entry.
         *
         * @param value   Object to be cached.
         * @param timeout timeout in milliseconds, or NO_TIMEOUT in case the reference does not expire.
         *                A non NO_TIMEOUT value has to be at least the value of the cleanup timer period.
         */
        CacheEntry( Object value, long timeout )
        {
            // Only a soft reference is held, so the GC may drop the value before the timeout. get
            // and the timer then remove the entry.
            this.reference = new SoftReference<Object>( value );
            this.timeout = timeout;

            /*
             * If a timeout is given, create the expire time.
             */
            isExpired( true );
        }


        /**
         * Checks if this cache entry has expired because of the timeout.
         * Optionally, the expire time can be set to the new value, which means
         * the object has been accessed again.
         *
         * @param reset true in case the expire time should be reset because the object has been accessed.
         * @return true in case this object has expired.
         */
        boolean isExpired( boolean reset )
        {
            if( timeout == NO_TIMEOUT )
            {
                return false;
            }

            /*
             * Check aginst the expire time.
             */
            long now = System.currentTimeMillis();
            // Strictly earlier than now: an entry is expired only after its expiry time has
            // passed.
            boolean result = expires == NO_TIMEOUT ? false : (expires < now);

            /*
             * Reset the expire time (if the object has not yet expired)
             */
            if( reset && !result )
            {
                expires = now + timeout;
            }

            /*
             * return the result
             */
            return result;
        }
    }


    /**
     * Task to remove not needed objects from the cache for the cache timer.
     *
     */
    class CacheTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Works on a copy of the keys so entries can be removed while looping. Holding the map
            // lock also blocks Hashtable calls from other threads during the scan.
            Object[] keys;

            /*
             * Lock the cache map
             */
            synchronized( map )
            {

                /*
                 * Actualize the keys of the map and remove the expired objects.
                 */
                keys = map.keySet().toArray();

                /*
                 * Loop through the keys and check against the epiration time.
                 */
                for( int i = 0; i < keys.length; i++ )
                {
                    CacheEntry entry = map.get( keys[i] );

                    if( entry == null )
                    {
                        map.remove( keys[i] );
                    }
                    else if( entry.isExpired( false ) )
                    {
                        map.remove( keys[i] );
                        // Listeners are called while the map lock is held.
                        fireTimedOut( keys[i] );
                    }
                    else if( entry.reference.get() == null )
                    {
                        map.remove( keys[i] );
                        fireRemoved( keys[i] );
                    }
                }
            }

        }
    }
}
