package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Map implementation where the values are weak. So adding a value does not hold a hard link to the value, and in relation to a
 * {@link java.util.WeakHashMap} adding a key does not automatic hold the value behind the key.
 * The entry is removed if the value is no longer used.
 *
 * @param <K> the key value
 * @param <V> the value
 */
@InternalApi
public class WeakValueMap<K, V> extends AbstractMap<K, V>
{
    private final ReferenceQueue<WeakEntry<K, V>> queue = new ReferenceQueue<>();

    private final Map<K, WeakEntry<K, V>> map; // map of weak references of the weak entries

    private Set<Map.Entry<K, V>> entrySetCache;

    /**
     * Create a weak value map. Must be empty {@link Map}.
     *
     * @param initialMap parameter to provide all additional information required from the {@link WeakValueMap}
     */
    public WeakValueMap(Map initialMap)
    {
        map = initialMap;
        if (initialMap.size() > 0)
        {
            throw new IllegalArgumentException("Initial map must be empty");
        }
    }

    /**
     * Create a weak value map. As parameter we just need a supplier that provides a empty modifiable
     * {@link Map}.
     *
     * @param initialMap parameter to provide all additional information required from the {@link WeakValueMap}
     */
    public WeakValueMap(Supplier<Map> initialMap)
    {
        this(initialMap.get());
    }

    /**
     * Create a weak value map. The map will be a {@link ConcurrentHashMap}.
     */
    public WeakValueMap()
    {
        this(new ConcurrentHashMap());
    }

    /**
     * Remove any entries for values that have been garbage collected
     */
    private void purgeStaleEntries()
    {
        for (WeakEntry<K, V> x; (x = (WeakEntry<K, V>)queue.poll()) != null;)
        {
            if (x == map.get(x.key))
            { // the key may have been mapped to a new entry meanwhile
                map.remove(x.key);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        Set<Map.Entry<K, V>> entrySet;
        if (entrySetCache == null)
        {
            entrySetCache = entrySet = new EntrySet(map.entrySet());
        }
        else
        {
            entrySet = entrySetCache;
        }
        return entrySet;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public V get(Object x)
    {
        WeakReference<V> e = map.get(x);
        if (e != null)
        {
            return e.get();
        }
        return null;
    }

    /**
     * Get the {@link Entry} of the key.
     * 
     * @param key The key
     * @return a read Entry or null
     */
    public Entry<K, V> getEntry(K key)
    {
        WeakEntry<K, V> weakEntry = map.get(key);
        if (weakEntry != null)
        {
            K entryKey = weakEntry.getKey2();
            V value = weakEntry.get();
            if (value != null)
            {
                return new Entry<>()
                {
                    @Override
                    public K getKey()
                    {
                        return entryKey;
                    }

                    @Override
                    public V getValue()
                    {
                        return value;
                    }

                    @Override
                    public V setValue(V x)
                    {
                        return put(entryKey, x);
                    }
                };
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V put(K key, V value)
    {
        purgeStaleEntries();
        var weak = map.put(key, value == null ? null : new WeakEntry<K, V>(key, value, queue));
        return weak != null ? weak.get() : null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key)
    {
        var weak = map.remove(key);
        if (weak != null)
        {
            return weak.get();
        }
        return null;
    }

    /**
     * Get the count of values in this map. The count can contains also values that are already garbage collected.
     *
     */
    @Override
    public int size()
    {
        return map.size();
    }

    /**
     * The entry of this map. The {@link WeakReference} have a reference to the Value.
     */
    private static class WeakEntry<K, V> extends WeakReference<V>
    {

        private K key;

        private WeakEntry(K key, V value, ReferenceQueue queue)
        {
            super(value, queue);
            this.key = key;
        }

        private K getKey2()
        {
            return key;
        }
    }

    /**
     * {@link Set} of entries which will also transform the entry to the weak entry.
     */
    private class EntrySet<K, V> extends AbstractSet<Map.Entry<K, V>>
    {
        private Set<Map.Entry<K, WeakEntry<K, V>>> entries;

        /**
         * @param entries the entries of the backing map with the weak values
         */
        EntrySet(Set<Map.Entry<K, WeakEntry<K, V>>> entries)
        {
            this.entries = entries;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
            return new Iterator<Map.Entry<K, V>>()
            {
                private final Iterator<Map.Entry<K, WeakEntry<K, V>>> entryIterator = entries.iterator();

                @Override
                public boolean hasNext()
                {
                    return entryIterator.hasNext();
                }

                @Override
                public Map.Entry<K, V> next()
                {
                    var entry = entryIterator.next();
                    return new Map.Entry<K, V>()
                    {

                        @Override
                        public K getKey()
                        {
                            return entry.getKey();
                        }

                        @Override
                        public V getValue()
                        {
                            WeakReference<V> entryValue = entry.getValue();
                            if (entryValue != null)
                            {
                                return entryValue.get();
                            }
                            return null;
                        }

                        @Override
                        public V setValue(V value)
                        {
                            V old = getValue();
                            entry.setValue(value == null ? null : new WeakEntry<>(entry.getKey(), value, queue));
                            return old;
                        }
                    };
                }

                @Override
                public void remove()
                {
                    entryIterator.remove();
                }
            };
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size()
        {
            return entries.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean remove(Object o)
        {
            return entries.remove(o);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clear()
        {
            entries.clear();
        }
    }
}
