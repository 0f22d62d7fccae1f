package com.inet.html.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * The <tt>SoftHashMap</tt> class implements a <tt>Map</tt> with <tt>SoftReference</tt> values.
 * <p/>
 * From {@link SoftReference java.lang.ref.SoftReference} java docs:
 * <QUOTE>
 * <p/>
 * "Suppose that the garbage collector determines at a certain point in time that an object is softly reachable. At that time it may choose to clear atomically all
 * soft references to that object and all soft references to any other softly- reachable objects from which that object is reachable through a chain of strong
 * references. At the same time or at some later time it will enqueue those newly-cleared soft references that are registered with reference queues."
 * </QUOTE>
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

	/**
	 * The internal HashMap that will hold the SoftReference.
	 */
	private final Map<K, SoftEntry> hash;

	/**
	 * Reference queue for cleared SoftReference objects.
	 */
	private final ReferenceQueue<V> queue;

	public SoftHashMap() {
		hash = new HashMap<K, SoftEntry>();
		queue = new ReferenceQueue<V>();
	}

	/**
	 * Unlike the other operations, get does not drain the queue. It only drops this key's entry if
	 * its value was already cleared.
	 */
	public synchronized V get(Object key) {
		Object result = null;

		// We get the SoftReference represented by that key
		SoftReference<V> ref = hash.get(key);
		if (ref != null) {
			// From the SoftReference we get the value, which can be
			// null if it was garbage collected
			result = ref.get();
			if (result == null) {
				// If the value has been garbage collected, remove the
				// entry from the HashMap.
				hash.remove(key);
			}
		}

		return (V) result;
	}

	/**
	 * Here we go through the ReferenceQueue and remove garbage collected SoftReferences from the internal HashMap.
	 */
	private synchronized void processQueue() {
		SoftEntry sv;
		// Cleared entries are enqueued by the garbage collector. Each one carries its key, so the
		// mapping can be removed without a search.
		while ((sv = (SoftEntry) queue.poll()) != null) {
			hash.remove(sv.getKey());
		}
	}

	/**
	 * Associates the value with the key. A <tt>null</tt> value removes the mapping.
	 *
	 * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt> or it was garbage collected.
	 * @see Map#put(K key, V value)
	 */
	public synchronized V put(K key, V value) {
		processQueue(); // throw out garbage collected values first
		// A null value never gets stored, so a null from get means either no mapping or a
		// collected value.
		if (value == null) {
			return remove(key);
		}
		SoftEntry sv = hash.put(key, new SoftEntry(key, value, queue));
		if (sv != null) {
			// This can be null when the previous value was already collected.
			return sv.get();
		}

		return null;
	}

	public synchronized V remove(Object key) {
		processQueue(); // throw out garbage collected values first
		SoftEntry sv = hash.remove(key);
		if (sv != null) {
			return sv.get();
		}
		return null;
	}

	public synchronized void clear() {
		processQueue(); // throw out garbage collected values first
		hash.clear();
	}

	public synchronized int size() {
		// The count may still include entries whose value was cleared but not yet enqueued.
		processQueue(); // throw out garbage collected values first
		return hash.size();
	}

	/**
	 * Returns a copy of the entries in the map at the point of calling. The entries do not support setValue.
	 */
	public synchronized Set<Entry<K, V>> entrySet() {
		processQueue(); // throw out garbage collected values first
		// The set is a snapshot, and removing from it does not change the map. Its entries are the
		// live SoftEntry objects, so getValue() may later return null.
		Set<Entry<K, V>> result = new HashSet<Entry<K, V>>();
		for (SoftEntry softEntry : hash.values()) {
			result.add(softEntry);
		}
		return result;
	}

	/**
	 * We define our own subclass of SoftReference which contains not only the value but also the key to make it easier to find the entry in the HashMap after it's
	 * been garbage collected.
	 */
	private class SoftEntry extends SoftReference<V> implements Entry<K, V> {

		/**
		 * The key is held strongly until processQueue or remove drops the entry.
		 */
		private final K key;

		public SoftEntry(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return get();
		}

		public V setValue(V value) {
			throw new UnsupportedOperationException("SoftReferenced values cannot be updated!");
		}
	}
}
