/*
 * Keeps one ExternalDataMapEntry per key in a concurrent map; each entry holds its value in
 * memory, in external data made by the factory, or both. put registers entries with MemoryObserver
 * and get marks them as used, while swap and swapAll move values out through the entry's swapOut,
 * which asks createData for external data. Expiry is checked only when a key is read: expire drops
 * the entry, releases its data and notifies the timeout listeners. The key and entry views iterate
 * over snapshot copies, so changes made during iteration do not affect them.
 */
package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.StoreMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal Collection hit by {@link PartlyHashMap} and {@link PersistentMap}, which contain the
 * actual data.
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public class ExternalDataMap<K, V> implements StoreMap<K, V> {

    /**
     * Used by createData when an entry swaps out, and by isMemoryBacked through its exact class.
     */
    @Nonnull
    private final ExternalDataWriterFactory<K, V> factory;

    /**
     * Zero or negative means new or re-put entries never expire, because the entry then stores
     * Long.MAX_VALUE as its expire time.
     */
    private int timeoutSeconds;

    /**
     * When true, each unexpired access moves the expire time forward: with 60 s, an entry created
     * at 0 ms and read at 30000 ms now expires at 90000 ms.
     */
    private boolean restartTimeoutAfterUse;

    @Nonnull
    private final CacheStrategy strategy;

    /**
     * Concurrent, so swapAll, getSwapSize and clearEntries can iterate while other threads add or
     * remove keys.
     */
    private Map<K, ExternalDataMapEntry<K, V>> entries = new ConcurrentHashMap<>();

    /**
     * Created on the first addTimeoutListener; null means expire notifies no one.
     */
    private Set<CacheTimeoutListener<K, V>> timeoutListeners;

    private Set<K> keySetView;

    private Set<Map.Entry<K, V>> entrySetView;

    ExternalDataMap(@Nonnull ExternalDataWriterFactory<K, V> factory, @Nonnull CacheStrategy strategy) {
        this.factory = factory;
        this.strategy = strategy;
    }

    @Override
    public void swapAll() throws Exception {
        // swap may expire and remove the key being visited, which the weakly consistent iteration
        // of the concurrent key set tolerates.
        for (Object k : entries.keySet()) {
            swap((K)k);
        }
    }

    @Override
    public void setTimeout(int timeoutSeconds, boolean restartTimeoutAfterUse) {
        this.timeoutSeconds = timeoutSeconds;
        // A sliding timeout needs a positive length: setTimeout(0, true) stores false, so reads
        // fall back to the fixed isExpired check.
        this.restartTimeoutAfterUse = restartTimeoutAfterUse && timeoutSeconds > 0;
    }

    @Nonnull
    @Override
    public CacheStrategy getStrategy() {
        return strategy;
    }

    boolean isMemoryBacked() {
        // Exact class match, so a subclass of MemoryExternalDataWriterFactory does not count; the
        // entry's isPermanent relies on this.
        return factory.getClass() == MemoryExternalDataWriterFactory.class;
    }

    @Nullable
    ExternalData<K, V> createData(K key, V value) throws Exception {
        return factory.createData(key, value);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            return false;
        }
        // The expired entry is removed right away, so later calls find no entry instead of an
        // expired one.
        if (restartTimeoutAfterUse ? entry.isExpired(timeoutSeconds) : entry.isExpired()) {
            expire(entry);
            return false;
        }
        return true;
    }

    @Override
    public boolean containsValue(Object value) {
        // Entries never hold a null value (their constructors and setValue reject it), so null can
        // never match.
        if (value == null) {
            return false;
        }
        // The entry view hands out live entries, and getValue loads swapped-out values back, so
        // this scan can read every swapped value.
        for (Entry<K, V> e : entrySet()) {
            if (value.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }

        if (restartTimeoutAfterUse ? entry.isExpired(timeoutSeconds) : entry.isExpired()) {
            expire(entry);
            return null;
        }

        // getValue loads a swapped-out value from its external data and registers the entry with
        // MemoryObserver again.
        V value = entry.getValue();
        MemoryObserver.markUse(entry);
        return value;
    }

    @Nullable
    @Override
    public V getIfInMemeory(Object key) {
        // Neither checks expiry nor loads anything, so a swapped-out or expired value may give
        // null or a stale value.
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        return entry.peekValue();
    }

    @Override
    public V put(K key, V value) {
        // A new key gets a fresh entry with the current timeout; an existing entry keeps its
        // identity, gets a new expire time and drops its external data in setValue, returning the
        // previous in-memory value, which is null if it was swapped out.
        ExternalDataMapEntry<K, V> oldEntry = entries.get(key);
        if (oldEntry == null) {
            ExternalDataMapEntry<K, V> entry = new ExternalDataMapEntry<>(key, value, this, timeoutSeconds);
            entries.put(key, entry);
            MemoryObserver.add(entry);
            return null;
        }
        oldEntry.resetExpired(timeoutSeconds);
        MemoryObserver.add(oldEntry);
        return oldEntry.setValue(value);
    }

    /**
     * Put a {@link ExternalData} into the map. This allows to build an entry with a value that is
     * already swapped or is not value based and will be loaded only if needed.
     *
     * @param key the key of the entry
     * @param data the external data object
     */
    public void putExternalData(K key, ExternalData<K, V> data) {
        // The entry is not added to MemoryObserver here; getValue adds it once the value is first
        // loaded.
        ExternalDataMapEntry<K, V> entry = new ExternalDataMapEntry<>(key, data, this, timeoutSeconds);
        entries.put(key, entry);
    }

    /**
     * Swaps an entry to hd.
     *
     * @param key The key of the entry to swap.
     * @return The size of the element that was swapped to hd.
     */
    public long swap(K key) throws Exception {
        // Returns 0 for a missing, expired, already swapped or concurrently replaced entry,
        // otherwise the size reported by the new or existing external data.
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            return 0;
        }
        // Uses the fixed check, so swapping never extends a sliding timeout.
        if (entry.isExpired()) {
            expire(entry);
            return 0;
        }
        return entry.swapOut();
    }

    @Override
    public long getSwapSize() {
        long size = 0;
        // Entries that never swapped out have no external data and add 0.
        for (Map.Entry<K, ExternalDataMapEntry<K, V>> entry : entries.entrySet()) {
            size += entry.getValue().getSwapSize();
        }
        return size;
    }

    @Override
    public long getSwapSize(Object key) {
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            return 0;
        }
        return entry.getSwapSize();
    }

    @Override
    public V remove(Object key) {
        // Both flags true: the entry leaves MemoryObserver and its external data frees its
        // storage.
        ExternalDataMapEntry<K, V> entry = entries.remove(key);
        if (entry != null) {
            entry.release(true, true);
        }
        // we don't know if there was an old value
        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Each pair goes through put, so it gets the current timeout and MemoryObserver
        // registration.
        for (Map.Entry e : m.entrySet()) {
            put((K)e.getKey(), (V)e.getValue());
        }
    }

    @Override
    public void clear() {
        clearEntries(true);
    }

    /**
     * With dropData false, the entries are emptied but ExternalData.release is not called, so the
     * stored data is kept. All entries leave MemoryObserver first; then each is removed from the
     * map before it is released, and the final clear drops any key added while the loops ran.
     */
    void clearEntries(boolean dropData) {
        for (Map.Entry ee : entries.entrySet()) {
            MemoryObserver.remove((ExternalDataMapEntry<?, ?>)ee.getValue());
        }
        Iterator<Map.Entry<K, ExternalDataMapEntry<K, V>>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, ExternalDataMapEntry<K, V>> e = it.next();
            it.remove();
            e.getValue().release(true, dropData);
        }
        entries.clear();
    }

    @Override
    public Set<K> keySet() {
        Set<K> ks;
        // Created lazily without locking; two threads may each build a view, and both behave the
        // same.
        return (ks = keySetView) == null ? (keySetView = new KeySet()) : ks;
    }

    @Override
    public Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> es;
        return (es = entrySetView) == null ? (entrySetView = new EntrySet()) : es;
    }

    @Override
    public void addTimeoutListener(CacheTimeoutListener<K, V> listener) {
        if (listener == null) {
            throw new NullPointerException("listener is null");
        }
        if (timeoutListeners == null) {
            // A concurrent set, so listeners can be added while expire iterates over them.
            timeoutListeners = ConcurrentHashMap.newKeySet();
        }
        timeoutListeners.add(listener);
    }

    void expire(ExternalDataMapEntry<K, V> entry) {
        K key;
        V value;
        boolean isReleased;
        // Locking the entry keeps getValue, setValue, swapOut and release from interleaving with
        // the removal; isReleased is read before releasing, so a second expire of the same entry
        // finds it released and notifies no listener again.
        synchronized (entry) {
            key = entry.getKey();
            value = entry.peekValue();
            isReleased = entry.isReleased();
            entries.remove(key);
            if (!isReleased) {
                // false skips MemoryObserver.remove.
                entry.release(false, true);
            }
        }
        if (timeoutListeners != null && !isReleased) {
            for (CacheTimeoutListener<K, V> listener : timeoutListeners) {
                try {
                    listener.timeout(key, value);
                } catch (Throwable t) {
                    // A failing listener is only logged, so the remaining listeners still run.
                    MemoryObserver.logger.error(t);
                }
            }
        }
    }

    private class KeySet extends AbstractSet<K> {
        @Override
        public Iterator<K> iterator() {
            return new Iterator<K>() {
                // Snapshot of the keys; remove deletes from the map and from the copy.
                private final Iterator<K> it = new HashSet<>(entries.keySet()).iterator();

                private K key;

                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public K next() {
                    return key = it.next();
                }

                @Override
                public void remove() {
                    ExternalDataMap.this.remove(key);
                    it.remove();
                }

            };
        }

        @Override
        public final void clear() {
            ExternalDataMap.this.clear();
        }

        @Override
        public boolean contains(Object k) {
            return ExternalDataMap.this.containsKey(k);
        }

        @Override
        public final boolean remove(Object k) {
            // The result is false for an expired key, since containsKey expires it before remove
            // runs.
            boolean containsKey = ExternalDataMap.this.containsKey(k);
            ExternalDataMap.this.remove(k);
            return containsKey;
        }

        @Override
        public int size() {
            return ExternalDataMap.this.size();
        }

    }

    /**
     * Entry set view over the entries of this map. The iterator works on a snapshot of the entries.
     */
    private class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        EntrySet() {
            // Nothing to do here.
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new Iterator<Map.Entry<K, V>>() {
                private final Iterator<ExternalDataMapEntry<K, V>> it;
                private ExternalDataMapEntry<K, V> entry;

                {
                    // The snapshot holds the live entries, so setValue on an iterated entry
                    // changes the stored entry.
                    Set<ExternalDataMapEntry<K, V>> se = new HashSet<>();
                    for (Map.Entry<K, ExternalDataMapEntry<K, V>> e : ExternalDataMap.this.entries.entrySet()) {
                        se.add(e.getValue());
                    }
                    it = se.iterator();
                }

                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Map.Entry<K, V> next() {
                    return entry = it.next();
                }

                @Override
                public void remove() {
                    ExternalDataMap.this.remove(entry.getKey());
                    it.remove();
                }

            };
        }

        @Override
        public void clear() {
            ExternalDataMap.this.clear();
        }

        @Override
        public boolean contains(Object o) {
            // ExternalDataMapEntry does not override equals, so only the very entry object held in
            // the map matches.
            return ExternalDataMap.this.entries.values().contains(o);
        }

        @Override
        public int size() {
            return ExternalDataMap.this.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean remove(Object o) {
            if (o instanceof ExternalDataMapEntry) {
                ExternalDataMapEntry<K, V> e = (ExternalDataMapEntry)o;
                e.release(true, true);
                return ExternalDataMap.this.entries.remove(e.getKey()) != null;
            }
            return false;
        }
    }

    @Override
    public void resetTimeout(K key) {
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            return;
        }
        // Always uses the sliding check, even when restartTimeoutAfterUse is false, so an
        // unexpired entry gets now plus timeoutSeconds as its new expire time.
        if (entry.isExpired(timeoutSeconds)) {
            expire(entry);
        } else {
            MemoryObserver.markUse(entry);
        }
    }

    @Override
    public long timeout(K key) {
        ExternalDataMapEntry<K, V> entry = entries.get(key);
        if (entry == null) {
            // Same value as an entry that never expires.
            return Long.MAX_VALUE;
        }
        return entry.timeout();
    }

    @Override
    public long getMemorySize() {
        // Only in-memory values count; a swapped-out entry is measured with its null value.
        long size = 0;
        for (Map.Entry<K, ExternalDataMapEntry<K, V>> entry : entries.entrySet()) {
            size += entry.getValue().getMemorySize();
        }
        return size;
    }

}
