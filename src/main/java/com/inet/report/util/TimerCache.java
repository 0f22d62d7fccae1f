package com.inet.report.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This TimerCache could be used as a map with an automatic timeout of the keys. The keys are strong referenced. If this
 * is not wanted use a WeakHashTable or add a CacheListener and set the key to null.
 */
public class TimerCache
{
    /**
     * Flag to tell the TimerCache to never timeout an entry
     */
    public static final long NO_TIMEOUT = -1;

    /*
     * The Hashtable is thread safe. The timer task synchronizes on it so that checking and removing
     * expired entries is done as one operation.
     */
    private Hashtable<Object, CacheEntry> map = new Hashtable<Object, CacheEntry>();
    private long defaultTimeout;
    private Timer timer = null;
    // calculate a timer that will be work once every 30 seconds
    private long period = 30000;
    private ArrayList<CacheListener> listeners = new ArrayList<CacheListener>();

    /**
     * Creates a Cache with no timout.
     */
    public TimerCache()
    {
        setDefaultTimeout( NO_TIMEOUT );
    }

    /**
     * Instantiate a TimerCache with a default timeout
     * 
     * @param timeout the timeout value in milliseconds for objects put into the cache
     */
    public TimerCache( long timeout )
    {
        setDefaultTimeout( timeout );
    }

    /**
     * A daemon timer, so a cache left running does not keep the JVM alive; expired entries are
     * removed once per period.
     */
    private void startTimer()
    {
        timer = new Timer( true );
        timer.schedule( new CacheTask(), period, period );
    }

    /**
     * Put a new object into the cache using the default timeout.
     * 
     * @param key key
     * @param value value
     */
    public void put( Object key, Object value )
    {
        put( key, value, defaultTimeout );
    }

    /**
     * Put a new object into the cache with a self defined timeout. The key and the value must not be null. If the
     * timeout value is not NO_TIMEOUT then it must be at least the period for the check timer thread. Default value
     * is 30 seconds. So a timeout could be 30000 or NO_TIMEOUT (-1)
     * 
     * @param key key
     * @param value value
     * @param timeout optional timeout value in milliseconds or NO_TIMOUT
     */
    public void put( Object key, Object value, long timeout )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a key" );
        }
        if( value == null )
        {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a value" );
        }
        // A timeout shorter than the check period would expire before the timer could see it, so
        // it is refused.
        if( timeout != NO_TIMEOUT && timeout < period )
        {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second" +
                " (=" + period + ")" );
        }
        // The timer starts lazily on the first put and is started again on the next put after
        // stop().
        if( timer == null )
        {
            startTimer();
        }
        CacheEntry ce = new CacheEntry( value, timeout );
        map.put( key, ce );
        fireAdded( key );
    }

    /**
     * Get an object out of the cache for the key. If the entry is not expired its timeout is refreshed.
     * 
     * @param key the key of the object
     * @return the object or null if not found
     */
    public Object get( Object key )
    {
        CacheEntry ce = map.get( key );
        if( ce == null )
        {
            return null;
        }
        // Reading an entry that has not expired slides its expiry forward by its timeout; an
        // expired one is still returned until the timer removes it.
        ce.isExpired( true ); //if not expired, refresh the timeout value
        return ce.value;
    }

    /**
     * Remove an entry for a key from the cache.
     * 
     * @param key the key
     * @return the object that was in the cache
     */
    public Object remove( Object key )
    {
        // Returns the stored value and fires no listener.
        CacheEntry ce = map.remove( key );
        return ce == null ? null : ce.value;
    }

    /**
     * Clear the cache and remove all entries.
     */
    public void clear()
    {
        map.clear();
    }

    /**
     * Stops the cache and clears it and remove all timers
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
     * @return the default timeout for new cache entries
     */
    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    /**
     * Sets the default value for the timeout of new cache entries. Outdated elements are removed by the regular
     * timer task.
     * 
     * @param defaultTimeout the value of the default timeout. A value less than the period of the timer, which is 30
     *            seconds, is not allowed.
     */
    public void setDefaultTimeout( long defaultTimeout )
    {
        // NO_TIMEOUT passes this check and the timeout is then assigned below.
        if( defaultTimeout == NO_TIMEOUT )
        {
            this.defaultTimeout = NO_TIMEOUT;
        }
        else if( defaultTimeout < period )
        {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second" +
                " (=" + period + ")" );
        }
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Add a cache listener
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
     * Remove a cache listener
     * 
     * @param listener the cache listener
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
     * Listeners run on the putting thread, and for timeouts on the timer thread while the map lock
     * is held.
     */
    private void fireAdded( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).added( key );
        }
    }

    private void fireTimedOut( Object key )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).timedOut( key );
        }
    }

    /*
     * Sets the period of the check timer.
     */
    void setPeriod( long period )
    {
        this.period = period;
    }

    /**
     * Internal Class to manage the Cache entries incl. the timeout
     */
    static class CacheEntry
    {
        private final Object value;
        private long expires = NO_TIMEOUT;
        private long timeout;

        /**
         * Creates a cache entry
         * 
         * @param value the cached value
         * @param timeout the timeout in milliseconds or NO_TIMEOUT
         */
        CacheEntry( Object value, long timeout )
        {
            this.value = value;
            this.timeout = timeout;
            // Sets the first expiry to now plus the timeout.
            isExpired( true ); //set the counter
        }

        /**
         * Check if this entry is expired
         * 
         * @param update true to refresh the expiration time if the entry is not expired
         * @return true if so, else false
         */
        boolean isExpired( boolean update )
        {
            // entries without timeout never expire
            if( timeout == NO_TIMEOUT )
            {
                return false;
            }
            long nowExpires = System.currentTimeMillis();
            // Expired only strictly after the deadline; with a 30000 ms timeout set at t, it is
            // expired from t+30001.
            boolean ret = ( expires != NO_TIMEOUT && expires < nowExpires );
            if( update && !ret )
            {
                expires = nowExpires + timeout;
            }
            return ret;
        }
    }

    /**
     * The Task that is started every period to check if cache entries are out dated
     */
    class CacheTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Holding the map lock keeps checking and removing as one step, so a concurrent put
            // cannot be removed by mistake.
            synchronized( map )
            {
                // Iterates over a snapshot of the keys so entries can be removed inside the loop.
                Object[] keys = map.keySet().toArray();
                for( int i = 0; i < keys.length; i++ )
                {
                    //check the entries
                    if( map.get( keys[i] ).isExpired( false ) )
                    {
                        map.remove( keys[i] );
                        fireTimedOut( keys[i] );
                    }
                }
            }
        }
    }

}
