package com.inet.cache.internal;

import com.inet.cache.ConnectionFactory;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.lib.util.NetworkFunctions;

import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ExternalDataWriterFactory} that uses the database as external data writer.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public class DatabaseExternalDataWriterFactory<K, V> extends ExternalDataWriterFactory<K, V> {

    @Nonnull
    private final DatabaseExternalDataWriter<K, V> writer;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Creates a data and entry writer that use the database as external data writer.
     *
     * @param connectionFactory factory used to create new connections to the database
     * @param name table name for this data
     * @throws SQLException if there is an exception to the db
     */
    public DatabaseExternalDataWriterFactory(ConnectionFactory connectionFactory, String name) throws SQLException {
        this.writer = new DatabaseExternalDataWriter<>(connectionFactory, name);
        ShutdownManager.add(writer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    ExternalData<K, V> createData(K key, V value) throws Exception {
        // Many createData calls may run in parallel under the read lock; shutdown takes the write
        // lock and so waits for them all to finish.
        lock.readLock().lock();
        try {
            return writer.createData(key, value);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    void shutdown() {
        lock.writeLock().lock();
        try {
            writer.onShutdown();
        } finally {
            lock.writeLock().unlock();
        }
        // Deregistered after onShutdown so the shutdown manager does not shut the writer down a
        // second time.
        ShutdownManager.remove(writer);
    }

    /**
     * Hash code of the local host, fixed once when the class loads.
     */
    static final int HOST_ID = NetworkFunctions.getLocalHost().hashCode();
}
