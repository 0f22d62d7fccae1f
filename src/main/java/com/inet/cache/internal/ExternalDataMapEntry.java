package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.DataMapEntry;
import com.inet.cache.MemorySize;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DataMapEntry} to hold the data of the entry outside of the main memory. This allows
 * also to have entries not holding the value objects all the time.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public class ExternalDataMapEntry<K, V> implements DataMapEntry<K, V> {

    private final K key;

    private V value;

    @Nonnull
    private final ExternalDataMap<K, V> map;

    private ExternalData<K, V> data;

    private long expireTime;

    // links of the doubly-linked list; an unlinked entry points to itself
    private ExternalDataMapEntry<K, V> prev = this, next = this;

    private ExternalDataMapEntry<K, V> header = null;

    ExternalDataMapEntry() {
        this(null, null, null, null, 0);
    }

    /**
     * Creates a new entry {@link ExternalDataMapEntry}.
     *
     * @param key The key.
     * @param value The value.
     * @param map The map, which contains this entry. (necessary for swapping)
     * @param timeout in seconds or 0 if the entry is alive forever
     */
    public ExternalDataMapEntry(@Nonnull K key, @Nonnull V value, @Nonnull ExternalDataMap<K, V> map, int timeout) {
        this(key, value, null, map, timeout);
        if (key == null) {
            throw new NullPointerException("key is null for value: " + value);
        }
        if (value == null) {
            throw new NullPointerException("value is null for key: " + key);
        }
    }

    /**
     * Creates a new entry {@link ExternalDataMapEntry}. Here the data is externaly handled.
     *
     * @param key The key.
     * @param data the external data of the entry
     * @param map The map, which contains this entry. (necessary for swapping)
     * @param timeout in seconds or 0 if the entry is alive forever
     */
    public ExternalDataMapEntry(@Nonnull K key, @Nonnull ExternalData<K, V> data, @Nonnull ExternalDataMap<K, V> map,
            int timeout) {
        this(key, null, data, map, timeout);
        if (key == null) {
            throw new NullPointerException("key is null");
        }
        if (data == null) {
            throw new NullPointerException("data is null for key: " + key);
        }
    }

    private ExternalDataMapEntry(K key, V value, ExternalData<K, V> data, ExternalDataMap<K, V> map, int timeout) {
        this.key = key;
        this.value = value;
        this.data = data;
        this.map = map;
        if (timeout <= 0) {
            expireTime = Long.MAX_VALUE;
        } else {
            // Timeout is in seconds; for example 30 gives now + 30000 ms. The multiplication is
            // done in int.
            expireTime = System.currentTimeMillis() + timeout * 1000;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public K getKey() {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V getValue() {
        V val = value;
        // A null value with data present means the value was swapped out; it is loaded under the
        // lock and re-registered with the observer.
        if (val == null) {
            synchronized (this) {
                ExternalData<K, V> external = data;
                if (external != null) {
                    val = data.load(this);
                    value = val;
                    MemoryObserver.add(this);
                }
            }
        }
        return val;
    }

    @Nullable
    V peekValue() {
        return value;
    }

    public long getMemorySize() {
        return MemorySize.getSizeOfObject(value);
    }

    @Override
    public V setValue(V asNonnull) {
        if (asNonnull == null) {
            throw new NullPointerException("value is null for key: " + key);
        }
        V oldValue = this.value;
        // remove the persistence reference to future swap in the correct state
        synchronized (this) {
            this.value = asNonnull;
            data = null;
        }
        return oldValue;
    }

    void ensureData() throws Exception {
        if (data == null && value != null) {
            synchronized (this) {
                // Rechecked inside the lock so two threads do not both create external data for
                // the same value.
                if (data == null && value != null) {
                    data = map.createData(key, value);
                }
            }
        }
    }

    long swapOut() throws Exception {
        if (value == null) {
            // already released or swapped
            return 0;
        }
        ExternalData<K, V> externalData = data;
        // check again in synchronized to suppress store before other thread have done it
        if (externalData == null) {
            synchronized (this) {
                externalData = data;
                if (externalData == null && value != null) {
                    data = externalData = map.createData(key, value);
                }
            }
        }
        if (externalData == null) {
            // for example replaced by a put
            return 0;
        }
        // The value is only dropped after data exists, so it can always be loaded again.
        synchronized (this) {
            if (data != externalData) {
                // for example replaced by a put
                return 0;
            }
            value = null;
        }
        return externalData.getSize();
    }

    long getSwapSize() {
        ExternalData<K, V> externalData = data;
        if (externalData == null) {
            return 0;
        }
        return externalData.getSize();
    }

    void release(boolean ensureRemoveFromMemoryObserver, boolean dropData) {
        if (ensureRemoveFromMemoryObserver) {
            MemoryObserver.remove(this);
        }
        synchronized (this) {
            ExternalData<K, V> external = data;
            if (external != null && dropData) {
                external.release();
            }
            data = null;
            value = null;
        }
    }

    /**
     * Released means nothing is left to load: neither in-memory value nor external data.
     */
    boolean isReleased() {
        return data == null && value == null;
    }

    boolean isPermanent() {
        // Only entries with no expiry in a memory-backed map count as permanent.
        return expireTime == Long.MAX_VALUE && map.isMemoryBacked();
    }

    boolean isExpiredAt(long time) {
        return expireTime != Long.MAX_VALUE && expireTime < time;
    }

    public boolean isExpired() {
        return expireTime != Long.MAX_VALUE && expireTime < System.currentTimeMillis();
    }

    public void resetExpired(int timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            expireTime = Long.MAX_VALUE;
        } else {
            expireTime = System.currentTimeMillis() + timeoutSeconds * 1000;
        }
    }

    public boolean isExpired(int timeoutSeconds) {
        if (expireTime == Long.MAX_VALUE) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (expireTime < now) {
            return true;
        }
        // A sliding timeout: each check that finds the entry alive moves its expiry to now +
        // timeoutSeconds.
        expireTime = now + timeoutSeconds * 1000;
        return false;
    }

    @Override
    public long timeout() {
        return expireTime;
    }

    @Nonnull
    CacheStrategy currentStrategy() {
        return map.getStrategy();
    }

    /**
     * Returns the map which contains this entry. (necessary for swapping)
     *
     * @return the map
     */
    ExternalDataMap<K, V> getMap() {
        return map;
    }

    /**
     * Removes this entry from the doubly-linked list. Uses the {@code next} and {@code prev}
     * references to remove the entry and sets its {@code next} and {@code prev} to itself.
     *
     * @return false if this entry was not linked
     */
    boolean unlink() {
        // Self-pointing links mean the entry is in no list.
        if (next == this && prev == this) {
            return false;
        }
        prev.next = next;
        next.prev = prev;
        next = this;
        prev = this;
        header = null;
        return true;
    }

    boolean isLinkedTo(ExternalDataMapEntry<K, V> header) {
        return this.header == header;
    }

    /**
     * Adds the element as the predecessor of element e. This is handled using the {@code next} and prev
     * references. The element must not be an element of a list yet.
     *
     */
    void addBefore(ExternalDataMapEntry<K, V> e) throws IllegalStateException {
        // Throws only when both links point elsewhere, which means the entry is already in a list.
        if (next != this && prev != this) {
            throw new IllegalStateException("Duplicate addBefore");
        }
        header = e;
        next = e;
        prev = e.prev;
        prev.next = this;
        next.prev = this;
    }

    ExternalDataMapEntry<K, V> next() {
        return next;
    }

    @Override
    public int hashCode() {
        // the hash code depends only on the key
        return key.hashCode();
    }
}
