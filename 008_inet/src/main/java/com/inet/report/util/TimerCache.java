package com.inet.report.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A cache implementation with a timer that removes entries whose timeout has been reached.
 */
public class TimerCache
{

	/**
	 * Holds one value and its expiry time. expiresAt stays -1 until touch first sets it.
	 */
	static class CacheEntry
	{
		private long expiresAt = -1;

		private long timeout;

		private final Object value;

		/**
		 * @param obj the cached value
		 * @param timeout the timeout in milliseconds, -1 for no timeout
		 */
		CacheEntry( Object obj, long timeout )
		{
			value = obj;
			this.timeout = timeout;
			// initially start the timer
			touch( true );
		}

		/**
		 * Inform the CacheEntry that it has been touch, so forward the timeout by the timemout for this
		 * class or initially register it.
		 * 
		 * @param forward if <code>true</code> than forward the timer after every test. This also reset
		 *            the timeout.
		 * @return <code>true</code> if this entry should be timed out.
		 */
		boolean touch( boolean forward )
		{
			// A timeout of -1 means the entry never expires, and expiresAt is then never set.
			if( timeout == -1 )
			{
				/*
				 * Default timeout is -1, this means ever valid
				 */
				return false;
			}

			long currTime = System.currentTimeMillis();
			// An entry counts as dead only once expiresAt has been set and has passed. A dead
			// entry is not revived, even when forward is true.
			boolean dead = expiresAt != -1 && expiresAt < currTime;
			if( forward && !dead )
			{
				// Each forwarding touch restarts the full timeout from now, so frequently read
				// entries can live indefinitely.
				expiresAt = currTime + timeout;
			}
			return dead;
		}

	}

	class CacheTask extends TimerTask
	{

		@Override
		public void run()
		{
			// The key array is a snapshot, so entries can be removed while it is walked. Removal
			// fires listeners while this lock is held.
			synchronized( entries )
			{
				Object[] keys = entries.keySet().toArray();
				for( int i = 0; i < keys.length; i++ )
				{
					CacheEntry e = ( CacheEntry )entries.get( keys[i] );
					// touch(false) checks the entry without extending its lifetime.
					if( e.touch( false ) )
					{
						entries.remove( keys[i] );
						fireEntryRemoved( keys[i] );
					}
				}
			}

		}
	}

	private HashMap entries = new HashMap();

	private long defaultTimeout;

	private Timer timer = null;

	/**
	 * Expired entries are removed only on the next run of this period, so an entry may outlive its
	 * timeout by up to 30000 ms.
	 */
	private long cleanupPeriod = 30000;

	private ArrayList listeners = new ArrayList();

	/**
	 * no timeout for objects
	 */
	public TimerCache()
	{
		setDefaultTimeout( -1 );
	}

	/**
	 * @param timeout the default timeout for objects, -1 for no timeout
	 */
	public TimerCache( long timeout )
	{
		setDefaultTimeout( timeout );
	}

	/**
	 * Start the cleanup timer.
	 */
	private void startTimer()
	{
		// The timer is a daemon, so it does not keep the JVM alive. It starts lazily on the first
		// put.
		timer = new Timer( true );
		timer.schedule( new CacheTask(), cleanupPeriod, cleanupPeriod );
	}

	/**
	 * Put a value with the default timeout.
	 * 
	 * @param param the key
	 * @param param2 the value
	 */
	public void put( Object param, Object param2 )
	{
		putWithTimeout( param, param2, defaultTimeout );
	}

	/**
	 * Put a value with the given timeout.
	 * 
	 * @param obj the key
	 * @param value the value
	 * @param timeout the timeout in milliseconds, -1 for no timeout
	 */
	public void putWithTimeout( Object obj, Object value, long timeout )
	{
		if( obj == null )
		{
			throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a key" );
		}
		if( value == null )
		{
			throw new IllegalArgumentException( "TimerCache.put(key, value) does not accept NULL for a value" );
		}
		// Timeouts below the cleanup period are rejected, because the sweep could not honour them.
		if( timeout != -1 && timeout < cleanupPeriod )
		{
			throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + cleanupPeriod
					+ ")" );
		}
		synchronized( entries )
		{
			if( timer == null )
			{
				startTimer();
			}
			CacheEntry en = new CacheEntry( value, timeout );
			// An existing key is replaced by a fresh entry, and entryAdded fires again.
			entries.put( obj, en );
		}
		fireEntryAdded( obj );
	}

	/**
	 * @param param the key
	 * @return the value or <code>null</code> if not cached
	 */
	public Object get( Object param )
	{
		synchronized( entries )
		{
			CacheEntry e = ( CacheEntry )entries.get( param );
			if( e == null )
			{
				return null;
			}
			// Reading an entry extends its lifetime by its timeout.
			e.touch( true );
			return e.value;
		}
	}

	public void clear()
	{
		entries.clear();
	}

	/**
	 * Cancels the timer and drops all entries. A later put starts a new timer.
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
	 * @param timeout the defaultTimeout to set
	 */
	public void setDefaultTimeout( long timeout )
	{
		// -1 disables expiry. Any other value must be at least cleanupPeriod.
		if( timeout == -1 )
		{
			defaultTimeout = -1;
		}
		else if( timeout < cleanupPeriod )
		{
			throw new IllegalArgumentException( "The value for timeout has to be at least one second (=" + cleanupPeriod
					+ ")" );
		}
		this.defaultTimeout = timeout;
	}

	/**
	 * Add a listener to be informed about changes of the cache. The listeners
	 * are invoked when an entry is put and when an entry is removed after its timeout.
	 * 
	 * @param l
	 *            the listener
	 */
	public void addListener( CacheListener l )
	{
		if( l == null )
		{
			return;
		}
		listeners.add( l );
	}

	/**
	 * Inform all registered CacheListener about a new entry in the cache. This is only
	 * called after a new entry has been put to this object.
	 * 
	 * @param key the key that was put
	 * 
	 */
	private void fireEntryAdded( Object key )
	{
		for( int i = 0; i < listeners.size(); i++ )
		{
			( ( CacheListener )listeners.get( i ) ).entryAdded( key );
		}
	}

	/**
	 * Inform all registered CacheListener about an entry was removed from the cache. This is called
	 * after a timeout has been reached.
	 * 
	 * @param key the key of the value
	 */
	private void fireEntryRemoved( Object key )
	{
		for( int i = 0; i < listeners.size(); i++ )
		{
			( ( CacheListener )listeners.get( i ) ).entryRemoved( key );
		}
	}

}
