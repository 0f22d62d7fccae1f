package com.inet.cache.internal;

import com.inet.cache.CacheManager;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.shutdown.ShutdownManager;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * An {@link ExternalDataWriterFactory} that manages the swap files used to save the data of the cache.
 */
public class FilePersistenceExternalDataWriterFactory
        extends ExternalDataWriterFactory<PersistenceKey, InetSerializable> {

    private final FilePersistenceExternalDataWriter writer;

    /**
     * Creates a new {@link FilePersistenceExternalDataWriterFactory}.
     *
     * @param directory to store the swap data
     * @param name base for file name
     * @throws IOException if there is an error accessing disk files
     */
    public FilePersistenceExternalDataWriterFactory(File directory, String name) throws IOException {
        // Fails early when the directory lacks MIN_REQUIRED_SPACE_MB (256 MB) of free space,
        // before any swap file is created.
        CacheManager.checkHardDiskSpace(directory, MIN_REQUIRED_SPACE_MB, "persistence cache");

        this.writer = new FilePersistenceExternalDataWriter(directory, name);
        // Registered so swap files are finished on application shutdown even if shutdown() is
        // never called.
        ShutdownManager.add(writer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    ExternalData<PersistenceKey, InetSerializable> createData(PersistenceKey key, InetSerializable value)
            throws Exception {
        return writer.createData(key, value);
    }

    @Override
    void shutdown() {
        writer.onShutdown();
        ShutdownManager.remove(writer);
    }

    @Override
    void loadEntries(ExternalDataMap<PersistenceKey, InetSerializable> map) {
        try {
            // Restores entries from existing swap files; an IOException is turned into an
            // unchecked exception so the map constructor fails.
            writer.loadEntries(map);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
