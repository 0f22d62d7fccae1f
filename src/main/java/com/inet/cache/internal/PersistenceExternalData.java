/*
 * Loads, sizes and deletes one cached value kept in a persistence store under a string key.
 * Loading reads a header naming a serializer class, creates that class and lets it read the rest
 * of the stream. The size is fixed when the object is built and is not measured again.
 */
package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A wrapper around the cached data.
 */
public class PersistenceExternalData extends ExternalData<PersistenceKey, InetSerializable> {

    private String key;
    private PersistenceEntry persistenceEntry;
    private long size;

    public PersistenceExternalData(PersistenceEntry persistenceEntry, String key, long size) {
        super();
        this.persistenceEntry = persistenceEntry;
        this.key = key;
        this.size = size;
    }

    /**
     * Load the data into memory.
     *
     * @param entry the entry to which the data relates
     * @throws CacheLoadException if loading is aborted due to an {@link Exception}.
     */
    @Override
    public InetSerializable load(ExternalDataMapEntry<PersistenceKey, InetSerializable> entry)
            throws CacheLoadException {
        try {
            persistenceEntry.resolve(key).getInputStream().close();
            try (InputStream inputStream = persistenceEntry.resolve(key).getInputStream()) {
                // The first byte gives the length of the class name, from 0 to 255. For example, a
                // value of 12 means the next 12 bytes hold the UTF-8 class name. At end of stream,
                // read() returns -1, so creating the array fails and the error is wrapped below.
                int length = inputStream.read();
                byte[] fileClassNameBytes = new byte[length];
                inputStream.readNBytes(fileClassNameBytes, 0, length);
                String fileClassName = new String(fileClassNameBytes, StandardCharsets.UTF_8);
                InetSerializer evaluativeSerializer =
                        (InetSerializer)LoaderUtils.classForName(fileClassName, null).newInstance();
                return evaluativeSerializer.read(inputStream);
            }
        } catch (Exception e) {
            // Any failure is reported with the entry's key, including a class that cannot be found
            // or is not an InetSerializer.
            throw new CacheLoadException(entry.getKey(), e);
        }
    }

    @Override
    long getSize() {
        return size;
    }

    @Override
    void release() {
        persistenceEntry.resolve(key).deleteValue();
    }
}
