package com.inet.report.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Thread-safe Cache for strong Objects with optional time out
 *
 */

public class TimerCache {
    /**
     * Constant for no time out.
     */
    public final static long NO_TIMEOUT = -1L;

    /**
     * Holds a strong reference, so values stay until they time out, are removed or the cache is
     * cleared.
     */
    static class TimedEntry {
        private final Object value;
        private long expireTime = -1L;
        private long timeout;

        TimedEntry( Object value, long timeout ) {
            this.value = value;
            this.timeout = timeout;
            checkExpired( true );
        }
        
        /**
         * Returns true only after at least one timeout has passed since the last refresh. When
         * incrementExpireTime is true, a live entry gets a new deadline; an expired entry is never
         * revived.
         */
        boolean checkExpired( boolean incrementExpireTime ) {
            if( timeout == NO_TIMEOUT ) {
                return false;
            }
            long now = System.currentTimeMillis();
            boolean hasExpired = (expireTime != -1L) && (expireTime < now);
            if( incrementExpireTime && !hasExpired ) {
                // extend the expire time only if the entry has not expired yet
                expireTime = now + timeout;
            }
            return hasExpired;
        }
    }
    
    /**
     * Runs on the timer thread and calls onChanged for each expired entry, under the entries lock.
     */
    class TimedExpiryTask extends TimerTask {

        public void run() {
            // synchronize all access to entries
            synchronized( entries ) {
                // Works on a copy of the keys so entries can be removed while iterating.
                Object[] keys = entries.keySet().toArray();
                for( int i = 0; i < keys.length; i++ ) {
                    TimedEntry entry = entries.get( keys[i] );
                    if( entry.checkExpired( false ) ) {
                        entries.remove( keys[i] );
                        notifyTimedOut( keys[i] );
                    }
                }
            }
        }
    }

    // use Hashtable as we want synchronization

    private Hashtable<Object, TimedEntry> entries = new Hashtable<Object, TimedEntry>();
    private long timeout;
    private Timer timer = null;
    /**
     * Also the minimum allowed timeout; a lowered period through setPeriod lowers that minimum and
     * affects only timers started afterwards.
     */
    private long period = 30000L;	// run every 30 sec to check expiration
    /**
     * A plain ArrayList; listener calls from the timer thread and changes from other threads are
     * not synchronized with each other.
     */
    private ArrayList<EventListener2> listeners;

    /**
     * Create a Cache without Time out. Values will be only removed by the remove(key) method.
     */
    public TimerCache() {
        listeners = new ArrayList<EventListener2>();
        setTimeout( NO_TIMEOUT );
    }

    /**
     * Create a Cache with given time out.
     * @param timeout the time out in milliseconds. Values must be refreshed by a get operation. 
     */
    public TimerCache( long timeout ) {
        listeners = new ArrayList<EventListener2>();
        setTimeout( timeout );
    }

    private void startTimer() {
        timer = new Timer( true );
        timer.schedule( new TimedExpiryTask(), period, period );
    }

    /**
     * Put a (non-NULL) object.
     * 
     * @param key the key has to be non-NULL
     * @param value the value has to be non-NULL
     */
    public void put( Object key, Object value ) {
        putWithTimeout( key, value, timeout );
    }

    /**
     * Put a (non-NULL) object. The time out for the entry is set by the parameter, not by the time out of the TimerCache
     * 
     * @param key the key has to be non-NULL
     * @param value the value has to be non-NULL
     * @param timeout the time out for the entry
     */
    public void putWithTimeout( Object key, Object value, long timeout ) {
        if( key == null ) {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a key" );
        }
        if( value == null ) {
            throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a value" );
        }
        // The limit is period, which defaults to 30000 ms, not one second as the message says.
        if( timeout != NO_TIMEOUT && timeout < period ) {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + period
                    + ")" );
        }
        // start the timer lazily with the first entry
        if( timer == null ) {
            startTimer();
        }
        TimedEntry e = new TimedEntry( value, timeout );
        entries.put( key, e );
        notifyPut( key );
    }

    /**
     * Get a value from the Cache or return NULL, if the value was removed or the value exceeded the time out, or was
     * never defined.
     * 
     * @param key the key that was used in putXXX
     * @return the value for the key or null
     */
    public Object get( Object key ) {
        TimedEntry e = entries.get( key );
        if( e == null ) {
            return null;
        }
        // extend the expire time only if the entry has not expired yet
        if( e.checkExpired( true ) ) {
            return null;
        }
        return e.value;
    }

    /**
     * Remove a key-value pair from the Cache.
     * 
     * @param key the key
     * @return the removed value
     */
    public Object remove( Object key ) {
        // No listener is notified on explicit removal.
        TimedEntry e = entries.remove( key );
        return e == null ? null : e.value;
    }

    /**
     * Remove all elements from the Cache.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Stop the Timer and clear the cache.
     */
    public void stop() {
        // After stop, the next put starts a new timer.
        if( timer != null ) {
            timer.cancel();
            timer = null;
        }
        clear();
    }

    /**
     * @return the time out in millliseconds
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Set the time out to a new value.
     * 
     * @param timeout the new time out in milliseconds
     */
    public void setTimeout( long timeout ) {
        // A negative timeout other than NO_TIMEOUT also falls below period and is rejected.
        if( timeout == NO_TIMEOUT ) {
            this.timeout = NO_TIMEOUT;
        } else if( timeout < period ) {
            throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + period
                    + ")" );
        }
        this.timeout = timeout;
    }

    /**
     * Add a listener for entries inside the {@link TimerCache} that will be automatically removed if a timeout is
     * reached.
     * 
     * @param listener the {@link EventListener2}
     */
    public void addListener( EventListener2 listener ) {
        if( listener == null ) {
            return;
        }
        listeners.add( listener );
    }

    /**
     * Remove a listener for timeout.
     * 
     * @param listener the {@link EventListener2}
     */
    public void removeListener( EventListener2 listener ) {
        if( listener == null ) {
            return;
        }
        listeners.remove( listener );
    }

    private void notifyPut( Object key ) {
        for( int i = 0; i < listeners.size(); i++ ) {
            EventListener2 listener = listeners.get( i );
            listener.onAdded( key );
        }
    }

    private void notifyTimedOut( Object key ) {
        for( int i = 0; i < listeners.size(); i++ ) {
            EventListener2 listener = listeners.get( i );
            listener.onChanged( key );
        }
    }

    /**
     * Modify the period for checking for expired entries.
     * 
     * @param period the new time for checking the time-out in milliseconds
     */
    void setPeriod( long period ) {
        // Must be set before the first put to take effect, because the timer is scheduled only
        // once.
        this.period = period;
    }
}
