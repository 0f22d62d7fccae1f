package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Map based file storage.<br>
 * Each entry of this map is loaded/stored in a own temp files. The timeout depends on cache strategy, 
 * see {@link #HardDiskStoreMap(File, CacheStrategy)}.
 * <p>
 * All functions are tread safe and can be used like normal Map functions.
 * <p>
 *
 * @param <K> the key
 * @param <V> the value
 */
public class HardDiskStoreMap<K, V> extends AbstractMap<K, V>
{

    /**
     * Create a new Map. Use the default swap directory.
     *
     * @throws IllegalStateException if not enough space is available, more than 50mb, in the default swap directory
     */
    public HardDiskStoreMap() throws IllegalStateException
    {
        // A null directory makes the writer factory choose its own location, which the Javadoc
        // calls the default swap directory.
        this( null, CacheStrategy.Normal );
    }

    /**
     * Create a new Map. Use the default swap directory.
     *
     * @param strategy the strategy for this map
     * @throws IllegalStateException if not enough space is available, more than 50mb, in the default swap directory
     * @see StoreMap#getStrategy()
     */
    public HardDiskStoreMap( @Nonnull CacheStrategy strategy ) throws IllegalStateException
    {
        this( null, strategy );
    }

    /**
     * Create a new Map.
     *
     * @param directory the parent directory for the files
     * @throws IllegalStateException if not enough space is available, more than 50mb, in the default swap directory
     */
    public HardDiskStoreMap( @Nullable File directory ) throws IllegalStateException
    {
        this( directory, CacheStrategy.Normal );
    }

    /**
     * Create a new Map.
     *
     * @param directory the parent directory for the files
     * @param strategy the strategy for this map
     * @throws IllegalStateException if not enough space is available, more than 50mb, in the default swap directory
     * @see StoreMap#getStrategy()
     */
    public HardDiskStoreMap( @Nullable File directory, @Nonnull CacheStrategy strategy ) throws IllegalStateException
    {
        // Any IllegalStateException promised by these constructors comes from the writer factory,
        // since no check runs in this class.
        super( new HardDiskExternalDataWriterFactory<K, V>( directory ), strategy );
    }
}
