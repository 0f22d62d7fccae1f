package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.DatabaseExternalDataWriterFactory;

import java.sql.SQLException;

/**
 * A Map based database storage.
 * <p>
 * All functions can be used like normal MAP functions.
 * <p>
 *
 * @param <K> the key
 * @param <V> the value
 */
public class DatabaseStoreMap<K, V> extends AbstractMap<K, V>
{

    /**
     * Create a new Map.
     *
     * @param connectionFactory create a connection
     * @throws SQLException the sql exception
     */
    public DatabaseStoreMap( ConnectionFactory connectionFactory ) throws SQLException
    {
        this( connectionFactory, CacheStrategy.Normal );
    }

    /**
     * Create a new Map.
     *
     * @param connectionFactory create a connection
     * @param strategy the strategy for this map
     * @throws SQLException the sql exception
     * @see StoreMap#getStrategy()
     */
    public DatabaseStoreMap( ConnectionFactory connectionFactory, CacheStrategy strategy ) throws SQLException
    {
        // Every map built here uses the name "DATACACHE" for the factory together with the given
        // connection factory.
        super( new DatabaseExternalDataWriterFactory<K, V>( connectionFactory, "DATACACHE" ), strategy );
    }
}
