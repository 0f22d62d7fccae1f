package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

/**
 * An {@link ExternalData} that uses a {@link FilePersistenceExternalDataWriter} for loading the data of the
 * entry.
 */
public class FilePersistenceExternalData extends ExternalData<PersistenceKey, InetSerializable> {

    private final long position;
    private final long size;
    private final int indexPosition;
    private final FilePersistenceExternalDataWriter writer;

    /**
     * Internal constructor.
     *
     * @param writer the writer of this value
     * @param position on disk
     * @param size in byte
     * @param indexPosition of the index
     */
    FilePersistenceExternalData(FilePersistenceExternalDataWriter writer, long position, long size, int indexPosition) {
        this.writer = writer;
        this.position = position;
        this.size = size;
        this.indexPosition = indexPosition;
    }

    @Override
    public InetSerializable load(ExternalDataMapEntry<PersistenceKey, InetSerializable> entry) {
        // Reads from the recorded file position; the entry is passed so the writer can check the
        // key.
        return writer.readData(entry, position);
    }

    @Override
    long getSize() {
        return size;
    }

    @Override
    void release() {
        // Frees the index slot so it can be reused for another swapped value.
        writer.freeIndex(indexPosition);
    }
}
