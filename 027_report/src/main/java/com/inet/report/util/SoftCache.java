/*
 * Maps keys to softly referenced values that can also expire after a timeout counted from the last
 * put or get. A daemon timer, started by the first put, runs every 30 seconds and removes entries
 * that expired or whose value was garbage-collected, telling listeners which key went and why. get
 * removes collected entries on its own. The entries map is guarded by synchronizing on it; add
 * events fire outside that lock, timer events inside it.
 */
package com.inet.report.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class SoftCache {

	/**
	 * Key to CacheEntry; package-visible so the timer task reads it through its owner.
	 */
	HashMap entries = new HashMap();
	/**
	 * Milliseconds given to new entries; -1 means they never expire.
	 */
	private long timeout;
	private Timer timer = null;
	private ArrayList listeners = new ArrayList();

	public SoftCache()
	{
		timeout = -1;
	}

	/**
	 * Only -1 or at least 30000 ms is accepted.
	 */
	public SoftCache(long timeout)
	{
		if (timeout == -1)
		{
			this.timeout = -1;
		}
		else if (timeout < 30000)
		{
			throw new IllegalArgumentException(
				"The value for timeout has to be at least one second (=30000)");
		}
		this.timeout = timeout;
	}

	private void startTimer()
	{
		// Daemon timer, so it does not keep the JVM alive.
		timer = new Timer(true);
		// purge expired and collected entries every 30 seconds
		timer.schedule(new CacheTask(), 30000,30000);
	}

	public final void put(Object key, Object value)
	{
		putWithTimeout(key, value, timeout);
	}

	private void putWithTimeout(Object key, Object value, long timeout)
	{
		if (key == null)
		{
			throw new IllegalArgumentException(
				"SoftCache.put(key, value) does not accept NULL for a key");
		}
		if (value == null)
		{
			throw new IllegalArgumentException(
				"SoftCache.put(key, value) does not accept NULL for a value");
		}
		// For example, 60000 lets an unused entry live 60 to 90 seconds, since expiry is only
		// acted on by the 30-second sweep.
		if (timeout != -1 && timeout < 30000)
		{
			throw new IllegalArgumentException(
				"The value for timeout has to be at least one second (=30000)");
		}
		if (timer == null)
		{
			startTimer();
		}
		CacheEntry entry = new CacheEntry(value, timeout);
		synchronized (entries)
		{
			entries.put(key, entry);
		}
		fireAdded(key);
		return;
	}

	public final Object get(Object key)
	{
		synchronized (entries)
		{
			CacheEntry entry = (CacheEntry) entries.get(key);
			if (entry == null)
			{
				return null;
			}
			// A cleared reference drops the entry here without notifying listeners; only
			// collections the timer finds are reported.
			Object value = entry.reference.get();
			if (value == null)
			{
				entries.remove(key);
				return null;
			}
			// restart the timeout of the entry
			entry.checkExpired(true);
			return value;
		}
	}

	/**
	 * Affects only entries put afterwards; each entry keeps the timeout it was created with.
	 */
	public final void setTimeout(long timeout)
	{
		if (timeout == -1)
		{
			this.timeout = -1;
		}
		else if (timeout < 30000)
		{
			throw new IllegalArgumentException(
				"The value for timeout has to be at least one second (=30000)");
		}
		this.timeout = timeout;
	}

	public final void addListener(MetaDataCacheListener listener)
	{
		if (listener == null)
		{
			return;
		}
		listeners.add(listener);
	}

	private void fireAdded(Object key)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			MetaDataCacheListener listener = (MetaDataCacheListener) listeners
				.get(i);
			listener.onAdded(key);
		}
	}

	private void fireCollected(Object key)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			MetaDataCacheListener listener = (MetaDataCacheListener) listeners
				.get(i);
			listener.onCollected(key);
		}
	}

	private void fireExpired(Object key)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			MetaDataCacheListener listener = (MetaDataCacheListener) listeners
				.get(i);
			listener.onExpired(key);
		}
	}

	static final class CacheEntry {

		final SoftReference reference;
		/**
		 * The constructor sets it to creation time plus timeout through checkExpired.
		 */
		long expiresAt = -1;
		long timeout;

		CacheEntry(Object value, long timeout)
		{
			reference = new SoftReference(value);
			this.timeout = timeout;
			checkExpired(true);
		}

		/**
		 * Returns whether the deadline has passed; with restartTimeout, an unexpired entry gets
		 * now plus timeout, e.g. a get at 10000 ms with a 30000 ms timeout moves the deadline to
		 * 40000 ms.
		 */
		final boolean checkExpired(boolean restartTimeout)
		{
			if (timeout == -1)
			{
				// does not expire
				return false;
			}
			long current = System.currentTimeMillis();
			boolean expired = (expiresAt != -1) && (expiresAt < current);
			if (restartTimeout && !expired)
			{
				expiresAt = current + timeout;
			}
			return expired;
		}
	}

	final class CacheTask extends TimerTask {

		private final SoftCache owner = SoftCache.this;

		CacheTask()
		{
			super();
		}

		@Override
		public final void run()
		{
			synchronized (owner.entries)
			{
				// Keys are copied first so entries can be removed during the loop.
				Object[] entries = owner.entries.keySet().toArray();
				for (int i = 0; i < entries.length; i++)
				{
					CacheEntry entry = (CacheEntry) owner.entries.get(entries[i]);
					if (entry == null)
					{
						owner.entries.remove(entries[i]);
						continue;
					}
					// Checked without extending the deadline and before the soft reference, so an
					// entry that both expired and was collected is reported as expired.
					if (entry.checkExpired(false))
					{
						owner.entries.remove(entries[i]);
						SoftCache.notifyExpired(owner, entries[i]);
						continue;
					}
					Object softValue = entry.reference.get();
					if (softValue == null)
					{
						owner.entries.remove(entries[i]);
						SoftCache.notifyCollected(owner, entries[i]);
					}
				}
			}
		}
	}

	static void notifyExpired(SoftCache cache, Object o)
	{
		cache.fireExpired(o);
	}

	static void notifyCollected(SoftCache cache, Object o)
	{
		cache.fireCollected(o);
	}
}
