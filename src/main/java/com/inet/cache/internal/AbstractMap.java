package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.StoreMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hilfsklasse für {@link PartlyHashMap} und {@link PersistentMap}.
 *
 * @param <K> Key
 * @param <V> Value
 */
public abstract class AbstractMap<K, V> implements StoreMap<K, V> {

    @Nonnull
    private final ExternalDataWriterFactory<K, V> factory;

    @Nonnull
    private final ExternalDataMap<K, V> map;

    private boolean closed;

    /**
     * @param factory factory
     * @param strategy strategy
     */
    protected AbstractMap(@Nonnull ExternalDataWriterFactory<K, V> factory, @Nonnull CacheStrategy strategy) {
        this.factory = factory;

        // The map is built before loadEntries runs so that the factory can fill it with entries
        // restored from its external store.
        this.map = new ExternalDataMap<>(factory, strategy);
        this.factory.loadEntries(map);
    }

    @Override
    public void swapAll() throws Exception {
        this.map.swapAll();
    }

    @Override
    public void setTimeout(int timeoutSeconds, boolean restartTimeoutAfterUse) {
        map.setTimeout(timeoutSeconds, restartTimeoutAfterUse);
    }

    @Nonnull
    @Override
    public CacheStrategy getStrategy() {
        return map.getStrategy();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Nullable
    @Override
    public V getIfInMemeory(Object key) {
        return map.getIfInMemeory(key);
    }

    @Override
    public long getSwapSize() {
        return map.getSwapSize();
    }

    @Override
    public long getSwapSize(Object key) {
        return map.getSwapSize(key);
    }

    /**
     * Puts a value into the map.
     *
     * @throws IllegalStateException if the map was closed
     */
    @Override
    public V put(K key, V value) {
        // Only put is blocked after close; putExternalData, remove and the read methods still go
        // to the backing map.
        if (closed) {
            throw new IllegalStateException("StoreMap is closed");
        }
        return map.put(key, value);
    }

    /**
     * Put a {@link ExternalData} into the map. This allows to build an entry with a value that is
     * already swapped or is not value based and will be loaded only if needed.
     *
     * @param key the key of the entry
     * @param data the external data object
     */
    public void putExternalData(K key, ExternalData<K, V> data) {
        map.putExternalData(key, data);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears entries first so their external data is released before the factory shuts down.
        map.clear();
        // The shutdown is counted on MemoryObserver's thread counter for its duration; the finally
        // block keeps the count balanced if shutdown throws.
        MemoryObserver.threshold.incThreadCount();
        try {
            factory.shutdown();
        } finally {
            MemoryObserver.threshold.decThreadCount();
        }
    }

    /**
     * Schliessen der Tabelle. Weitere put-Aufrufe werfen danach eine {@link IllegalStateException}.
     */
    public void close() {
        // The flag is set before shutdown so that a put racing with close is rejected rather than
        // writing to a stopped factory.
        this.closed = true;
        factory.shutdown();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public void addTimeoutListener(CacheTimeoutListener<K, V> listener) {
        map.addTimeoutListener(listener);
    }

    @Override
    public void resetTimeout(K key) {
        map.resetTimeout(key);
    }

    @Override
    public long timeout(K key) {
        return map.timeout(key);
    }

    @Override
    public long getMemorySize() {
        return map.getMemorySize();
    }
}
